/*
 * Stand-in for the remote posting API server, for runs and tests on this machine: a small working
 * server that keeps posts in memory and answers the calls of WriteApi that RemoteStore makes
 * (publish, update, get, unpublish, delete). It is not the real service.
 *
 * Start: java stubs/PostApiStub.java PORT   (PORT 0 picks a free port)
 * It listens on 127.0.0.1 and prints "listening on http://127.0.0.1:<port>" once ready; point the
 * app at it with -Dapi.endpoint=http://127.0.0.1:<port>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PostApiStub {
    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    static class StoredPost {
        final String token;
        volatile String content;
        volatile boolean published = true;

        StoredPost(String token, String content) {
            this.token = token;
            this.content = content;
        }
    }

    private final Map<String, StoredPost> posts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        PostApiStub stub = new PostApiStub();
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(),
                                                   StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            String[] segments = path.replaceAll("^/+|/+$", "").split("/");
            String method = exchange.getRequestMethod();

            if (method.equals("POST") && path.equals("/") && !params.containsKey("id")) {
                publish(exchange, params);
            } else if (method.equals("POST") && path.equals("/")) {
                StoredPost post = authorize(exchange, params.get("id"), params.get("t"));
                if (post != null) {
                    post.content = params.getOrDefault("w", "");
                    respond(exchange, 200, "");
                }
            } else if (method.equals("GET") && segments.length == 1 && !segments[0].isEmpty()) {
                StoredPost post = posts.get(segments[0]);
                if (post == null || !post.published) {
                    respond(exchange, 404, "Not found");
                } else {
                    respond(exchange, 200, post.content);
                }
            } else if (method.equals("POST") && segments.length == 2 && segments[1].equals("unpublish")) {
                StoredPost post = authorize(exchange, segments[0], params.get("t"));
                if (post != null) {
                    post.published = false;
                    respond(exchange, 200, "");
                }
            } else if (method.equals("DELETE") && path.equals("/")) {
                if (authorize(exchange, params.get("id"), params.get("t")) != null) {
                    posts.remove(params.get("id"));
                    respond(exchange, 200, "");
                }
            } else {
                respond(exchange, 404, "Not found");
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, "Bad request");
        }
    }

    /**
     * Answers two lines: the new post's location, which ends in its id, then its modify token.
     */
    private void publish(HttpExchange exchange, Map<String, String> params) throws IOException {
        String content = params.get("w");
        if (content == null || content.isEmpty()) {
            respond(exchange, 400, "Missing w");
            return;
        }
        String id;
        do {
            id = randomString(10);
        } while (posts.containsKey(id));
        String token = randomString(32);
        posts.put(id, new StoredPost(token, content));
        String host = exchange.getRequestHeaders().getFirst("Host");
        respond(exchange, 201, "http://" + host + "/" + id + "\n" + token);
    }

    /**
     * The post the id names when the token is its modify token; otherwise answers 404 for an
     * unknown id, 401 for a wrong token, and returns null.
     */
    private StoredPost authorize(HttpExchange exchange, String id, String token) throws IOException {
        StoredPost post = id == null ? null : posts.get(id);
        if (post == null) {
            respond(exchange, 404, "Not found");
            return null;
        }
        if (!post.token.equals(token)) {
            respond(exchange, 401, "Wrong token");
            return null;
        }
        return post;
    }

    private String randomString(int length) {
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            out.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return out.toString();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                       URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
