/*
 * Stand-in for the company server, which can't be had here: login and logout (c = "1" / "2" in the
 * data parameter) against the users file stubs/users.txt, and the record upload. Built on the
 * JDK's com.sun.net.httpserver; the app reaches it through the system property "focus.server".
 * On its own: java -cp <test classpath> stubs.CompanyServer 8080
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CompanyServer {

    /** Length of one logger record, as the app's Constants.Record_count. */
    static final int RECORD_LENGTH = 492;

    private final HttpServer server;
    private final Map<String, String[]> users = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> records = Collections.synchronizedList(new ArrayList<>());

    public CompanyServer(int port, Path usersFile) throws IOException {
        for (String line : Files.readAllLines(usersFile)) {
            String[] user = line.split(",", 3);
            if (!line.startsWith("#") && user.length == 3) {
                users.put(user[0], user);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cg_itc_be/getinfo.php", exchange -> answer(exchange, login(query(exchange).get("data"))));
        server.createContext("/cg_itc_sms/rsms_demo.php", exchange -> answer(exchange, upload(query(exchange).get("content"))));
        server.start();
    }

    /** On that port (0: any free one), with the users of stubs/users.txt. */
    public static CompanyServer start(int port) throws IOException {
        return new CompanyServer(port, Paths.get("stubs", "users.txt"));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> records() {
        return records;
    }

    public void stop() {
        server.stop(0);
    }

    private String login(String data) {
        JsonObject request = JsonParser.parseString(data).getAsJsonObject();
        String command = request.get("c").getAsString();
        if (command.equals("1")) {
            JsonObject p = request.getAsJsonObject("p");
            String[] user = users.get(p.get("username").getAsString());
            if (user == null || !user[1].equals(p.get("password").getAsString())) {
                return "{\"s\":1,\"r\":2,\"p\":{\"message\":\"Invalid username or password\"}}";
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JsonObject reply = JsonParser.parseString("{\"s\":0,\"r\":1,\"p\":{}}").getAsJsonObject();
            reply.getAsJsonObject("p").addProperty("first_name", user[2]);
            reply.getAsJsonObject("p").addProperty("token", token);
            return reply.toString();
        }
        if (command.equals("2")) {
            return tokens.remove(request.get("token").getAsString()) ? "{\"s\":0,\"r\":1}" : "{\"s\":1,\"r\":99}";
        }
        return "{\"s\":1,\"r\":0}";
    }

    private String upload(String content) {
        if (content == null) {
            return "BT_UL_FAIL";
        }
        records.add(content);
        return content.length() == RECORD_LENGTH ? "BT_UL_SUCCESS" : "BT_UL_FAIL";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CompanyServer server = start(Integer.parseInt(args[0]));
        System.out.println("company server stand-in on " + server.url());
    }
}
