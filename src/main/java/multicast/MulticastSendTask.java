/*
 * Sends one payload to both the IPv4 and the IPv6 multicast groups from TcsManager, as a one-shot
 * AsyncTask that starts itself in its constructor. doInBackground opens one socket per address
 * family on the TcsManager port, sends, and closes it before moving on, so the IPv6 send happens
 * only if the IPv4 send succeeded. Any failure falls through to closeSockets(), which closes
 * whichever socket is still open and cancels the task; a successful run ends with cancel(false).
 */
package multicast;

import app.core.TcsManager;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class MulticastSendTask extends AsyncTask<String, String, MulticastSendTask> {
    /**
     * Shared by all instances and used only to number worker thread names, starting at 0.
     */
    private static int taskCount = 0;
    private byte[] payload;
    private MulticastSocket sendSocketV4 = null;
    private MulticastSocket sendSocketV6 = null;

    public MulticastSendTask(byte[] data) {
        payload = data;
        // Constructing the task is enough to send; an AsyncTask can run only once, so callers must
        // not call execute() on it again.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //parallel execution of send tasks
        Log.i("UDP", "Client starting...");
    }

    private void closeSockets() {
        if (sendSocketV4 != null) {
            sendSocketV4.close();
            sendSocketV4 = null;
        }
        if (sendSocketV6 != null) {
            sendSocketV6.close();
            sendSocketV6 = null;
        }
        // Passing true lets AsyncTask interrupt the worker thread if it is still running.
        cancel(true);
    }

    @Override
    protected MulticastSendTask doInBackground(String... strings) {
        Thread.currentThread().setName("UDPClientTask (" + taskCount++ + ")");
        try {
            InetAddress addressV4 = InetAddress.getByName(TcsManager.getMulticastAddressV4());
            sendSocketV4 = new MulticastSocket(TcsManager.getMdnsPort());
            sendSocketV4.setLoopbackMode(true);
            if (TcsManager.getMulticastInterface() != null) sendSocketV4.setNetworkInterface(TcsManager.getMulticastInterface());
            if (sendSocketV4 != null) {
                sendSocketV4.joinGroup(addressV4);
                sendSocketV4.setTimeToLive(255);
                // The destination port equals the bound port, so group members listening on that
                // port receive the datagram.
                DatagramPacket packet = new DatagramPacket(payload, payload.length, addressV4, TcsManager.getMdnsPort());
                sendSocketV4.send(packet);
                sendSocketV4.close();
                sendSocketV4 = null;
            }

            InetAddress addressV6 = InetAddress.getByName(TcsManager.getMulticastAddressV6());
            sendSocketV6 = new MulticastSocket(TcsManager.getMdnsPort());
            sendSocketV6.joinGroup(addressV6);
            sendSocketV6.setTimeToLive(255);
            DatagramPacket packet = new DatagramPacket(payload, payload.length, addressV6, TcsManager.getMdnsPort());
            sendSocketV6.send(packet);
            sendSocketV6.close();
            sendSocketV6 = null;

            Log.i("UDP", "Client sent data.");
            // Marking the task cancelled makes AsyncTask deliver onCancelled instead of
            // onPostExecute, and that callback runs closeSockets() on the main thread.
            cancel(false);
            return null;
        } catch (SocketException e) {
            Log.e("UDP", "Client 1Err unknown: " + e.getMessage().toString());
            e.printStackTrace();
        } catch (UnknownHostException e) {
            Log.e("UDP", "Client 2Err unknown: " + e.getMessage().toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("UDP", "Client 3Err unknown: " + e.getMessage().toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("UDP", "Client 4Err unknown: " + e.getMessage().toString());
            e.printStackTrace();
        }
        closeSockets();
        return null;
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        closeSockets();
    }

}
