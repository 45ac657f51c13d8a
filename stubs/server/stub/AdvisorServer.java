/*
 * Stand-in for the app's API server, which can't be had here. It serves the calls of IAdvisor
 * from the users and questions of stubs/server/data.json and keeps sessions and answers in memory.
 * Start it with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=stub.AdvisorServer -Dexec.args=8080
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AdvisorServer {
    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final JsonArray users;
    private final JsonArray questions;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Set<Integer>> answered = new ConcurrentHashMap<>();
    /** The body of every POST, in the order they came. */
    public final List<JsonObject> bodies = Collections.synchronizedList(new ArrayList<>());

    public AdvisorServer(int port, String dataFile) throws IOException {
        JsonObject data = GSON.fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), JsonObject.class);
        users = data.getAsJsonArray("users");
        questions = data.getAsJsonArray("questions");
        for (JsonElement user : users) {
            Set<Integer> done = Collections.synchronizedSet(new HashSet<>());
            if (user.getAsJsonObject().has("answered")) {
                for (JsonElement id : user.getAsJsonObject().getAsJsonArray("answered")) {
                    done.add(id.getAsInt());
                }
            }
            answered.put(user.getAsJsonObject().get("uid").getAsString(), done);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/uu/session", this::session);
        server.createContext("/api/uar/questions", this::questions);
        server.createContext("/api/uar", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void session(HttpExchange exchange) throws IOException {
        JsonObject body = read(exchange);
        for (JsonElement user : users) {
            JsonObject known = user.getAsJsonObject();
            if (known.get("uid").equals(body.get("uid")) && known.get("group_id").equals(body.get("group_id"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, known.get("uid").getAsString());
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
                JsonObject answer = new JsonObject();
                answer.addProperty("access_token", token);
                send(exchange, 200, answer);
                return;
            }
        }
        send(exchange, 401, error("unknown uid"));
    }

    private void questions(HttpExchange exchange) throws IOException {
        String uid = user(exchange);
        if (uid == null) {
            send(exchange, 401, error("not logged in"));
            return;
        }
        JsonArray open = new JsonArray();
        for (JsonElement question : questions) {
            if (!answered.get(uid).contains(id(question))) {
                open.add(question);
            }
        }
        send(exchange, 200, open);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String uid = user(exchange);
        JsonObject body = read(exchange);
        if (uid == null) {
            send(exchange, 401, error("not logged in"));
            return;
        }
        for (JsonElement question : questions) {
            if (body.get("publication_id").getAsInt() == id(question)) {
                answered.get(uid).add(id(question));
                System.out.println("answer from " + uid + ": " + body);
                JsonObject answer = new JsonObject();
                answer.addProperty("status", "recorded");
                send(exchange, 200, answer);
                return;
            }
        }
        send(exchange, 404, error("unknown publication_id"));
    }

    private String user(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization == null ? null : sessions.get(authorization.replace("Bearer ", ""));
    }

    private static int id(JsonElement question) {
        return question.getAsJsonObject().get("question_publication_id").getAsInt();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private JsonObject read(HttpExchange exchange) {
        JsonObject body = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        bodies.add(body);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AdvisorServer server = new AdvisorServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/server/data.json");
        System.out.println("Stand-in API server on http://127.0.0.1:" + server.port() + "/");
    }
}
