/*
 * Sends an HTTP GET through openStream and, in fetch, reads the whole reply into memory before
 * turning it into UTF-8 text. Because fetch calls openStream, a subclass that overrides openStream
 * also changes how fetch connects. The ctx argument is passed along but never read here.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP(S) GET: fetch returns the body as text, openStream the open body stream; both give
 * null on any failure. CertPinnedFetcher overrides both to trust only the bundled certificate.
 */
public class HttpFetcher {
    private static final String TAG = "HttpFetcher";

    public String fetch(Context ctx, String url) {
        InputStream is = openStream(ctx, url);
        if (is == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            is.close();
            // Decoding once over the complete byte array means a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        return null;
    }

    public InputStream openStream(Context ctx, String url) {
        try {
            HttpURLConnection www = (HttpURLConnection) new URL(url).openConnection();
            www.setRequestMethod("GET");
            // The request is actually sent by getInputStream, which throws on an HTTP error
            // status; the catch turns that into null.
            return new BufferedInputStream(www.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return null;
    }
}
