/*
 * Fetches HTTPS resources over a TLS setup whose only trust anchor is a certificate bundled in
 * assets, combined with the platform's default hostname check. fetch reads the whole response body
 * as text, while openStream hands the open body stream to the caller, who must close it. Both
 * build a new socket factory on every call, log any exception message under one tag and return
 * null on failure.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CertPinnedFetcher extends HttpFetcher {
    private static final String TAG2 = "q5";

    /**
     * Reads line by line and appends '\n' after each line, so \r\n line ends become \n. The stream
     * is closed on success and on failure, and bytes are decoded with the platform default
     * charset.
     */
    private String readStream(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return null; // a body cut short is a failed fetch, not a shorter answer
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    // Trusts only the certificate bundled in the app's assets
    private static SSLSocketFactory buildPinnedSocketFactory(Context context) {
        // Returns null when any setup step fails; passing that null to setSSLSocketFactory throws
        // IllegalArgumentException, which the callers' catch‑all turns into a null result.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(context.getResources().getAssets().open("cert/tcs_certificate.crt"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty in‑memory key store, so the bundled certificate
            // becomes its only entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is sent, and the default random
            // source is used.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // The platform's own check: the certificate must be issued for the requested host
    private static boolean defaultHostnames(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    /**
     * Hostname check used by fetch; it only delegates to the default verifier.
     */
    private static boolean verifyTcsHostname(String hostname, SSLSession session) {
        return defaultHostnames(hostname, session);
    }

    /**
     * Same check as defaultHostnames; openStream reaches it through verifyTcsSession.
     */
    private static boolean defaultSessions(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    private static boolean verifyTcsSession(String hostname, SSLSession session) {
        return defaultSessions(hostname, session);
    }

    /**
     * Performs a GET and returns the body as text, or null on failure. A non‑HTTPS URL makes the
     * cast throw ClassCastException, which the last catch turns into null. Error statuses make
     * getInputStream throw IOException, so no error body is returned.
     */
    @Override
    public String fetch(Context ctx, String url) {
        try {
            HttpsURLConnection www = (HttpsURLConnection) new URL(url).openConnection();
            www.setHostnameVerifier((hostname, session) -> {
                return verifyTcsHostname(hostname, session);
            });
            // Both the verifier and the socket factory must be set before getInputStream opens the
            // connection.
            www.setSSLSocketFactory(buildPinnedSocketFactory(ctx));
            www.setRequestMethod("GET");
            InputStream is = new BufferedInputStream(www.getInputStream());
            return readStream(is);
        } catch (MalformedURLException e) {
            Log.e(TAG2, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG2, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG2, "IOException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG2, "Exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same setup as fetch, but returns the buffered body stream unread; the connection stays open
     * until the caller closes that stream.
     */
    @Override
    public InputStream openStream(Context ctx, String url) {
        try {
            HttpsURLConnection www = (HttpsURLConnection) new URL(url).openConnection();
            www.setHostnameVerifier((hostname, session) -> {
                return verifyTcsSession(hostname, session);
            });
            www.setSSLSocketFactory(buildPinnedSocketFactory(ctx));
            www.setRequestMethod("GET");
            return new BufferedInputStream(www.getInputStream());
        } catch (MalformedURLException e) {
            Log.e(TAG2, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG2, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG2, "IOException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG2, "Exception: " + e.getMessage());
        }
        return null;
    }
}
