/*
 * Receives datagrams on the IPv6 multicast group from TcsManager and passes each one's bytes and
 * length to a PacketParser of type UDPv6. Unlike Ipv4MulticastServer it sets no network interface,
 * and each exception branch calls stop() before logging. The loop ends only when stop() clears the
 * socket or an exception leaves the try block.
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

public class Ipv6MulticastServer implements Runnable {
    private MulticastSocket socket = null;

    /**
     * Synchronized and guarded by the null check, so repeated calls close the socket only once.
     */
    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    public void run() {
        PacketParser parser = new PacketParser(TcsManager.getSession(), PacketParser.TransportType.UDPv6);
        byte[] receiveBuffer = new byte[1024];
        if (socket != null) return;
        try {
            socket = new MulticastSocket(TcsManager.getMdnsPort());
            InetAddress address = InetAddress.getByName(TcsManager.getMulticastAddressV6());
            socket.setLoopbackMode(true);
            socket.joinGroup(address);
            socket.setTimeToLive(255);
            while (socket != null) {
                DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                // stop() from another thread can null the field, so the socket is read once into a
                // local before use. When stop() closes it, this call throws SocketException and
                // the loop ends.
                MulticastSocket current = socket;
                if (current != null) {
                    current.receive(packet);
                    String s = packet.getAddress().toString();
                    Log.i("UDP", "Server IPv6 RECEIVED " + packet.getLength() + " FROM " + s);
                    // Only the first getLength() bytes of the reused 1024-byte buffer are valid
                    // for this datagram; longer datagrams are truncated to the buffer size.
                    parser.parse(receiveBuffer, packet.getLength());
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            // Closing here releases the port even when the failure came from setup rather than
            // from a stop() call.
            stop();
            Log.e("UDP", "Err socket: " + e.getMessage().toString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            stop();
            Log.e("UDP", "Err unknown: " + e.getMessage().toString());
        } catch (IOException e) {
            e.printStackTrace();
            stop();
            Log.e("UDP", "Err IO: " + e.getMessage().toString());
        }

    }
}
