/*
 * Receives multicast datagrams on an IPv4 group and hands each one to a PacketParser bound to the
 * current TcsManager session. run() blocks on its caller's thread, taking the port, group address
 * and optional network interface from TcsManager. stop(), called from another thread, closes the
 * socket, which ends the blocking receive with an exception and so exits the loop. The socket
 * field is the only state the two methods share, and run() calls stop() itself after handling an
 * I/O error.
 */
package multicast;

import app.core.TcsManager;
import app.core.PacketParser;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Ipv4MulticastServer implements Runnable {
    private MulticastSocket socket = null;

    public synchronized void stop() {
        if (socket != null) {
            Log.i("UDP", "Server closed.");
            socket.close();
        }
        socket = null;
    }

    @Override
    public void run() {
        PacketParser parser = new PacketParser(TcsManager.getSession(), PacketParser.TransportType.UDPv4);
        byte[] receiveBuffer = new byte[1024];
        // Returns early when a socket is already open, so a second run() on the same instance does
        // not bind another one.
        if (socket != null) return;
        Log.i("UDP", "Server v4 starting...");
        try {
            socket = new MulticastSocket(TcsManager.getMdnsPort());
            InetAddress address = InetAddress.getByName(TcsManager.getMulticastAddressV4());
            socket.setLoopbackMode(true);
            if (TcsManager.getMulticastInterface() != null) socket.setNetworkInterface(TcsManager.getMulticastInterface());
            socket.joinGroup(address);
            socket.setTimeToLive(255);
            while (socket != null) {
                DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                MulticastSocket current = socket;
                if (current != null) {
                    current.receive(packet);
                    String s = packet.getAddress().toString();
                    Log.i("UDP", "Server IPv4 RECEIVED " + packet.getLength() + " FROM " + s);
                    // The buffer is reused for every datagram, so only the first getLength() bytes
                    // belong to this packet; datagrams longer than 1024 bytes are cut to fit.
                    parser.parse(receiveBuffer, packet.getLength());
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            Log.e("UDP", "Server Err socket: " + e.getMessage().toString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Log.e("UDP", "Server Err unknown: " + e.getMessage().toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("UDP", "Server Err IO: " + e.getMessage().toString());
        }
        stop();
    }
}
