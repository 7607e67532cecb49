/*
 * Stand-ins for the servers RockyCapture talks to, which can't be had here; written from the app's own calls:
 * - update server (UpdateInfoService.getUpDateInfo): GET https://updates.example/capture/capture_update.php
 *   answers {version, url, description} as given at start;
 * - error-log server (PhotoMetricUser.uploadError): multipart POST http://logs.example/capture/log_error.php,
 *   field uploadedfile, stored in the folder given;
 * - finder tracker (RockyFinder): TCP tracker.example:2347 (4-byte big-endian length, header included, then
 *   JSON; the IMEI signed with HMAC-SHA256 under the key RockyFinder uses, the password as MD5 hex) streams
 *   the positions of a file to subscribers; POST https://tracker.example/finder/QueryLatest.php answers the
 *   latest position, /finder/ChangePsw.php changes the password;
 * - DEM server (DEMTile.readGDEM): GET http://dem.example/gdem/N31E121.tif (the tile's south-west corner)
 *   serves the GeoTIFF files of the folder given, 404 when absent.
 * The JVM hosts file build/hosts points these names at 127.0.0.1; build/certs.sh makes the HTTPS key store.
 *
 * java stubs/servers/StandInServers.java [--update VERSION URL DESCRIPTION] [--logs DIR]
 *     [--tracker IMEI PASSWORD POSITIONS_FILE]... [--interval MS] [--dem DIR]
 * Each part starts only when its option is given. A positions file has one {t, stat, lat, lon, alt} JSON
 * line per position; each tracker reports its next line every MS milliseconds (default 1000).
 */
package com.garvavio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {
    // RockyFinder signs the IMEI with this key (its placeholder, as the app has it).
    static final String CLOUD_KEY = "YOUR_CLOUD_KEY";
    static final String KEY_STORE = "target/certs/server.p12";
    static final String STORE_PASSWORD = "changeit";
    static final int FRAME_MAX = 1024;
    static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|([-+0-9.eE]+))");
    static final Pattern GDEM_TILE = Pattern.compile("/gdem/([NS]\\d{2}[EW]\\d{3}\\.tif)");

    static class Tracker {
        String password;
        Map<String, String> latest;
        String latestLine;
        final List<Socket> subscribers = new ArrayList<>();
    }

    private final InetAddress local = InetAddress.getLoopbackAddress();
    private final Map<String, Tracker> trackers = new ConcurrentHashMap<>();
    private final List<Thread> threads = new ArrayList<>();
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket finder;

    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("stand-in servers started");
        Thread.currentThread().join();
    }

    public static StandInServers start(String... args) throws Exception {
        StandInServers s = new StandInServers();
        long interval = 1000;
        Map<String, String> feeds = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--update":
                    s.startUpdate(args[++i], args[++i], args[++i]);
                    break;
                case "--logs":
                    s.startLogs(Paths.get(args[++i]));
                    break;
                case "--tracker":
                    Tracker t = new Tracker();
                    String imei = args[++i];
                    t.password = args[++i];
                    feeds.put(imei, args[++i]);
                    s.trackers.put(imei, t);
                    break;
                case "--interval":
                    interval = Long.parseLong(args[++i]);
                    break;
                case "--dem":
                    s.startDem(Paths.get(args[++i]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (!feeds.isEmpty())
            s.startFinder(feeds, interval);
        return s;
    }

    public void stop() {
        for (Thread t : threads)
            t.interrupt();
        try {
            if (finder != null)
                finder.close();
        } catch (IOException e) {
        }
        for (Tracker t : trackers.values()) {
            synchronized (t) {
                for (Socket c : t.subscribers)
                    close(c);
                t.subscribers.clear();
            }
        }
        if (http != null)
            http.stop(0);
        if (https != null)
            https.stop(0);
    }

    // ---- update server ----

    private void startUpdate(String version, String url, String description) throws Exception {
        String json = "{\"version\":" + quote(version) + ",\"url\":" + quote(url)
                + ",\"description\":" + quote(description) + "}";
        https().createContext("/capture/capture_update.php", ex -> {
            if (ex.getRequestMethod().equals("GET"))
                reply(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            else
                reply(ex, 405, "text/plain", "GET only".getBytes());
        });
    }

    // ---- error-log server ----

    private void startLogs(Path folder) throws IOException {
        Files.createDirectories(folder);
        http().createContext("/capture/log_error.php", ex -> {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (!ex.getRequestMethod().equals("POST") || b < 0) {
                reply(ex, 400, "text/plain", "multipart POST expected".getBytes());
                return;
            }
            String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
            // ISO-8859-1 keeps one char per byte, so indices found in the text cut the bytes too.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            int stored = 0;
            for (int at = body.indexOf(delimiter); at >= 0; ) {
                int next = body.indexOf("\r\n" + delimiter, at + delimiter.length());
                int head = body.indexOf("\r\n\r\n", at);
                if (next < 0 || head < 0 || head > next)
                    break;
                String headers = body.substring(at, head);
                Matcher name = Pattern.compile("name=\"uploadedfile\"; filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    String file = Paths.get(name.group(1).replace('\\', '/')).getFileName().toString();
                    Files.write(folder.resolve(file), body.substring(head + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                    stored++;
                }
                at = next + 2;
            }
            if (stored == 0)
                reply(ex, 400, "text/plain", "no uploadedfile".getBytes());
            else
                reply(ex, 200, "text/plain", "stored".getBytes());
        });
    }

    // ---- finder tracker ----

    private void startFinder(Map<String, String> feeds, long interval) throws Exception {
        finder = new ServerSocket(2347, 50, local);
        daemon(() -> {
            while (!finder.isClosed()) {
                try {
                    Socket c = finder.accept();
                    daemon(() -> subscribe(c));
                } catch (IOException e) {
                }
            }
        });
        for (Map.Entry<String, String> f : feeds.entrySet()) {
            Tracker t = trackers.get(f.getKey());
            List<String> lines = Files.readAllLines(Paths.get(f.getValue()));
            daemon(() -> {
                try {
                    for (String line : lines) {
                        if (line.isBlank())
                            continue;
                        report(t, line.trim());
                        Thread.sleep(interval);
                    }
                } catch (InterruptedException e) {
                }
            });
        }
        https().createContext("/finder/QueryLatest.php", ex -> {
            Map<String, String> form = form(ex);
            Tracker t = trackers.get(String.valueOf(form.get("imei")));
            Map<String, String> p = null;
            if (t != null) {
                synchronized (t) {
                    if (t.password.equals(form.get("password")))
                        p = t.latest;
                }
            }
            if (p == null) {
                reply(ex, 200, "text/plain", "error: no position for this imei and password".getBytes());
                return;
            }
            String json = "{\"time\":" + quote(p.get("t")) + ",\"latitude\":" + p.get("lat")
                    + ",\"longitude\":" + p.get("lon") + ",\"altitude\":" + p.get("alt") + "}";
            reply(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        https().createContext("/finder/ChangePsw.php", ex -> {
            Map<String, String> form = form(ex);
            Tracker t = trackers.get(String.valueOf(form.get("imei")));
            boolean ok = false;
            if (t != null && form.get("psw2") != null) {
                synchronized (t) {
                    if (t.password.equals(form.get("psw1"))) {
                        t.password = form.get("psw2");
                        ok = true;
                    }
                }
            }
            reply(ex, 200, "text/plain", (ok ? "success" : "error: wrong imei or password").getBytes());
        });
    }

    // A tracker reports a position: it becomes the latest and goes to every subscriber.
    private void report(Tracker t, String line) {
        Map<String, String> p = fields(line);
        if (!p.keySet().containsAll(List.of("t", "stat", "lat", "lon", "alt")))
            return;
        synchronized (t) {
            t.latest = p;
            t.latestLine = line;
            for (Socket c : new ArrayList<>(t.subscribers)) {
                if (!send(c, line)) {
                    t.subscribers.remove(c);
                    close(c);
                }
            }
        }
    }

    // One client connection: {"type":"capture","imei","signature","password"} in one frame; a bad one gets
    // an "error" frame, a good one the latest position and then each new one.
    private void subscribe(Socket c) {
        try {
            DataInputStream in = new DataInputStream(c.getInputStream());
            int len = in.readInt();
            if (len <= 4 || len > FRAME_MAX) {
                close(c);
                return;
            }
            byte[] msg = new byte[len - 4];
            in.readFully(msg);
            Map<String, String> m = fields(new String(msg, StandardCharsets.UTF_8));
            String imei = String.valueOf(m.get("imei"));
            Tracker t = trackers.get(imei);
            String error = null;
            if (!"capture".equals(m.get("type")))
                error = "error: unknown type";
            else if (!hex(hmacSha256(CLOUD_KEY, imei)).equals(m.get("signature")))
                error = "error: bad signature";
            else if (t == null)
                error = "error: unknown imei";
            if (t != null && error == null) {
                synchronized (t) {
                    if (md5(t.password).equals(m.get("password"))) {
                        t.subscribers.add(c);
                        if (t.latestLine != null)
                            send(c, t.latestLine);
                    } else {
                        error = "error: wrong password";
                    }
                }
            }
            if (error != null) {
                send(c, error);
                close(c);
                return;
            }
            // The client sends nothing more; reading ends when it hangs up.
            while (in.read() >= 0) {
            }
            synchronized (t) {
                t.subscribers.remove(c);
            }
            close(c);
        } catch (Exception e) {
            close(c);
        }
    }

    private static boolean send(Socket c, String json) {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[b.length + 4];
        int len = frame.length;
        frame[0] = (byte) (len >> 24);
        frame[1] = (byte) (len >> 16);
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        System.arraycopy(b, 0, frame, 4, b.length);
        try {
            OutputStream out = c.getOutputStream();
            out.write(frame);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] hmacSha256(String key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }

    // The client sends an empty password as "", any other as its MD5 in hex.
    private static String md5(String password) throws Exception {
        if (password.isEmpty())
            return "";
        return hex(MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- DEM server ----

    private void startDem(Path folder) throws IOException {
        http().createContext("/gdem/", ex -> {
            Matcher m = GDEM_TILE.matcher(ex.getRequestURI().getPath());
            Path tile = m.matches() ? folder.resolve(m.group(1)) : null;
            if (!ex.getRequestMethod().equals("GET") || tile == null || !Files.isRegularFile(tile))
                reply(ex, 404, "text/plain", "no such tile".getBytes());
            else
                reply(ex, 200, "image/tiff", Files.readAllBytes(tile));
        });
    }

    // ---- shared ----

    private HttpServer http() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(local, 80), 0);
            http.start();
        }
        return http;
    }

    private HttpsServer https() throws Exception {
        if (https == null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(KEY_STORE)) {
                ks.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.start();
        }
        return https;
    }

    private void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        synchronized (threads) {
            threads.add(t);
        }
        t.start();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    // The flat JSON objects the app and the positions file use: string and number values.
    private static Map<String, String> fields(String json) {
        Map<String, String> m = new HashMap<>();
        Matcher f = JSON_FIELD.matcher(json);
        while (f.find())
            m.put(f.group(1), f.group(2) != null ? f.group(2) : f.group(3));
        return m;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\')
                sb.append('\\').append(ch);
            else if (ch < 0x20)
                sb.append(String.format("\\u%04x", (int) ch));
            else
                sb.append(ch);
        }
        return sb.append('"').toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    private static void close(Socket c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }
}
