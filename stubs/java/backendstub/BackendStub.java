// Stand-in for the app's servers: the PHP API on friendslocator-api.example, friendslocator.example,
// server.example, friends-api.example, circles.example and api.example, and the Firebase REST database
// on your-firebase-project.firebaseio.com. Plain JDK, one process, state in memory while it runs.
// Usage: java backendstub.BackendStub stubs/keystore.p12   (listens on 127.0.0.1:80 and :443)
// Dispatches on the file name at the end of the path; a path ending in ".json" is the Firebase tree.
// Prints one line per request it answers.
//
// The certificate (made in stubs/, password changeit):
// keytool -genkeypair -alias backendstub -keyalg RSA -keysize 2048 -validity 36500 -dname CN=backendstub
//   -ext SAN=dns:friendslocator-api.example,dns:friendslocator.example,dns:server.example,dns:friends-api.example,
//   dns:circles.example,dns:api.example,dns:your-firebase-project.firebaseio.com,dns:localhost,ip:127.0.0.1
//   -keystore keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit   (SAN list without spaces)
// keytool -exportcert -rfc -alias backendstub -keystore keystore.p12 -storepass changeit -file /tmp/backendstub.pem
// keytool -importcert -noprompt -alias backendstub -file /tmp/backendstub.pem -keystore truststore.p12
//   -storetype PKCS12 -storepass changeit
package backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {
    static final String OK = "{\"success\":1}", REFUSED = "{\"success\":0}";
    static final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
    static final List<Map<String, String>> circles = new ArrayList<Map<String, String>>();
    static final List<Map<String, String>> members = new ArrayList<Map<String, String>>();
    static final List<Map<String, String>> checkins = new ArrayList<Map<String, String>>();
    static final List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
    static final Map<String, Map<String, String>> days = new LinkedHashMap<String, Map<String, String>>();
    static Object tree; // the Firebase database
    static int lastId;
    static long lastKey;

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(args[0]);
        ks.load(in, password);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // both bind before either starts: a taken port ends the process with a BindException
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : Arrays.asList(http, https)) {
            server.createContext("/", BackendStub::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        log("ready: http on 127.0.0.1:80, https on 127.0.0.1:443");
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        String body = new String(buf.toByteArray(), "UTF-8");
        String line = method + " " + ex.getRequestHeaders().getFirst("Host") + path;
        String reply;
        int status = 200;
        try {
            // For these paths the query string is never read, so REST parameters such as auth,
            // orderBy or shallow have no effect in this stub, unlike Firebase, which applies them.
            if (path.endsWith(".json")) {
                line += " " + body;
                synchronized (BackendStub.class) {
                    reply = firebase(method, path.substring(0, path.length() - 5), body);
                }
            } else {
                Map<String, String> p = new LinkedHashMap<String, String>();
                form(ex.getRequestURI().getRawQuery(), p);
                form(body, p);
                line += " " + p;
                synchronized (BackendStub.class) {
                    reply = api(path.substring(path.lastIndexOf('/') + 1), p);
                }
                if (reply == null) {
                    status = 404;
                    reply = "{\"error\":\"no such endpoint\"}";
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 400;
            reply = Json.write(Collections.singletonMap("error", String.valueOf(e)));
        }
        log(line + " -> " + status + " " + reply);
        byte[] out = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) p.put(URLDecoder.decode(pair, "UTF-8"), "");
            else p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    // ---- the PHP API ----

    static String api(String endpoint, Map<String, String> p) {
        switch (endpoint) {
            case "login.php": {
                Map<String, String> user = users.get(p.get("name"));
                if (user == null) {
                    user = row(p, "name", "password", "desc");
                    users.put(user.get("name"), user);
                }
                return Json.write(pick(user, "name", "id"));
            }
            case "add_circle.php":
                circles.add(row(p, "circle_name", "circle_code", "user_id", "user_name"));
                return OK;
            case "add_circledata.php":
                if (circle(p.get("circle_code")) == null) return REFUSED;
                members.add(row(p, "address", "circle_code", "user_id", "user_name", "latitude", "longitude", "image", "time"));
                return OK;
            case "display_all.php":
                return list("circle", circlesOf(p.get("user_id")), "id", "circle_name", "circle_code");
            case "getcircle.php":
                return list("circledata", circlesOf(p.get("user_id")), "id", "circle_name", "circle_code", "user_id", "user_name");
            case "displaycodedata.php":
                return list("circledata", where(members, "circle_code", p.get("circle_code")),
                        "id", "address", "circle_code", "user_id", "user_name", "latitude", "longitude", "image", "time");
            case "getothercircle.php":
                return list("circledata", where(members, "circle_code", p.get("circle_code")), "id", "user_name", "circle_code", "user_id");
            case "getcirclefriend.php":
                return list("circledata", where(members, "circle_code", p.get("circle_code")),
                        "id", "user_name", "circle_code", "user_id", "latitude", "longitude", "address");
            case "updatecircle.php":
                for (Map<String, String> m : where(members, "user_id", p.get("user_id"))) m.put("time", value(p, "time"));
                return OK;
            case "tracker.php":
                for (Map<String, String> m : where(where(members, "user_name", p.get("name")), "circle_code", p.get("circle_code"))) {
                    m.put("latitude", value(p, "latitude"));
                    m.put("longitude", value(p, "longitude"));
                }
                return OK;
            case "updatetrack.php":
                for (Map<String, String> m : where(members, "user_name", p.get("name"))) {
                    m.put("latitude", value(p, "latitude"));
                    m.put("longitude", value(p, "longitude"));
                }
                return OK;
            case "addcheckin.php": {
                Map<String, String> c = row(p, "circle_code", "circle_name", "address", "lat", "lng", "user_id", "user_name", "regId");
                checkins.add(c);
                return Json.write(c);
            }
            case "getallcheckkin.php":
                return list("checkindata", where(checkins, "user_id", p.get("user_id")),
                        "id", "address", "circle_code", "user_id", "user_name", "lat", "lng", "circle_name");
            case "getallpush.php":
                return list("circledata", where(checkins, "address", p.get("address")), "regId", "address", "user_name");
            case "sendpush.php":
                pushes.add(row(p, "regId", "username", "loc"));
                return OK;
            case "addwholeday.php": {
                Map<String, String> d = row(p, "listid", "address", "lat", "lng", "starttime", "endtime", "date");
                days.put(d.get("id"), d);
                return Json.write(pick(d, "id"));
            }
            case "upadatetime.php": {
                Map<String, String> d = days.get(p.get("id"));
                if (d == null) return REFUSED;
                for (String k : Arrays.asList("listid", "address", "lat", "lng", "starttime", "endtime", "date")) d.put(k, value(p, k));
                return Json.write(pick(d, "address", "lat", "lng", "starttime", "endtime", "date"));
            }
            default:
                return null;
        }
    }

    static String value(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    /** A new record: a fresh id, then the given params ("" when not posted). */
    static Map<String, String> row(Map<String, String> p, String... keys) {
        Map<String, String> r = new LinkedHashMap<String, String>();
        r.put("id", String.valueOf(++lastId));
        for (String k : keys) r.put(k, value(p, k));
        return r;
    }

    static Map<String, String> pick(Map<String, String> r, String... keys) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String k : keys) m.put(k, r.get(k));
        return m;
    }

    static List<Map<String, String>> where(List<Map<String, String>> rows, String key, String v) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : rows) if (r.get(key).equals(v)) found.add(r);
        return found;
    }

    static Map<String, String> circle(String code) {
        List<Map<String, String>> found = where(circles, "circle_code", code);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The circles the user has a member row in, each once. */
    static List<Map<String, String>> circlesOf(String userId) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : where(members, "user_id", userId)) {
            Map<String, String> c = circle(m.get("circle_code"));
            if (!found.contains(c)) found.add(c);
        }
        return found;
    }

    static String list(String key, List<Map<String, String>> rows, String... keys) {
        List<Object> l = new ArrayList<Object>();
        for (Map<String, String> r : rows) l.add(pick(r, keys));
        return Json.write(Collections.singletonMap(key, l));
    }

    // ---- the Firebase REST tree ----

    static String firebase(String method, String path, String body) {
        List<String> keys = new ArrayList<String>();
        for (String k : path.split("/")) if (!k.isEmpty()) keys.add(k);
        if (method.equals("GET")) {
            Object node = tree;
            // Descending into a stored array gives null here, unlike Firebase, which keeps arrays
            // as objects keyed 0, 1, 2 and lets a path such as /list/0 read an element.
            for (String k : keys) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
            return Json.write(node);
        }
        if (method.equals("DELETE")) {
            tree = put(tree, keys, 0, null);
            return "null";
        }
        Object v = Json.parse(body);
        if (method.equals("PUT")) {
            tree = put(tree, keys, 0, v);
            return Json.write(v);
        }
        if (method.equals("POST")) {
            lastKey = Math.max(System.currentTimeMillis(), lastKey + 1); // keys sort in creation order
            // The new child's name is a dash and a zero-padded 13-digit millisecond count, unlike
            // Firebase's 20-character push IDs; both sort in creation order.
            String key = String.format("-%013d", lastKey);
            keys.add(key);
            tree = put(tree, keys, 0, v);
            return Json.write(Collections.singletonMap("name", key));
        }
        // PATCH ends here with a 400 reply, unlike Firebase, which accepts PATCH to update several
        // children at once.
        throw new IllegalArgumentException("method " + method);
    }

    /** Sets keys[i..] under node to v (null removes); answers the new node, null when it ends up empty. */
    @SuppressWarnings("unchecked")
    static Object put(Object node, List<String> keys, int i, Object v) {
        if (i == keys.size()) return v instanceof Map && ((Map<?, ?>) v).isEmpty() ? null : v;
        Map<String, Object> m = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
        Object child = put(m.get(keys.get(i)), keys, i + 1, v);
        if (child == null) m.remove(keys.get(i));
        else m.put(keys.get(i), child);
        return m.isEmpty() ? null : m;
    }
}
