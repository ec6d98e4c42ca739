/*
 * Stand-in for the festival API and photo-upload servers, which can't be had here. It serves the
 * endpoints the containers request from the data files in stubs/data (filtered by ID or galleryID,
 * paged by page, newest first), the images they name, and takes the multipart photo upload, adding
 * the photo to the live feed. It listens on 80 (http) and 443 (https, with the keystore the build
 * makes); the hosts file stubs/hosts points the app's host names at this machine.
 */
package org.bridarix.stub;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FestivalServer {

    /** Items a page of live.json and twitt.json holds. */
    public static final int PAGE_SIZE = 12;

    private static FestivalServer running;

    private final Path data;
    private final Map<String, JSONArray> files = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    /** Data files whose requests fail with 500, as a server that is down. */
    public final java.util.Set<String> failing = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    /** Every request path with its query, in order. */
    public final List<String> requests = new ArrayList<>();

    private FestivalServer(Path data) {
        this.data = data;
    }

    /** Starts the server once per JVM (or gives the running one) with the data it starts from. */
    public static synchronized FestivalServer start() throws Exception {
        if (running == null) {
            FestivalServer server = new FestivalServer(Paths.get(System.getProperty("stub.data", "stubs/data")));
            server.listen();
            running = server;
        }
        running.reset();
        return running;
    }

    /** Reloads the data files, forgetting uploads and requests. */
    public synchronized void reset() throws IOException {
        files.clear();
        failing.clear();
        uploads.clear();
        requests.clear();
    }

    /** The array a data file holds, as the server serves it now; changes to it are served. */
    public synchronized JSONArray file(String name) throws IOException {
        JSONArray array = files.get(name);
        if (array == null) {
            try {
                array = new JSONArray(new String(Files.readAllBytes(data.resolve(name + ".json")), StandardCharsets.UTF_8));
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
            files.put(name, array);
        }
        return array;
    }

    private void listen() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.jks"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "festival-stub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            servers.add(server);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            requests.add(path + (query == null ? "" : "?" + query));
        }
        try {
            if (path.endsWith(".json") && failing.contains(path.substring(1, path.length() - 5))) {
                throw new IOException(path + " is down");
            }
            Path image = path.length() > 1 ? data.resolve("img").resolve(Paths.get(path).getFileName()) : null;
            if (image != null && Files.isRegularFile(image)) {
                send(exchange, 200, path.endsWith(".jpg") ? "image/jpeg" : "image/png", Files.readAllBytes(image));
            } else if (path.startsWith("/upload/")) {
                byte[] photo;
                synchronized (this) {
                    photo = uploads.get(Paths.get(path).getFileName().toString());
                }
                if (photo == null) send(exchange, 404, "text/plain", new byte[0]);
                else send(exchange, 200, "image/jpeg", photo);
            } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/live.json")) {
                send(exchange, 200, "application/json", upload(exchange).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".json")) {
                String name = path.substring(1, path.length() - 5);
                JSONArray answer = answer(name, params(query));
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONArray answer(String name, Map<String, String> params) throws Exception {
        JSONArray all = file(name);
        JSONArray out = new JSONArray();
        if (params.containsKey("ID") || params.containsKey("galleryID")) {
            String key = params.containsKey("ID") ? "ID" : "galleryID";
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optString(key).equals(params.get(key))) out.put(all.getJSONObject(i));
            }
            return out;
        }
        if (name.equals("live") || name.equals("twitt")) {
            List<JSONObject> sorted = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) sorted.add(all.getJSONObject(i));
            sorted.sort((a, b) -> Long.compare(b.optLong("ID"), a.optLong("ID")));
            int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(sorted.size(), page * PAGE_SIZE); i++) out.put(sorted.get(i));
            return out;
        }
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = new JSONObject(all.getJSONObject(i).toString());
            // lists leave the content out; the app fetches it by ID when it shows the item
            if (name.equals("event") || name.equals("news")) item.remove("content");
            out.put(item);
        }
        return out;
    }

    /** Takes a multipart post of os, device_identifier, content and imgfest into the live feed. */
    private synchronized JSONObject upload(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = new HashMap<>();
        if (type != null && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                int nameAt = part.indexOf("name=\"");
                if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) continue;
                String partName = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String value = part.substring(headerEnd + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                parts.put(partName, value.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        byte[] photo = parts.get("imgfest");
        if (photo == null || photo.length == 0) {
            return new JSONObject().put("status", "0");
        }
        JSONArray live = file("live");
        int id = 0;
        for (int i = 0; i < live.length(); i++) id = Math.max(id, live.getJSONObject(i).getInt("ID"));
        id++;
        uploads.put(id + ".jpg", photo);
        String url = "http://www.festival.example/upload/" + id + ".jpg";
        live.put(new JSONObject()
                .put("ID", id)
                .put("title", "Foto " + id)
                .put("content", text(parts.get("content")))
                .put("device_identifier", text(parts.get("device_identifier")))
                .put("big", url)
                .put("thumb", url));
        return new JSONObject().put("status", "1");
    }

    /** Adds an item, given as JSON text, to what a data file serves from now on. */
    public synchronized void add(String name, String item) throws Exception {
        file(name).put(new JSONObject(item));
    }

    /** The photo uploaded under a live ID, or null. */
    public synchronized byte[] uploadedPhoto(int id) {
        return uploads.get(id + ".jpg");
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
