/*
 * Hosts an Ipv6MulticastServer inside an AsyncTask: doInBackground creates the server and runs its
 * receive loop on the worker thread, returning null only once that loop stops. stop() tells the
 * server to close its socket, drops the reference and cancels the task.
 */
package multicast;

import android.os.AsyncTask;
import android.util.Log;

public class MulticastV6Task extends AsyncTask<String, String, Ipv6MulticastServer> {
    private static int taskCount = 0;
    private Ipv6MulticastServer server = null;

    public void stop() {
        Log.i("UDP", "MulticastTask6: close");
        if (server != null) {
            server.stop();
        }
        server = null;
        cancel(true);
    }

    @Override
    protected Ipv6MulticastServer doInBackground(String... strings) {
        Log.i("UDP", "MulticastTask6: start");
        Thread.currentThread().setName("MulticastTaskV6 (" + taskCount++ + ")");
        // The null check keeps doInBackground from replacing a server that is already set.
        if (server == null) {
            server = new Ipv6MulticastServer();
            server.run();
        }
        return null;
    }

    @Override
    public void onPostExecute(Ipv6MulticastServer s) {
        Log.i("UDP", "MulticastTask6: UDP done! Result: " + s);
    }

    @Override
    public void onCancelled(Ipv6MulticastServer s) {
        super.onCancelled();
        Log.e("UDP", "MulticastTask6: UDP cancelled! Result: " + s);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        Log.e("UDP", "AsyncTask6 UDP cancelled!");
        stop();
    }
}
