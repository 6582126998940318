// Stand-in for the vendor's API server behind https://api.vendor.example (account) and
// https://api2.ralteto.de (aquariums, measurements, announcements): in-memory, on the JDK's HTTP
// server, on a free loopback port. The app is pointed at it with -Dproscan.api.base.
package de.ralteto.proscan.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accounts with HTTP Basic auth, the newsletter flag, aquariums and measurements per account,
 * and announcements per language. Every answer is JSON with its payload under "data"; a request
 * it cannot serve gets 404, a wrong login 401.
 */
public class ApiServer {

    /** An account with its state on the server. */
    public static class Account {
        public String password;
        public boolean newsletter;
        final Map<Integer, JsonObject> aquariums = new LinkedHashMap<>();
        final Map<Integer, Map<Integer, JsonObject>> measurements = new HashMap<>();

        Account(String password, boolean newsletter) {
            this.password = password;
            this.newsletter = newsletter;
        }
    }

    private static final Pattern AQUARIUM = Pattern.compile("/proscan/aquarium/(\\d+)");
    private static final Pattern MEASUREMENTS = Pattern.compile("/proscan/aquarium/(\\d+)/measurements?");
    private static final Pattern MEASUREMENT = Pattern.compile("/proscan/aquarium/(\\d+)/measurement/(\\d+)");
    private static final Pattern ANNOUNCEMENT = Pattern.compile("/proscan/announcement/(\\w+)/(\\d+)");

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, Map<String, String[]>> announcements = new LinkedHashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);
    /** Every request as "METHOD path", in the order they came. */
    public final List<String> requests = new ArrayList<>();

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                respond(exchange, 500, null);
            }
        });
        server.start();
    }

    /** http://127.0.0.1:PORT, the value for -Dproscan.api.base. */
    public String base() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account addAccount(String user, String password, boolean newsletter) {
        Account account = new Account(password, newsletter);
        accounts.put(user, account);
        return account;
    }

    public synchronized Account account(String user) {
        return accounts.get(user);
    }

    /** An announcement with its message per language code, and an optional link. */
    public synchronized void addAnnouncement(int id, Map<String, String> messages, String linkText, String linkUrl) {
        Map<String, String[]> texts = new HashMap<>();
        messages.forEach((lang, message) -> texts.put(lang, new String[]{message, linkText, linkUrl}));
        announcements.put(id, texts);
    }

    /** Answers requests of this method to paths starting with pathPrefix with the status given. */
    public synchronized void failWith(String method, String pathPrefix, int status) {
        failures.put(method + " " + pathPrefix, status);
    }

    public synchronized void clearFailures() {
        failures.clear();
    }

    /** An aquarium stored on the server for the account, as a POST would create it. */
    public synchronized int addAquarium(String user, String name, String type) {
        JsonObject aquarium = new JsonObject();
        aquarium.addProperty("comment", name);
        aquarium.addProperty("type", type);
        return store(accounts.get(user), aquarium, nextId.getAndIncrement());
    }

    /** A measurement stored on the server for the aquarium, from the body a POST would carry. */
    public synchronized int addMeasurement(String user, int aquariumId, String body) {
        return storeMeasurement(accounts.get(user), aquariumId, body).get("id").getAsInt();
    }

    /** The stored aquarium with the given id, or null. */
    public synchronized JsonObject aquarium(String user, int id) {
        return accounts.get(user).aquariums.get(id);
    }

    /** The measurements stored for the aquarium. */
    public synchronized List<JsonObject> measurements(String user, int aquariumId) {
        return new ArrayList<>(accounts.get(user).measurements.getOrDefault(aquariumId, Map.of()).values());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + path);
        for (Map.Entry<String, Integer> failure : failures.entrySet()) {
            if ((method + " " + path).startsWith(failure.getKey())) {
                respond(exchange, failure.getValue(), null);
                return;
            }
        }

        Matcher m;
        if (method.equals("GET") && path.equals("/proscan/announcements/android")) {
            List<Map<String, Integer>> list = new ArrayList<>();
            announcements.keySet().forEach(id -> list.add(Map.of("id", id)));
            respond(exchange, 200, gson.toJsonTree(list));
            return;
        }
        if (method.equals("GET") && (m = ANNOUNCEMENT.matcher(path)).matches()) {
            Map<String, String[]> texts = announcements.get(Integer.parseInt(m.group(2)));
            String[] text = texts == null ? null : texts.getOrDefault(m.group(1), texts.get("en"));
            if (text == null) {
                respond(exchange, 404, null);
                return;
            }
            JsonObject announcement = new JsonObject();
            announcement.addProperty("id", Integer.parseInt(m.group(2)));
            announcement.addProperty("message", text[0]);
            announcement.addProperty("link_text", text[1]);
            announcement.addProperty("link_url", text[2]);
            respond(exchange, 200, announcement);
            return;
        }

        Account account = authenticate(exchange);
        if (account == null) {
            respond(exchange, 401, null);
            return;
        }
        if (method.equals("GET") && path.equals("/user")) {
            JsonObject user = new JsonObject();
            user.addProperty("newsletter_active", account.newsletter ? 1 : 0);
            user.addProperty("privacy_agreement", 1);
            respond(exchange, 200, user);
        } else if (method.equals("POST") && path.equals("/user/newsletter")) {
            if (account.newsletter) {
                respond(exchange, 422, null);
            } else {
                account.newsletter = true;
                respond(exchange, 200, new JsonObject());
            }
        } else if (method.equals("GET") && path.equals("/proscan/aquariums")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject aquarium : account.aquariums.values()) {
                JsonObject entry = new JsonObject();
                entry.add("id", aquarium.get("id"));
                entry.add("update_date", aquarium.get("update_date"));
                list.add(entry);
            }
            respond(exchange, 200, gson.toJsonTree(list));
        } else if (method.equals("POST") && path.equals("/proscan/aquarium")) {
            JsonObject aquarium = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
            store(account, aquarium, nextId.getAndIncrement());
            respond(exchange, 200, aquarium);
        } else if ((m = AQUARIUM.matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            if (!account.aquariums.containsKey(id)) {
                respond(exchange, 404, null);
            } else if (method.equals("PUT")) {
                JsonObject aquarium = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
                respond(exchange, 200, account.aquariums.get(store(account, aquarium, id)));
            } else {
                respond(exchange, 200, account.aquariums.get(id));
            }
        } else if ((m = MEASUREMENTS.matcher(path)).matches() && account.aquariums.containsKey(Integer.parseInt(m.group(1)))) {
            if (method.equals("POST")) {
                respond(exchange, 200, storeMeasurement(account, Integer.parseInt(m.group(1)), body));
            } else {
                List<Map<String, Integer>> list = new ArrayList<>();
                account.measurements.getOrDefault(Integer.parseInt(m.group(1)), Map.of()).keySet().forEach(id -> list.add(Map.of("id", id)));
                respond(exchange, 200, gson.toJsonTree(list));
            }
        } else if (method.equals("GET") && (m = MEASUREMENT.matcher(path)).matches()) {
            JsonObject measurement = account.measurements.getOrDefault(Integer.parseInt(m.group(1)), Map.of())
                    .get(Integer.parseInt(m.group(2)));
            respond(exchange, measurement == null ? 404 : 200, measurement);
        } else {
            respond(exchange, 404, null);
        }
    }

    private JsonObject storeMeasurement(Account account, int aquariumId, String body) {
        JsonObject measurement = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
        int id = nextId.getAndIncrement();
        measurement.addProperty("id", id);
        account.measurements.computeIfAbsent(aquariumId, k -> new LinkedHashMap<>()).put(id, measurement);
        return measurement;
    }

    private int store(Account account, JsonObject aquarium, int id) {
        aquarium.addProperty("id", id);
        aquarium.addProperty("update_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        account.aquariums.put(id, aquarium);
        return id;
    }

    private Account authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Account account = accounts.get(credentials[0]);
        return account != null && credentials.length == 2 && account.password.equals(credentials[1]) ? account : null;
    }

    private void respond(HttpExchange exchange, int status, JsonElement data) throws IOException {
        JsonObject answer = new JsonObject();
        if (data != null) answer.add("data", data);
        if (status != 200) answer.addProperty("error", status);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
