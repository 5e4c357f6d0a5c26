/*
 * Downloads an image in the background and decodes it to a Bitmap, using the pinned-certificate
 * fetcher when created as secured, then hands the result to the listener on the UI thread;
 * decodeStream yields null when the data cannot be decoded.
 */
package com.tcs.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.ui.CertPinnedFetcher;
import app.ui.HttpFetcher;

public class ImageLoadTask extends AsyncTask<String, String, Bitmap>{

    /**
     * Shared by all tasks; only numbers the worker thread names.
     */
    private static int counter = 0;

    public interface BitmapListener {
        void onBitmapLoaded(Bitmap bmp);
    }

    private Context context;
    private BitmapListener listener = null;
    private boolean useSecure;

    protected ImageLoadTask(Context ctx, boolean secured)
    {
        context = ctx;
        useSecure = secured;
    }

    @Override
    protected Bitmap doInBackground(String... parameters)
    {
        HttpFetcher fetcher = useSecure ? new CertPinnedFetcher() : new HttpFetcher();
        Thread.currentThread().setName("GetImageTask (" + counter++ +")");
        // Only the first parameter is used, as the image URL.
        return BitmapFactory.decodeStream(fetcher.openStream(context, parameters[0]));
    }

    @Override
    protected void onPostExecute(Bitmap bmp)
    {
        super.onPostExecute(bmp);

        // The listener is optional; without one the bitmap is dropped.
        if(listener != null) listener.onBitmapLoaded(bmp);
    }

    ////---//-----//---//---------------//---//-----//---   SETTERS   //---//-----//---//---------------//---//-----//---////

    public void setListener(BitmapListener listener)
    {
        this.listener = listener;
    }
}
