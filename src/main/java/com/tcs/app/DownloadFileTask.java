/*
 * Streams the bytes at one URL to a file on a background thread, reading through a single reused
 * buffer. Each chunk is written out and handed to the optional progress listener on the worker
 * thread. When the loop ends normally the URL is returned, and onPostExecute on the UI thread
 * calls the complete listener only for that non-null result. The buffer and contentLength fields
 * are the state both listeners see.
 */
package com.tcs.app;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class DownloadFileTask extends AsyncTask<String, String, String> {

    /**
     * Shared by all tasks and bumped once per run, so worker threads are named (0), (1), (2) and
     * so on in start order.
     */
    private static int counter = 0;

    // callback variable
    private OnDownloadCompleteListener completeListener = null;
    private OnDownloadProgressListener progressListener = null;

    // input data
    byte[] buffer = new byte[2048];
    // results
    int contentLength;

    /**
     * Downloads the given URL into tcs.bin on the external storage
     */
    @Override
    protected String doInBackground(String... f_url) {
        Thread.currentThread().setName("DownloadFileFromURLTask (" + counter++ + ")");
        int count;
        try {
            URL url = new URL(f_url[0]);
            URLConnection connection = url.openConnection();
            connection.connect();

            // this will be useful so that you can show a typical 0-100% progress bar
            contentLength = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            // Output stream
            OutputStream output = new FileOutputStream(
                    Environment.getExternalStorageDirectory().toString() +
                            "/tcs.bin");
            // Kept as long so total * 100 cannot overflow; as an int it would wrap once total
            // passed about 21 million bytes. With total 1024 and contentLength 4096 the published
            // value is 25.
            long total = 0;
            while ((count = input.read(buffer)) != -1 && !isCancelled()) {
                total += count;

                // publishing the progress.... (only when the server gave the length)
                if (contentLength > 0) publishProgress("" + (int) ((total * 100) / contentLength));

                output.write(buffer, 0, count);

                // callback signal to main activity
                if (progressListener != null) {
                    // Runs on the worker thread; the listener must use the bytes before returning,
                    // because the next read overwrites the buffer.
                    progressListener.onProgress(buffer, count, contentLength);
                }
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();
            // Reaching here means the copy finished or was cancelled; a cancelled task gets
            // onCancelled instead of onPostExecute, so no completion is reported for it.
            return f_url[0];

        } catch (Exception ex) {
            // show error
            Log.e("Error: ", ex.toString());
        }
        return null;
    }

    /**
     * After a completed download notify the complete listener; a failed one (null) is not reported
     **/
    @Override
    protected void onPostExecute(String file_url) {
        if (completeListener != null && file_url != null) {
            completeListener.onComplete(buffer, contentLength);  // send a message back
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    public interface OnDownloadCompleteListener {
        void onComplete(byte[] buffer, int byteSize);  // void return value
    }

    public interface OnDownloadProgressListener {
        void onProgress(byte[] buffer, int chunkSize, int totalSize);  // void return value
    }

    public void setCompleteListener(OnDownloadCompleteListener listener) {
        completeListener = listener;
    }

    public void setProgressListener(OnDownloadProgressListener listener) {
        progressListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
