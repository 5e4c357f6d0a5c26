// Stand-in for the train-template server (templates/locos.php and its images), which can't be had:
// an HTTPS server on 127.0.0.1 that serves the locomotives of data/locos.json, each relative "image"
// resolved to its own address, and the image files of data/images/. Its key is keystore.p12, whose
// certificate the app pins (assets/cert/tcs_certificate.crt). The app reaches it when the system
// property tcs.templates holds getLocosUrl().
// It also stands in for the app-update server (updates/latest_app.php): it lists this app with the
// version code that the system property tcs.updates.version gives (default 1); the app asks it when
// the system property tcs.updates holds getUpdatesUrl().
package templates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TemplateServer {
    /** The key store's password; the system property tcs.templates.storepass overrides it. */
    static final String STORE_PASSWORD = "changeit";

    private final HttpsServer server;
    private final File data;

    /** dir holds keystore.p12 and data/; port 0 takes a free one. */
    public TemplateServer(File dir, int port) throws Exception {
        char[] password = System.getProperty("tcs.templates.storepass", STORE_PASSWORD).toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(new File(dir, "keystore.p12"))) {
            ks.load(is, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        data = new File(dir, "data");
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/templates/locos.php", this::serveLocos);
        server.createContext("/templates/images/", this::serveImage);
        server.createContext("/updates/latest_app.php", this::serveUpdates);
        server.start();
    }

    public String getLocosUrl() {
        return getBaseUrl() + "locos.php";
    }

    private String getBaseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/templates/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serveLocos(HttpExchange ex) throws IOException {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(data, "locos.json").toPath()), StandardCharsets.UTF_8));
            JSONArray locos = json.getJSONArray("locomotives");
            for (int i = 0; i < locos.length(); i++) {
                JSONObject loco = locos.getJSONObject(i);
                if (loco.has("image") && !loco.getString("image").contains("://"))
                    loco.put("image", getBaseUrl() + loco.getString("image"));
            }
            send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    public String getUpdatesUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/updates/latest_app.php";
    }

    private void serveUpdates(HttpExchange ex) throws IOException {
        int version = Integer.getInteger("tcs.updates.version", 1);
        try {
            JSONObject app = new JSONObject().put("package", "com.tcs.app").put("date", "1.12.2026")
                    .put("versionName", "1." + version).put("versionCode", version);
            send(ex, 200, "application/json", new JSONObject().put("apps", new JSONArray().put(app)).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveImage(HttpExchange ex) throws IOException {
        File f = new File(new File(data, "images"), new File(ex.getRequestURI().getPath()).getName());
        if (f.isFile()) send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
        else send(ex, 404, "text/plain", new byte[0]);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Runs it alone: args are the folder (default stubs/templates) and the port (default 8443). */
    public static void main(String[] args) throws Exception {
        TemplateServer s = new TemplateServer(new File(args.length > 0 ? args[0] : "stubs/templates"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("Templates at " + s.getLocosUrl() + " (start the app with -Dtcs.templates=" + s.getLocosUrl() + ")");
    }
}
