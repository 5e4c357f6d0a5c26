/*
 * Fetches a URL in the background and parses the response body as a JSON object, using the
 * pinned-certificate fetcher when created as secured, then passes the result to the listener on
 * the UI thread.
 */
package com.tcs.app;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.CertPinnedFetcher;
import app.ui.HttpFetcher;

public class JsonLoadTask extends AsyncTask<String, String, JSONObject> {

    public interface JsonListener{
        void onJsonLoaded(JSONObject json);
    }

    /**
     * Shared by all tasks; only numbers the worker thread names.
     */
    private static int counter = 0;

    private JsonListener listener = null;
    private Context context;
    private boolean useSecure;

    protected JsonLoadTask(Context ctx, boolean secured)
    {
        context = ctx;
        useSecure = secured;
    }

    @Override
    protected JSONObject doInBackground(String... p)
    {
        HttpFetcher fetcher = useSecure ? new CertPinnedFetcher() : new HttpFetcher();
        Thread.currentThread().setName("GetJsonTask (" + counter++ + ")");

        String resp = fetcher.fetch(context, p[0]);

        // A failed fetch and a body that is not a JSON object both end in null, so the listener
        // cannot tell the two cases apart.
        if (resp != null)
        {
            try
            {
                return new JSONObject(resp);
            }
            catch (JSONException e)
            {
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject json)
    {
        super.onPostExecute(json);

        // The listener is optional; without one the parsed object is dropped.
        if (listener != null) listener.onJsonLoaded(json);
    }

    public void setListener(JsonListener listener)
    {
        this.listener = listener;
    }
}
