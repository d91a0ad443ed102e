/*
 * Answers the app's API and media requests on loopback from in-memory state seeded by seed.json,
 * whose "{base}" markers become this server's own address. Each request passes through handle,
 * which logs it, merges query and form fields, finds the account by a hash field or SID cookie,
 * and calls route while holding the instance lock, so route and its helpers never run at once. API
 * errors come from fail with HTTP 200 and status false, not an error status. start also opens a
 * TLS listener on port + 1; it needs the key store file to exist, answers CONNECT only for
 * TLS_HOST, and records POSTs to /log/partial as keep-alives.
 */
package com.zalriria.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * STAND-IN for the app's backend server, which cannot be had here. A small working replacement:
 * the JSON API the app calls (accounts, sessions by cookie and hash, children, playground folders,
 * photo feeds with ratings and viewed flags, page views, search, playpacks), with its state kept in
 * memory and seeded from seed.json beside this file, and the media the API links to (posters,
 * avatars, photos, videos, the YouTube video-information reply, Vimeo and Wistia pages, web pages
 * for fetch_page, the nag, promo, terms and privacy pages, the kidbook zip). Every reply is
 * computed from the request and the state.
 *
 * It also answers absolute-URI (proxy) requests, so the fixed addresses in the app's code
 * (media.example, vid.media.example, 192.168.1.105) reach it when the JVM's http.proxyHost and
 * http.proxyPort point at it; nothing is forwarded anywhere else. On the next port it is the https
 * proxy for one host, the video keep-alive's (TLS_HOST): it answers CONNECT for that host with TLS,
 * using the key pair the build makes for that name (TLS_KEYSTORE), and records each keep-alive POST.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=com.zalriria.stubs.server.StubServer
 */
public class StubServer {
    public static final int DEFAULT_PORT = 8089;
    /** The one https host this stand-in answers, on port + 1, with the build's key pair for it. */
    public static final String TLS_HOST = "player.vimeo.com";
    public static final String TLS_KEYSTORE = "target/stub-tls.p12";
    public static final char[] TLS_PASSWORD = "stubpass".toCharArray();

    private final int port;
    private final String base;
    private HttpServer server;
    private java.net.ServerSocket tlsProxy;

    // ---- state
    private final Map<Integer, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, JsonArray> folders = new HashMap<>();
    private final Map<String, List<JsonObject>> feeds = new LinkedHashMap<>();
    private final Map<String, JsonArray> searchTerms = new LinkedHashMap<>();
    private final JsonArray playpacks;
    private final Map<String, String> pages = new HashMap<>();
    private final JsonObject kidbook;
    private final List<JsonObject> pageViews = new ArrayList<>();
    private final List<String> pins = new ArrayList<>();
    private final List<Map<String, String>> keepAlives = new ArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger nextId = new AtomicInteger(7000);
    private final Map<String, byte[]> mediaCache = new HashMap<>();

    public StubServer() {
        this(DEFAULT_PORT);
    }

    public StubServer(int port) {
        this.port = port;
        this.base = "http://127.0.0.1:" + port;
        JsonObject seed;
        try (InputStreamReader in = new InputStreamReader(
                StubServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseString(readAll(in).replace("{base}", base)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("seed.json cannot be read", e);
        }
        for (JsonElement a : seed.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            for (JsonElement c : account.getAsJsonArray("children")) {
                c.getAsJsonObject().addProperty("image", "res/drawable/default/icon_" + c.getAsJsonObject().get("gender").getAsString() + ".png");
            }
            accounts.put(account.get("id").getAsInt(), account);
        }
        for (Map.Entry<String, JsonElement> f : seed.getAsJsonObject("folders").entrySet()) {
            folders.put(f.getKey(), f.getValue().getAsJsonArray());
        }
        for (Map.Entry<String, JsonElement> f : seed.getAsJsonObject("feeds").entrySet()) {
            List<JsonObject> photos = new ArrayList<>();
            for (JsonElement p : f.getValue().getAsJsonArray()) {
                JsonObject photo = p.getAsJsonObject();
                photo.addProperty("rating", 0);
                photos.add(photo);
            }
            feeds.put(f.getKey(), photos);
        }
        for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("searchTerms").entrySet()) {
            searchTerms.put(t.getKey(), t.getValue().getAsJsonArray());
        }
        playpacks = seed.getAsJsonArray("playpacks");
        for (Map.Entry<String, JsonElement> p : seed.getAsJsonObject("pages").entrySet()) {
            pages.put(p.getKey(), p.getValue().getAsString());
        }
        kidbook = seed.getAsJsonObject("kidbook");
    }

    public String baseUrl() {
        return base;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
        startTlsProxy();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        try {
            if (tlsProxy != null) tlsProxy.close();
        } catch (IOException ignored) {
            // already closed
        }
        tlsProxy = null;
    }

    /** The keep-alive POSTs received, each with its form fields, in order. */
    public synchronized List<Map<String, String>> keepAlives() {
        return new ArrayList<>(keepAlives);
    }

    // ---- https proxy for TLS_HOST ------------------------------------------------------------
    private void startTlsProxy() throws IOException {
        javax.net.ssl.SSLContext tls;
        try (java.io.FileInputStream in = new java.io.FileInputStream(TLS_KEYSTORE)) {
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
            keys.load(in, TLS_PASSWORD);
            javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, TLS_PASSWORD);
            tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("key pair " + TLS_KEYSTORE + " unusable", e);
        }
        java.net.ServerSocket listener = new java.net.ServerSocket(port + 1, 50, InetAddress.getLoopbackAddress());
        tlsProxy = listener;
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    java.net.Socket s = listener.accept();
                    new Thread(() -> tunnel(s, tls), "stub-tls").start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "stub-tls-proxy");
        t.setDaemon(true);
        t.start();
    }

    /** CONNECT TLS_HOST:443, then TLS with the host's key pair, then one HTTP request inside. */
    private void tunnel(java.net.Socket s, javax.net.ssl.SSLContext tls) {
        try (java.net.Socket plain = s) {
            String[] connect = readLine(plain.getInputStream()).split(" ");
            while (!readLine(plain.getInputStream()).isEmpty()) {
                // the proxy request's headers
            }
            OutputStream out = plain.getOutputStream();
            if (connect.length < 2 || !connect[0].equals("CONNECT") || !connect[1].equals(TLS_HOST + ":443")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            javax.net.ssl.SSLSocket secure = (javax.net.ssl.SSLSocket) tls.getSocketFactory().createSocket(plain, TLS_HOST, 443, false);
            secure.setUseClientMode(false);
            java.io.InputStream in = secure.getInputStream();
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            }
            String body = new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
            requests.add(request[0] + " " + TLS_HOST + " " + request[1]);
            byte[] reply;
            String status;
            if (request[0].equals("POST") && request[1].equals("/log/partial")) {
                Map<String, String> form = new LinkedHashMap<>();
                parseForm(body, form);
                synchronized (this) {
                    keepAlives.add(form);
                }
                System.out.println("server stand-in: keep-alive " + form);
                status = "200 OK";
                reply = "ok\n".getBytes(StandardCharsets.ISO_8859_1);
            } else {
                status = "404 Not Found";
                reply = new byte[0];
            }
            OutputStream sout = secure.getOutputStream();
            sout.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            sout.write(reply);
            sout.flush();
            secure.close();
        } catch (IOException | RuntimeException e) {
            System.out.println("server stand-in: https proxy: " + e);
        }
    }

    /** One CRLF-ended line, read byte by byte so nothing past it is consumed. */
    private static String readLine(java.io.InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    /** Each request as "METHOD host path", in the order received. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // ---- read-only views of the state, for checking what the app did
    public synchronized JsonObject account(String email) {
        for (JsonObject a : accounts.values()) if (a.get("email").getAsString().equalsIgnoreCase(email)) return a.deepCopy();
        return null;
    }

    public synchronized List<JsonObject> pageViews() {
        return new ArrayList<>(pageViews);
    }

    public synchronized JsonObject photo(int mediaItemId) {
        JsonObject p = findPhoto(mediaItemId);
        return p == null ? null : p.deepCopy();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.start();
        System.out.println("Backend stand-in listening on " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------
    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : "127.0.0.1";
            String path = uri.getRawPath();
            requests.add(ex.getRequestMethod() + " " + host + " " + path);
            Map<String, String> params = new HashMap<>();
            parseForm(uri.getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            JsonObject jsonBody = null;
            if (contentType != null && contentType.contains("json")) {
                jsonBody = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } else {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            Reply r;
            synchronized (this) {
                r = route(path, params, jsonBody, sessionOf(params, cookie));
            }
            if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", "SID=" + r.cookie + "; Path=/");
            ex.getResponseHeaders().add("Content-Type", r.type);
            boolean head = ex.getRequestMethod().equals("HEAD");
            if (head) ex.getResponseHeaders().add("Content-Length", String.valueOf(r.body.length));
            ex.sendResponseHeaders(r.status, head || r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (head) {
                    // headers only
                } else if (path.startsWith("/media/stream_")) {
                    // A video stream comes at about 1 MiB/s, as over a network: playback starts while it downloads
                    for (int at = 0; at < r.body.length; at += 64 * 1024) {
                        out.write(r.body, at, Math.min(64 * 1024, r.body.length - at));
                        out.flush();
                        Thread.sleep(60);
                    }
                } else {
                    out.write(r.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] msg = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, msg.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(msg);
            }
        } finally {
            ex.close();
        }
    }

    private Integer sessionOf(Map<String, String> params, String cookie) {
        String hash = params.get("hash");
        if (hash != null && sessions.containsKey(hash)) return sessions.get(hash);
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SID") && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        }
        return null;
    }

    private Reply route(String path, Map<String, String> p, JsonObject json, Integer user) throws IOException {
        switch (path) {
            case "/sync": return sync(p);
            case "/login": return login(p);
            case "/create_account_dob": return createAccount(p, true);
            case "/create_account": return createAccount(p, false);
            case "/get_children": return user == null ? fail("Please log in") : ok(childrenJson(user));
            case "/child_add": return childAdd(p, user);
            case "/child_delete": return childDelete(p, user);
            case "/playground": return playground(p);
            case "/media_feed": return mediaFeed(p, user);
            case "/rate_media_item": return photoUpdate(p, user, "rating");
            case "/mark_viewed": return photoUpdate(p, user, "new_flag");
            case "/page_views": return pageViews(json);
            case "/get_search_autocomplete_terms": return autocomplete(user);
            case "/search": return search(p, user);
            case "/playpack_collections": return playpackCollections(user);
            case "/playpack": return playpack(p, user);
            case "/pin_media": case "/unpin_media": return pin(path, p, user);
            case "/promo_message": return promo(p);
            case "/clear_test_users": return clearTestUsers(user);
            case "/delete_account": return deleteAccount(p);
            case "/sync_create_account": return syncCreateAccount(p, user);
            case "/fetch_page": return fetchPage(p);
            case "/kidbook.zip": return new Reply(200, "application/zip", kidbookZip());
            default: return media(path, p);
        }
    }

    // ---- API -------------------------------------------------------------------------------
    private Reply sync(Map<String, String> p) {
        if (p.get("platformId") == null || p.get("version") == null) return fail("platformId and version are required");
        JsonObject d = new JsonObject();
        d.addProperty("base_api_url", base);
        d.addProperty("heartbeat", 300);
        d.addProperty("platformId", p.get("platformId"));
        d.addProperty("version", p.get("version"));
        d.addProperty("server_time", System.currentTimeMillis() / 1000);
        return ok(d);
    }

    private Reply login(Map<String, String> p) {
        JsonObject a = findAccount(p.get("login"));
        if (a == null || !a.get("password").getAsString().equals(p.get("password"))) {
            return fail("The email or password is incorrect.");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a.get("id").getAsInt());
        JsonObject d = new JsonObject();
        d.addProperty("hash", token);
        d.addProperty("user_id", a.get("id").getAsInt());
        Reply r = ok(d);
        r.cookie = token;
        return r;
    }

    private Reply createAccount(Map<String, String> p, boolean withDob) {
        String email = p.get("email"), pw = p.get("reg_password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Please enter a valid email address.");
        if (pw == null || pw.length() < 6) return fail("The password must have at least 6 characters.");
        if (withDob) {
            if (!pw.equals(p.get("confirm_password"))) return fail("The passwords do not match.");
            int month = Integer.parseInt(p.get("month")), year = Integer.parseInt(p.get("year"));
            if (Period.between(LocalDate.of(year, month, 1), LocalDate.now()).getYears() < 13) return fail("You must be at least 13 years old.");
        }
        if (findAccount(email) != null) return fail("An account with this email already exists.");
        newAccount(email, pw);
        return login(Map.of("login", email, "password", pw));
    }

    private JsonObject newAccount(String email, String pw) {
        JsonObject a = new JsonObject();
        int id = nextId.incrementAndGet();
        a.addProperty("id", id);
        a.addProperty("email", email);
        a.addProperty("password", pw);
        a.add("children", new JsonArray());
        accounts.put(id, a);
        return a;
    }

    private JsonArray childrenJson(int user) {
        JsonArray out = new JsonArray();
        JsonObject a = accounts.get(user);
        if (a == null) return out;
        for (JsonElement e : a.getAsJsonArray("children")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("childname", c.get("childname").getAsString());
            o.addProperty("childid", c.get("childid").getAsInt());
            o.addProperty("parentid", user);
            o.addProperty("dob", c.get("dob").getAsString());
            o.addProperty("gender", c.get("gender").getAsString());
            o.addProperty("age", String.valueOf(Period.between(LocalDate.parse(c.get("dob").getAsString()), LocalDate.now()).getYears()));
            o.addProperty("created_at", "2024-01-01 00:00:00");
            o.addProperty("updated_at", "2024-01-01 00:00:00");
            o.addProperty("fastfill", 1);
            // The avatar named by the image the app sent, served as a picture of its own
            String image = c.get("image").getAsString();
            String file = image.substring(image.lastIndexOf('/') + 1);
            JsonObject pi = new JsonObject();
            pi.addProperty("filename", file);
            pi.addProperty("folder_path", "/avatars/" + c.get("childid").getAsInt() + "/");
            pi.addProperty("full_image_path", base + "/avatars/" + c.get("childid").getAsInt() + "/" + file);
            o.add("profile_image", pi);
            out.add(o);
        }
        return out;
    }

    private Reply childAdd(Map<String, String> p, Integer user) {
        if (user == null) return fail("Please log in");
        String name = decode(p.get("childName")), gender = decode(p.get("gender")), dob = decode(p.get("dob"));
        String image = p.get("childimage") == null ? "" : decode(p.get("childimage"));
        if (name == null || name.isEmpty()) return fail("A child needs a name.");
        if (gender == null || !gender.matches("(?i)male|female")) return fail("A child needs a gender.");
        LocalDate birth;
        try {
            // The app sends "yyyy-MM-ddTHH:mm:ss-0500"; the date part is kept
            birth = LocalDate.parse(dob.substring(0, Math.min(10, dob.length())));
        } catch (Exception e) {
            return fail("The birth date is not valid.");
        }
        JsonArray children = accounts.get(user).getAsJsonArray("children");
        if (children.size() >= 3) return fail("An account can have at most 3 children.");
        JsonObject c = new JsonObject();
        c.addProperty("childid", nextId.incrementAndGet());
        c.addProperty("childname", name);
        c.addProperty("dob", birth.toString());
        c.addProperty("gender", gender.toLowerCase());
        c.addProperty("image", image.isEmpty() ? "icon_default.png" : image);
        children.add(c);
        return ok(c.get("childid").getAsInt());
    }

    private Reply childDelete(Map<String, String> p, Integer user) {
        if (user == null) return fail("Please log in");
        String id = decode(p.get("childId"));
        JsonArray children = accounts.get(user).getAsJsonArray("children");
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getAsJsonObject().get("childid").getAsString().equals(id)) {
                children.remove(i);
                return ok(id);
            }
        }
        return fail("No such child.");
    }

    private Reply playground(Map<String, String> p) {
        String folderId = p.getOrDefault("folderId", "0");
        JsonArray items = folders.getOrDefault(folderId, new JsonArray());
        JsonArray out = new JsonArray();
        int limit = p.get("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(p.get("limit"));
        for (JsonElement e : items) {
            if (out.size() >= limit) break;
            out.add(withPoster(e.getAsJsonObject()));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", true);
        reply.addProperty("id", folderId);
        reply.add("data", out);
        // The app finds the id by the text "id": with no space
        return new Reply(200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject withPoster(JsonObject item) {
        JsonObject o = item.deepCopy();
        String icon = o.get("type").getAsString().equals("folder") ? "icon_folder.png" : o.has("mediaCategoryIconName") ? o.get("mediaCategoryIconName").getAsString() : "icon_video.png";
        o.addProperty("mediaCategoryIconName", icon);
        if (!o.has("mediaTypeId")) o.addProperty("mediaTypeId", 0);
        if (!o.has("mediaUrl")) o.addProperty("mediaUrl", "");
        o.addProperty("iconFilenameFull", base + "/images/media/poster_" + o.get("itemId").getAsString() + ".png");
        return o;
    }

    private Reply mediaFeed(Map<String, String> p, Integer user) {
        if (user == null && p.get("userId") != null) user = Integer.valueOf(p.get("userId"));
        if (user == null || !accounts.containsKey(user)) return fail("Please log in");
        String feedId = p.getOrDefault("photobasket_id", "1");
        List<JsonObject> photos = feeds.get(feedId);
        if (photos == null) return fail("No such photo feed.");
        JsonArray out = new JsonArray();
        for (JsonObject ph : photos) {
            JsonObject o = ph.deepCopy();
            String file = ph.get("file").getAsString();
            o.addProperty("filename", file + ".jpg");
            o.addProperty("url", base + "/public/media/photo/" + file + ".jpg");
            o.addProperty("state", "active");
            o.addProperty("height", 240);
            o.addProperty("width", 320);
            out.add(o);
        }
        return ok(out);
    }

    private Reply photoUpdate(Map<String, String> p, Integer user, String field) {
        if (user == null) return fail("Please log in");
        JsonObject ph = p.get("mediaItemId") == null ? null : findPhoto(Integer.parseInt(p.get("mediaItemId")));
        if (ph == null) return fail("No such photo.");
        if (field.equals("rating")) {
            int rating = Integer.parseInt(p.get("rating"));
            if (rating < 0 || rating > 4) return fail("A rating is 0 to 4.");
            ph.addProperty("rating", rating);
        } else {
            ph.addProperty("new_flag", false);
        }
        return ok(ph.get("media_item_id").getAsInt());
    }

    private JsonObject findPhoto(int id) {
        for (List<JsonObject> photos : feeds.values())
            for (JsonObject ph : photos) if (ph.get("media_item_id").getAsInt() == id) return ph;
        return null;
    }

    private Reply pageViews(JsonObject json) {
        if (json == null || !json.has("views")) return fail("No page views were sent.");
        if (!sessions.containsKey(json.get("hash").getAsString())) return fail("Please log in");
        for (JsonElement v : json.getAsJsonArray("views")) pageViews.add(v.getAsJsonObject());
        return ok(json.getAsJsonArray("views").size());
    }

    private Reply autocomplete(Integer user) {
        JsonArray terms = new JsonArray();
        if (user == null) {
            JsonObject r = new JsonObject();
            r.addProperty("status", false);
            r.addProperty("flash", "Please log in");
            r.add("data", terms);
            return new Reply(200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
        }
        for (String t : searchTerms.keySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("term", t);
            terms.add(o);
        }
        return ok(terms);
    }

    private Reply search(Map<String, String> p, Integer user) {
        if (user == null) return fail("Please log in");
        String term = p.getOrDefault("term", "").trim().toLowerCase();
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonArray> e : searchTerms.entrySet()) {
            for (JsonElement item : e.getValue()) {
                if (!term.isEmpty() && (e.getKey().contains(term) || item.getAsJsonObject().get("name").getAsString().toLowerCase().contains(term))) {
                    out.add(withPoster(item.getAsJsonObject()));
                }
            }
        }
        return ok(out);
    }

    private Reply playpackCollections(Integer user) {
        if (user == null) return fail("Please log in");
        JsonArray out = new JsonArray();
        for (JsonElement e : playpacks) {
            JsonObject pp = e.getAsJsonObject(), o = new JsonObject();
            o.addProperty("id", pp.get("id").getAsString());
            o.addProperty("name", pp.get("name").getAsString());
            o.addProperty("image", "playpack_" + pp.get("id").getAsString() + ".png");
            o.addProperty("image_full_path", "images/playpacks/playpack_" + pp.get("id").getAsString() + ".png");
            out.add(o);
        }
        return ok(out);
    }

    private Reply playpack(Map<String, String> p, Integer user) {
        if (user == null) return fail("Please log in");
        for (JsonElement e : playpacks) {
            JsonObject pp = e.getAsJsonObject();
            if (pp.get("id").getAsString().equals(p.get("playpack_id"))) {
                JsonArray out = new JsonArray();
                for (JsonElement item : pp.getAsJsonArray("items")) out.add(withPoster(item.getAsJsonObject()));
                return ok(out);
            }
        }
        return fail("No such playpack.");
    }

    private Reply pin(String path, Map<String, String> p, Integer user) {
        if (user == null && p.get("userId") == null) return fail("Please log in");
        String key = p.get("childId") + "/" + p.get("playpackId") + "/" + p.get("mediaId");
        if (path.equals("/pin_media")) {
            if (!pins.contains(key)) pins.add(key);
        } else if (!pins.remove(key)) {
            return fail("That item is not pinned.");
        }
        return ok(pins.size());
    }

    private Reply promo(Map<String, String> p) {
        return ok("Welcome back! Account " + p.getOrDefault("account", "0") + " has " + accounts.size() + " friends here.");
    }

    private Reply clearTestUsers(Integer user) {
        JsonObject a = user == null ? null : accounts.get(user);
        if (a == null || !a.has("admin") || !a.get("admin").getAsBoolean()) return fail("Only an administrator may do that.");
        int removed = 0;
        for (Integer id : new ArrayList<>(accounts.keySet())) {
            if (accounts.get(id).get("email").getAsString().startsWith("test")) {
                accounts.remove(id);
                sessions.values().removeIf(id::equals);
                removed++;
            }
        }
        return ok(removed);
    }

    private Reply deleteAccount(Map<String, String> p) {
        JsonObject a = findAccount(p.get("email"));
        if (a == null || !a.get("password").getAsString().equals(p.get("password"))) return fail("The email or password is incorrect.");
        int id = a.get("id").getAsInt();
        accounts.remove(id);
        sessions.values().removeIf(Integer.valueOf(id)::equals);
        return ok(id);
    }

    private Reply syncCreateAccount(Map<String, String> p, Integer user) {
        String email = p.get("email");
        if (email == null || email.isEmpty()) return fail("An email address is needed.");
        JsonObject a = findAccount(email);
        if (a == null) a = newAccount(email, UUID.randomUUID().toString().substring(0, 10));
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a.get("id").getAsInt());
        JsonObject d = new JsonObject();
        d.addProperty("hash", token);
        d.addProperty("user_id", a.get("id").getAsInt());
        d.addProperty("password", a.get("password").getAsString());
        d.addProperty("xid", p.getOrDefault("xid", ""));
        d.addProperty("email", email);
        return ok(d);
    }

    private Reply fetchPage(Map<String, String> p) {
        String url = p.get("url");
        String html = url == null ? null : pages.get(url);
        if (html == null) return new Reply(404, "text/html", ("<html><body>No page for " + url + "</body></html>").getBytes(StandardCharsets.UTF_8));
        return new Reply(200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject findAccount(String email) {
        if (email == null) return null;
        for (JsonObject a : accounts.values()) if (a.get("email").getAsString().equalsIgnoreCase(email)) return a;
        return null;
    }

    // ---- media -----------------------------------------------------------------------------
    private Reply media(String path, Map<String, String> p) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/vimeo/video/") || path.startsWith("/wistia/medias/")) {
            // The player page names its stream in a "sd" entry, which is not the last key
            String clip = name;
            String page = "<html><head><script>var config = {\"request\":{\"files\":{\"h264\":{\"sd\":{\"url\":\""
                + base + "/media/stream_" + clip + ".mp4?clip_id=" + clip + "&sig=" + Integer.toHexString(clip.hashCode())
                + "\",\"height\":360,\"width\":640}}}}};</script></head><body></body></html>";
            return new Reply(200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/youtube/feeds/api/videos/")) {
            JsonArray content = new JsonArray();
            int[] formats = {17, 18, 5};
            for (int f : formats) {
                JsonObject c = new JsonObject();
                c.addProperty("url", base + "/media/yt_" + name + "_" + f + ".mp4");
                c.addProperty("yt$format", f);
                content.add(c);
            }
            JsonObject group = new JsonObject();
            group.add("media$content", content);
            JsonObject entry = new JsonObject();
            entry.add("media$group", group);
            JsonObject reply = new JsonObject();
            reply.add("entry", entry);
            return new Reply(200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/pages/")) {
            String page = pages.get(base + path);
            if (page == null) page = pageFor(name, p);
            if (page == null) return new Reply(404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return new Reply(200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        }
        if (name.endsWith(".mp4")) return new Reply(200, "video/mp4", video(name));
        if (name.endsWith(".png")) return new Reply(200, "image/png", image(name, "png", 160, 120));
        if (name.endsWith(".jpg")) return new Reply(200, "image/jpeg", image(name, "jpg", 160, 120));
        return new Reply(404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    private String pageFor(String name, Map<String, String> p) {
        String buttons = "<button onclick='alert(\"confirm\")'>Sign up</button> <button onclick='alert(\"cancel\")'>Not now</button>";
        switch (name) {
            case "nag.html":
                return "<html><body><h1>Make it yours</h1><p>Create a free account to add your children.</p>" + buttons + "</body></html>";
            case "promo.html":
                return "<html><body><h1>Welcome back</h1><p>You have played " + p.getOrDefault("count", "0") + " times.</p>"
                    + "<button onclick='alert(\"Confirm url:'" + base + "/pages/news.html'\")'>News</button> "
                    + "<button onclick='alert(\"cancel\")'>Play</button></body></html>";
            case "terms.html":
                return "<html><body><h1>Terms of use</h1><p>Play nicely.</p></body></html>";
            case "privacy.html":
                return "<html><body><h1>Privacy</h1><p>We keep only what the app needs.</p></body></html>";
            case "news.html":
                return "<html><body><h1>News</h1><p>New games every week.</p></body></html>";
            default:
                return null;
        }
    }

    private synchronized byte[] image(String name, String format, int width, int height) throws IOException {
        String key = name + "." + format + width + "x" + height;
        byte[] b = mediaCache.get(key);
        if (b == null) {
            // A solid picture whose colour follows its name
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f)));
            g.fillRect(0, 0, width, height);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            b = out.toByteArray();
            mediaCache.put(key, b);
        }
        return b;
    }

    private static byte[] video(String name) {
        // An MP4 file type box followed by filler; 2.5 MiB, so a stream passes the 2 MiB start mark
        byte[] b = new byte[5 * 512 * 1024];
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, b, 0, head.length);
        byte[] tag = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(tag, 0, b, head.length, Math.min(tag.length, 64));
        return b;
    }

    private byte[] kidbookZip() throws IOException {
        String folder = kidbook.get("folder").getAsString();
        JsonObject book = new JsonObject();
        book.addProperty("title", kidbook.get("title").getAsString());
        JsonArray pagesOut = new JsonArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (JsonElement pe : kidbook.getAsJsonArray("pages")) {
                JsonObject page = pe.getAsJsonObject(), po = new JsonObject();
                String bg = page.get("background").getAsString();
                po.addProperty("background", bg);
                add(zip, folder + "/backgrounds/" + bg, image(bg, "png", page.get("width").getAsInt(), page.get("height").getAsInt()));
                JsonArray paras = new JsonArray();
                for (JsonElement pa : page.getAsJsonArray("paragraphs")) {
                    JsonObject in = pa.getAsJsonObject(), o = in.deepCopy();
                    JsonObject sentence = new JsonObject();
                    sentence.addProperty("text", in.get("text").getAsString());
                    sentence.addProperty("attachment_id", in.get("attachment_id").getAsInt());
                    o.remove("text");
                    o.remove("attachment_id");
                    o.add("sentence", sentence);
                    paras.add(o);
                    add(zip, folder + "/sounds/" + in.get("attachment_id").getAsInt() + ".wav", tone(in.get("attachment_id").getAsInt()));
                }
                po.add("paragraphs", paras);
                pagesOut.add(po);
            }
            book.add("pages", pagesOut);
            add(zip, folder + "/_book.json", book.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static byte[] tone(int seed) throws IOException {
        int n = 4000;
        byte[] pcm = new byte[n];
        for (int i = 0; i < n; i++) pcm[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * (300 + seed * 10) * i / 8000.0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, false, false), n),
            AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    // ---- helpers ---------------------------------------------------------------------------
    private Reply ok(Object data) {
        JsonObject r = new JsonObject();
        r.addProperty("status", true);
        if (data instanceof JsonElement) r.add("data", (JsonElement) data);
        else if (data instanceof Number) r.addProperty("data", (Number) data);
        else r.addProperty("data", String.valueOf(data));
        return new Reply(200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Reply fail(String flash) {
        JsonObject r = new JsonObject();
        r.addProperty("status", false);
        r.addProperty("flash", flash);
        return new Reply(200, "application/json", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** Values the app URL-encodes once more before it sends the form. */
    private static String decode(String s) {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String readAll(InputStreamReader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = in.read(buf)) > 0) sb.append(buf, 0, n);
        return sb.toString();
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String cookie;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
