// Stand-in for the push server at https://notify.example, which can't be reached here: the four
// endpoints PushManager posts JSON to, with the devices and sent messages kept in memory. It serves
// HTTPS on 127.0.0.1:443 with the certificate the build makes; the test JVM maps notify.example to
// this machine (stubs/hosts) and trusts that certificate.
package example.notify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushServer {
    /** Registered devices by id: their secret and token. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Messages sent, each as "token: text". */
    public final List<String> sent = new CopyOnWriteArrayList<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    public PushServer(String keystore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/push/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A user logs in to the portal: the session cookie it is given. */
    public String login() {
        String cookie = "session=" + UUID.randomUUID();
        sessions.add(cookie);
        return cookie;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        try (InputStream in = exchange.getRequestBody()) {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            boolean session = cookie != null && Arrays.stream(cookie.split(";\\s*")).anyMatch(sessions::contains);
            status = answer(exchange.getRequestURI().getPath(),
                    new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), session);
        } catch (JSONException e) {
            status = 400;
        }
        byte[] body = (status == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private int answer(String path, JSONObject in, boolean session) throws JSONException {
        String id = in.optString("id");
        JSONObject device = devices.get(id);
        boolean owner = device != null && device.getString("secret").equals(in.optString("secret"));
        switch (path) {
            case "/api/push/device":
                if (!session) return 401;
                if (device != null && !owner) return 403;
                devices.put(id, new JSONObject().put("secret", in.getString("secret")).put("token", in.getString("token")));
                return 200;
            case "/api/push/device-token":
                if (!owner) return 403;
                device.put("token", in.getString("token"));
                return 200;
            case "/api/push/device-disable":
                if (!owner) return 403;
                devices.remove(id);
                return 200;
            case "/api/push/test":
                if (!session) return 401;
                if (device == null) return 404;
                sent.add(device.getString("token") + ": test");
                return 200;
            default:
                return 404;
        }
    }
}
