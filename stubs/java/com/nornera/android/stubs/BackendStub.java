// STAND-IN for the SDK's backend (config, analytics, visits and critical-error endpoints), a server this project cannot reach: used by tests and runs, never by src/main.
package com.nornera.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the SDK's backend server (config, analytics, visits and critical-error endpoints),
 * used by tests and local runs; it is not part of the SDK. A GET on any path answers the content of
 * the config file it was given, read at each request; every POST body is kept under its path.
 * Given a places file (a JSON array of places), it answers a POST of visits to the visits path
 * with one result per posted visit: its visit id and event type, and those places.
 * After setStatus(code >= 400) it answers that error and keeps nothing.
 * The SDK reaches it when the system property {@code nornera.backend} holds {@link #getUrl()}.
 * Run alone: {@code java com.nornera.android.stubs.BackendStub PORT CONFIG_FILE [PLACES_FILE]}.
 */
public class BackendStub {

    private static final String VISITS_PATH = "/v2/notify";

    private static final Pattern VISIT_ID = Pattern.compile("\"visit_id\":\"([^\"]*)\"");

    private static final Pattern EVENT_TYPE = Pattern.compile("\"event_type\":\"([^\"]*)\"");

    private final HttpServer server;

    private final File config;

    private final Map<String, List<byte[]>> posts = new ConcurrentHashMap<>();

    private volatile File places;

    private volatile int status = 200;

    public BackendStub(int port, File config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(Integer.parseInt(args[0]), new File(args[1]));
        if (args.length > 2) {
            stub.setPlaces(new File(args[2]));
        }
        stub.start();
        System.out.println("Backend stand-in at " + stub.getUrl() + ": run the SDK with -Dnornera.backend="
                + stub.getUrl());
    }

    public BackendStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The scheme, host and port to give the SDK, e.g. http://127.0.0.1:8080.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Makes every later answer this HTTP status.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The places (a JSON array) that answers to posted visits hold, read at each request.
     */
    public BackendStub setPlaces(File places) {
        this.places = places;
        return this;
    }

    /**
     * The bodies posted to this path, oldest first.
     */
    public List<byte[]> getPosts(String path) {
        List<byte[]> bodies = posts.get(path);
        return bodies == null ? new ArrayList<>() : new ArrayList<>(bodies);
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        if (status >= 400) {
            // An error answer: nothing is served or kept.
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String path = exchange.getRequestURI().getPath();
            byte[] posted = read(exchange.getRequestBody());
            posts.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>()).add(posted);
            if (VISITS_PATH.equals(path) && places != null) {
                body = visitResults(new String(posted, "UTF-8"));
            }
        } else {
            body = Files.readAllBytes(config.toPath());
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * {"results": [{"event_id", "event_type", "places"}, ...]}, one per posted visit, in order.
     */
    private byte[] visitResults(String visits) throws IOException {
        String placesJson = new String(Files.readAllBytes(places.toPath()), "UTF-8");
        Matcher ids = VISIT_ID.matcher(visits);
        Matcher types = EVENT_TYPE.matcher(visits);
        StringBuilder results = new StringBuilder();
        while (ids.find() && types.find()) {
            results.append(results.length() > 0 ? "," : "").append("{\"event_id\":\"").append(ids.group(1))
                    .append("\",\"event_type\":\"").append(types.group(1)).append("\",\"places\":").append(placesJson)
                    .append('}');
        }
        return ("{\"results\":[" + results + "]}").getBytes("UTF-8");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
