/*
 * Connects to the set host and port, makes the session write its outgoing packets through this
 * socket, and then reads until the stream ends or fails. Reads happen on the thread that calls
 * run, while writes are queued to the sender executor, so the socket field is shared by two
 * threads. closeSocket clears running and socket, which ends the read loop.
 */
package com.tcs.app.connection;

import app.core.TcsManager;
import app.core.TcsProtocol;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Blocking socket client. run holds the calling thread until the connection ends and passes each
 * read to the packet listener.
 */
public class TcpClient {


    public String host;
    public int port;
    private StateChangeListener stateChangeListener = null;
    private PacketListener packetListener;
    private boolean running = false;
    private Socket socket = null;
    /**
     * Holds the last state reported by the loop; starting at false makes the first pass after
     * connecting report true.
     */
    private Boolean connected = false;
    // at most one thread, which ends when it has nothing to write
    private final ThreadPoolExecutor sender = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    public TcpClient(PacketListener packetListener) {
        super();
        this.packetListener = packetListener;
    }

    /**
     * Setting running to false ends the loop in run. The listener hears false on every call, even
     * if the socket is already closed.
     */
    private void closeSocket() {

        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(false);
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        running = false;
        socket = null;
    }

    public void close() {
        Log.e("TCP Client", "C: Closed");
        if (stateChangeListener != null) {
            stateChangeListener.onStateChanged(false);
        }
        closeSocket();
    }

    public boolean isSocketConnected() {
        // A null socket, as left by closeSocket, counts as not connected.
        if (socket == null) {
            return (false);
        }
        return (socket.isConnected());
    }

    public void run() {

        running = true;

        try {
            InetAddress serverAddr = InetAddress.getByName(host);
            if (serverAddr instanceof Inet6Address) {
                // An IPv6 address is looked up again with the zone suffix %wlan0, which scopes it
                // to that interface.
                serverAddr = InetAddress.getByName(host + "%wlan0");
            } else if (serverAddr instanceof Inet4Address) {
                serverAddr = InetAddress.getByName(host);
            }

            byte[] buffer;

            Log.i("TCP Client", "C: Connecting...");

            // The constructor blocks until the connection is made; a failure goes to the catch,
            // which reports false.
            socket = new Socket(serverAddr, port);

            socket.setKeepAlive(true);

            // The writer is installed only after the socket exists. Packets written while no
            // device is selected, or while its sending is disabled, are dropped.
            TcsManager.getSession().setPacketWriter(new TcsProtocol.PacketWriter() {
                @Override
                public void write(byte[] packet) {
                    if (TcsManager.getSelectedDevice() != null) {
                        if (!TcsManager.getSelectedDevice().isSendingDisabled()) {
                            send(packet, packet.length);
                        }
                    }
                }
            });


            while (running) {

                // connected is updated only when a listener is set, so with no listener the change
                // is seen again on the next pass.
                if (connected != isSocketConnected()) {
                    if (stateChangeListener != null) {
                        connected = isSocketConnected();
                        Log.i("Connection", "0 changedStateListener is " + stateChangeListener);
                        stateChangeListener.onStateChanged(connected);
                    }
                }


                if (isSocketConnected()) {

                    BufferedInputStream bufferedInputStream = new BufferedInputStream(socket.getInputStream());

                    buffer = new byte[30000];
                    // The inner loop ends only when count stays 0. A read into a non-empty buffer
                    // blocks until it returns at least one byte or -1, so in practice only end of
                    // stream or an exception ends it.
                    int count = 1; // > 0 to start loop ....

                    while (count != 0) {
                        count = 0;

                        int n = bufferedInputStream.read(buffer);

                        if (n > 0) {
                            // The same buffer is reused for the next read, so the listener must be
                            // done with data before it returns.
                            packetListener.onPacket(buffer, n);
                            count = 1;
                        } else if (n < 0) {
                            Log.e("TCP Client", "S: Error:  " + n);
                            // At end of stream (n == -1), closeSocket clears running and count is
                            // still 0, so both loops end.
                            closeSocket();
                        }
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("TCP Client", "S: Error: " + e);
            closeSocket();
        } finally {
            Log.e("TCP Client", "C: Closed");
            // This runs after a normal end and after an error alike, so run always leaves socket
            // null and running false.
            closeSocket();
        }

    }

    public void send(final byte[] data, final int length) {

        // Each call queues the write for the one sender thread and returns at once, so frames go
        // out in the order in which they are sent. A failed write reports disconnected but leaves
        // the socket open.
        sender.execute(new Runnable() {
            public void run() {
                try {
                    // A frame queued after closeSocket finds socket null and is dropped without a
                    // report.
                    if (socket != null) {
                        OutputStream outputStream = socket.getOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                        dataOutputStream.write(data, 0, length);
                    }
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e("TCPClient", "Error in send: " + e);
                    if (stateChangeListener != null) {
                        stateChangeListener.onStateChanged(false);
                    }
                    e.printStackTrace();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e("TCPClient", "Error in send: " + e);
                    if (stateChangeListener != null) {
                        stateChangeListener.onStateChanged(false);
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setStateChangeListener(StateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public interface StateChangeListener {
        void onStateChanged(boolean connected);
    }

    public interface PacketListener {
        void onPacket(byte[] data, int length);
    }

}
