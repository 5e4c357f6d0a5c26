/*
 * Android service that keeps one TCP session in a background thread. The thread builds a TcpClient
 * for the static host and port, feeds every received chunk to a PacketParser for the current
 * TcsManager session, and forwards connection changes to a single StateListener. Binding returns
 * LocalBinder, whose getService hands out this instance directly, so callers must be in the same
 * process. The client is closed in onDestroy.
 */
package com.tcs.app.connection;

import app.core.PacketParser;
import app.core.TcsManager;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tcs.app.ActivityWait;

public class ConnectionService extends Service {

    /**
     * These are static so they can be set before the service exists; with the default port 0 the
     * thread returns at once.
     */
    private static String serverHost = "";
    private static int serverPort = 0;
    private TcpClient tcpClient = null;
    private StateListener stateListener = null;
    private final IBinder binder = new LocalBinder();
    private ConnectionThread connectionThread = null;
    private PacketParser packetHandler = null;
    boolean connected;

    public static void setConnectionParams(String host, int port) {
        serverHost = host;
        serverPort = port;
    }

    public boolean isRunning() {
        // True from startConnection until onDestroy.
        return (connectionThread != null);
    }

    public void setOnChangedStateListener(StateListener listener) {
        stateListener = listener;
    }

    public interface StateListener {
        void onStateChanged(boolean connected);
    }

    /**
     * The parser is created before the thread starts, so the station's first reply is never
     * read without it.
     */
    public void startConnection() {
        connectionThread = new ConnectionThread();
        packetHandler = new PacketParser(TcsManager.getSession(), PacketParser.TransportType.TCP);
        (new ConnectionThread()).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connectionThread != null) {
            connectionThread.stopConnection();
        }
        connectionThread = null;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on a later bind.
        return connected;
    }

    public class LocalBinder extends Binder {
        public ConnectionService getService() {
            return ConnectionService.this;
        }
    }

    class ConnectionThread extends Thread {

        public void stopConnection() {
            // The service listener hears false first. The client's listener is removed before
            // close, so the client's own false reports are not forwarded as well.
            if (stateListener != null) {
                stateListener.onStateChanged(false);
            }
            if (tcpClient != null) {
                tcpClient.setStateChangeListener(null);
                tcpClient.close();
            }
            tcpClient = null;
        }

        @Override
        public void run() {


            if ((serverHost == null) || (serverPort == 0)) {
                return;
            }

            tcpClient = new TcpClient(new TcpClient.PacketListener() {
                @Override
                public void onPacket(byte[] data, int length) {
                    // onPacket runs on this thread inside TcpClient's read loop, so packets are
                    // parsed one at a time in arrival order.
                    try {
                        if (packetHandler != null) {
                            packetHandler.waitForIdle();
                            packetHandler.parse(data, length);
                        }

                    } catch (Exception e) {
                        // Any parse failure is recorded and shown on the wait screen, and it ends
                        // the connection by closing the client.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e("TCP Client", "Packet: Error: " + e);
                        FirebaseCrashlytics.getInstance().log("TCP Client parser error: " + e);
                        ActivityWait.showWaitWithButton("FATAL ERROR", "ERROR" + e.getLocalizedMessage(), ActivityWait.WaitType.TCS_WAIT_TYPE_RETURN, null, "", null);
                       stopConnection();
                    }
                }
            });
            tcpClient.setHost(serverHost);
            tcpClient.setPort(serverPort);
            tcpClient.setStateChangeListener(new TcpClient.StateChangeListener() {
                @Override
                public void onStateChanged(boolean stateConnnected) {
                    if(!stateConnnected) {
                        // Dropping the reference on disconnect means a later stopConnection does
                        // not close this client again.
                        tcpClient = null;
                    }
                    Log.i("Connection", "1 changedStateListener is " + stateListener);
                    if (stateListener != null) {
                        stateListener.onStateChanged(stateConnnected);
                    }
                }
            });
            // Blocks until the connection ends; the thread then finishes.
            tcpClient.run();
        }
    }

}
