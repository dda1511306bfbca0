/*
 * Stand-in for the ad network's servers (every *.example host the SDK names). Not the real service:
 * a small HTTP server on 127.0.0.1 that the JVM's http.proxyHost/http.proxyPort point at, so each
 * request arrives with its full URL. It keeps those URLs, answers the report endpoint and serves
 * files (APKs, images, pages, templates) from a folder, looked up by the URL's path; with the query
 * "chunked" a file goes without its length, in chunks.
 * Guess-app votes: /guessapp/vote counts the votes per app (a member votes once per app, else 1011)
 * and answers the counts and whether the vote sides with the majority; a coin URL pays once (code 1,
 * then 2).
 * JingYu site API: /external/site/order-fans answers {"code":200}.
 */
package com.elvenor.advlib.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdNetworkStub {
    private final HttpServer server;
    private final File folder;
    private final List<String> received = new ArrayList<>();
    private final Map<String, int[]> votes = new HashMap<>();
    private final Set<String> voters = new HashSet<>();
    private final Set<String> paidCoins = new HashSet<>();

    public AdNetworkStub(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Full URLs of the requests received so far. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        synchronized (this) {
            received.add(uri.toString());
        }
        String path = uri.getPath();
        if (path.equals("/trace")) {
            send(exchange, 200, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/external/site/order-fans")) {
            send(exchange, 200, "{\"code\":200}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/guessapp/vote")) {
            send(exchange, 200, vote(query(uri)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/guessapp/coin")) {
            boolean first;
            synchronized (this) {
                first = paidCoins.add(uri.getRawQuery());
            }
            send(exchange, 200, ("{\"code\":" + (first ? 1 : 2) + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path);
        if (!file.isFile()) {
            send(exchange, 404, "{\"code\":404}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            byte[] rest = new byte[data.length - from];
            System.arraycopy(data, from, rest, 0, rest.length);
            send(exchange, 206, rest);
        } else if ("chunked".equals(uri.getQuery())) {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } else {
            send(exchange, 200, data);
        }
    }

    private synchronized String vote(Map<String, String> q) {
        String app = q.get("package");
        String member = q.get("memberid");
        if (!voters.add(member + "/" + app)) {
            return "{\"code\":1011,\"message\":\"voted\"}";
        }
        boolean like = "like".equals(q.get("vote"));
        int[] count = votes.computeIfAbsent(app, k -> new int[2]);
        count[like ? 0 : 1]++;
        boolean right = like ? count[0] >= count[1] : count[1] >= count[0];
        String coinUrl = "http://api.adnet.example/guessapp/coin?package=" + app + "&memberid=" + member;
        return "{\"code\":0,\"data\":{\"is_right\":" + right + ",\"up\":" + count[0] + ",\"down\":" + count[1]
                + ",\"right_coins\":20,\"wrong_coins\":5,\"right_coin_url\":\"" + coinUrl + "&right=1\",\"wrong_coin_url\":\""
                + coinUrl + "&right=0\"}}";
    }

    private static Map<String, String> query(URI uri) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(pair.substring(0, Math.max(eq, 0)), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
