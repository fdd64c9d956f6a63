// Stand-in for the open-platform server: HTTPS on 443 for the SDK's API hosts and HTTP on 80 for the licence
// (app-key) server, which always refuses. State and answers live in OpenPlatform; this class is the transport
// and the small API that tests and the example use.
//
// The host names reach 127.0.0.1 through stubs/server/hosts (-Djdk.net.hosts.file). The TLS key and the trust
// store were made with:
//   keytool -genkeypair -alias openserver -keyalg RSA -keysize 2048 -validity 9999 -dname "CN=openapi.service.example" \
//     -ext "SAN=dns:openapi.service.example,dns:openapitest.service.example,dns:localhost,ip:127.0.0.1" \
//     -storetype PKCS12 -keystore server.p12 -storepass changeit -keypass changeit
//   keytool -exportcert -alias openserver -keystore server.p12 -storepass changeit -rfc -file server.crt
//   keytool -importcert -noprompt -alias openserver -file server.crt -storetype PKCS12 -keystore truststore.p12 -storepass changeit
package cn.jalvovio.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OpenServerStub {
    private static final String MBEAN = "cn.jalvovio.stub.server:type=OpenServerStub";
    private static final String BIND = "v1/device/auth2/bind";
    private static OpenServerStub running;
    /** What a stopped server held: a restart in the same class loader comes back with it. */
    private static OpenPlatform kept;

    private volatile OpenPlatform platform = new OpenPlatform();
    private final List<String> licenceRequests = new ArrayList<>();
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService pool;

    private OpenServerStub() {
    }

    /**
     * Starts the server once per class loader and returns it. Robolectric gives each sandbox its own class
     * loader, so a server started from another one is stopped first (through a JMX bean, which all loaders see).
     */
    public static synchronized OpenServerStub start() {
        if (running != null) return running;
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(MBEAN);
            if (mbs.isRegistered(name)) mbs.invoke(name, "run", null, null);
            OpenServerStub s = new OpenServerStub();
            if (kept != null) s.platform = kept;
            s.open();
            mbs.registerMBean(new StandardMBean((Runnable) s::close, Runnable.class), name);
            running = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Closes the ports; users, tokens and records stay for the next start(). */
    public static synchronized void stop() {
        if (running != null) running.close();
    }

    /** Drops everything the server learnt (users, tokens, bindings, records, elder changes) and reloads the data file. */
    public void reset() {
        platform = new OpenPlatform();
        synchronized (licenceRequests) {
            licenceRequests.clear();
        }
    }

    /** The open_id given to (app, user_id), or null if that user never asked for a token. */
    public String openId(String appId, String userId) {
        OpenPlatform pf = platform;
        synchronized (pf) {
            OpenPlatform.User u = pf.usersByKey.get(appId + "\n" + userId);
            return u == null ? null : u.openId;
        }
    }

    /** Copies of the records uploaded for open_id, kind = the upload path's last part (bloodpress, heart, weight, ...). */
    public List<JsonObject> records(String openId, String kind) {
        List<JsonObject> out = new ArrayList<>();
        OpenPlatform pf = platform;
        synchronized (pf) {
            for (OpenPlatform.Rec r : pf.records)
                if (r.openId.equals(openId) && r.kind.equals(kind)) out.add(r.fields.deepCopy());
        }
        return out;
    }

    /** The device bindings of open_id: {id, device_sn, device_no}. */
    public List<JsonObject> bindings(String openId) {
        List<JsonObject> out = new ArrayList<>();
        OpenPlatform pf = platform;
        synchronized (pf) {
            for (OpenPlatform.Binding b : pf.bindings) {
                if (!b.openId.equals(openId)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", b.id);
                o.addProperty("device_sn", b.sn);
                o.addProperty("device_no", b.no);
                out.add(o);
            }
        }
        return out;
    }

    /** The bodies the licence server received (each was refused). */
    public List<String> licenceRequests() {
        synchronized (licenceRequests) {
            return new ArrayList<>(licenceRequests);
        }
    }

    public String packageMd5() {
        return platform.pkgMd5;
    }

    /** The folder of server.p12: next to the hosts file the JVM was given, else stubs/server. */
    private static Path dir() {
        String hosts = System.getProperty("jdk.net.hosts.file");
        Path p = hosts != null ? Paths.get(hosts).toAbsolutePath().getParent() : null;
        return p != null ? p : Paths.get("stubs", "server");
    }

    private void open() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir().resolve("server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "open-server-stub");
            t.setDaemon(true);
            return t;
        });
        InetAddress lo = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::api);
        https.setExecutor(pool);
        http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
        http.createContext("/", this::licence);
        http.setExecutor(pool);
        https.start();
        http.start();
    }

    private synchronized void close() {
        if (https == null) return;
        https.stop(0);
        http.stop(0);
        pool.shutdownNow();
        https = null;
        try {
            ObjectName name = new ObjectName(MBEAN);
            if (ManagementFactory.getPlatformMBeanServer().isRegistered(name))
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        } catch (Exception ignored) {
            // already gone
        }
        synchronized (OpenServerStub.class) {
            if (running == this) running = null;
            kept = platform;
        }
    }

    /** Port 80: the app-key check (POST /openApi.json). A licence server stand-in never accepts. */
    private void licence(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!ex.getRequestURI().getPath().equals("/openApi.json")) {
            send(ex, 404, "application/json", "{\"code\":404,\"msg\":\"not found\"}");
            return;
        }
        synchronized (licenceRequests) {
            licenceRequests.add(body);
        }
        send(ex, 403, "application/json", "{\"code\":403,\"msg\":\"app key refused\"}");
    }

    private static Map<String, String> form(String raw, Map<String, String> into) {
        if (raw == null) return into;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(i < 0 ? "" : pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return into;
    }

    /** Port 443: the API (always HTTP 200 with the JSON envelope), the bind pages and the upgrade package. */
    private void api(HttpExchange ex) throws IOException {
        OpenPlatform pf = platform;
        String path = ex.getRequestURI().getPath().substring(1);
        String host = ex.getRequestHeaders().getFirst("Host");
        JsonObject env = new JsonObject();
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            if (path.equals("v1/package/" + pf.pkg.get("file").getAsString())) {
                send(ex, 200, "application/octet-stream", pf.pkgBytes);
                return;
            }
            if (path.startsWith(BIND)) {
                bindPage(ex, pf, path, p, host);
                return;
            }
            OpenPlatform.Req r = pf.accept(path, p, host == null ? "openapi.service.example" : host);
            r.plat = ex.getRequestHeaders().getFirst("plat");
            JsonElement data = pf.handle(r);
            env.addProperty("status", 200);
            env.addProperty("msg", "ok");
            env.add("data", data);
        } catch (OpenPlatform.ApiError e) {
            env.addProperty("status", e.status);
            env.addProperty("msg", e.getMessage());
        } catch (RuntimeException e) {
            env.addProperty("status", 400);
            env.addProperty("msg", "bad request: " + e);
        }
        send(ex, 200, "application/json; charset=UTF-8", env.toString());
    }

    /**
     * The WebView bind page (v1/device/auth2/bind, signed, with the token): a form asking for the device number.
     * Its submit (…/confirm) binds and redirects to …/success?device_no=<no>&device_sn=<sn>, or to …/fail.
     */
    private void bindPage(HttpExchange ex, OpenPlatform pf, String path, Map<String, String> p, String host) throws IOException {
        String page = null, to;
        try {
            if (path.equals(BIND)) {
                String ticket = pf.bindTicket(pf.accept(path, p, host));
                page = "<html><body><form action=\"/" + BIND + "/confirm\" method=\"get\">"
                        + "<input type=\"hidden\" name=\"ticket\" value=\"" + ticket + "\">"
                        + "<p>device_no</p><input name=\"device_no\"><button type=\"submit\">bind</button></form></body></html>";
                to = null;
            } else if (path.equals(BIND + "/confirm")) {
                String[] bound = pf.confirmTicket(p.get("ticket"), p.getOrDefault("device_no", ""));
                to = bound == null ? "/" + BIND + "/fail" : "/" + BIND + "/success?device_no="
                        + URLEncoder.encode(bound[0], StandardCharsets.UTF_8).replace("%3A", ":")
                        + "&device_sn=" + URLEncoder.encode(bound[1], StandardCharsets.UTF_8);
            } else {
                page = "<html><body>" + (path.endsWith("/success") ? "bound" : "not bound") + "</body></html>";
                to = null;
            }
        } catch (OpenPlatform.ApiError e) {
            to = "/" + BIND + "/fail?status=" + e.status;
        }
        if (to != null) {
            ex.getResponseHeaders().set("Location", to);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else {
            send(ex, 200, "text/html; charset=UTF-8", page);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
