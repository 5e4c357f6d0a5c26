/*
 * Runs an Ipv4MulticastServer on an AsyncTask worker thread, where doInBackground blocks inside
 * the server's receive loop until it ends and then returns null. stop() closes the server's socket
 * to end that loop and cancels the task.
 */
package multicast;

import android.os.AsyncTask;
import android.util.Log;

public class MulticastV4Task extends AsyncTask<String, String, Ipv4MulticastServer> {
    private static int taskCount = 0;
    private Ipv4MulticastServer server = null;

    public void stop() {
        Log.i("UDP", "MulticastTask4: close");
        if (server != null) {
            server.stop();
        }
        server = null;
        // Runs after server.stop(); with true it also interrupts the worker if it is still inside
        // doInBackground.
        cancel(true);
    }

    @Override
    protected Ipv4MulticastServer doInBackground(String... strings) {
        Log.i("UDP", "MulticastTask4: start");
        Thread.currentThread().setName("MulticastTaskV4 (" + taskCount++ + ")");
        if (server == null) {
            server = new Ipv4MulticastServer();
            server.run();
        }
        return null;
    }

    @Override
    public void onPostExecute(Ipv4MulticastServer s) {
        Log.i("UDP", "MulticastTask4: UDP done! Result: " + s);
    }

    @Override
    public void onCancelled(Ipv4MulticastServer s) {
        super.onCancelled();
        Log.e("UDP", "MulticastTask4: UDP cancelled! Result: " + s);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        Log.e("UDP", "AsyncTask4 UDP cancelled!");
        stop();
    }
}
