// Stands in for the GiftRunners API at https://app.giftrunners.eu/api that gr/GRApi calls (paths and
// JSON keys of gr/Constants): /auth/token (JSON email/password -> api_token, user_id), the user's
// active challenge, its transaction period and transactions, and add_steps/edit_steps (form fields
// data[i][date], data[i][steps]); steps are kept per user and date. Also serves the challenge image.
// Errors are answered as {"error":{"message":...}} with status 200, the only way GRApi's
// checkForError hands a message on (its Volley error listener only reads VolleyError.getMessage(),
// which is null for an HTTP error status).
package com.valmetix.life.host;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class GiftRunnersServer {
    public static final String IMAGE_URL = "https://app.giftrunners.eu/img/challenge.png";
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern INDEX = Pattern.compile("data\\[(\\d+)\\]\\[date\\]");

    private final Map<String, String> users = new LinkedHashMap<>();      // email -> password
    private final Map<String, String> tokens = new HashMap<>();           // api_token -> email
    private final Map<String, TreeMap<String, Integer>> steps = new HashMap<>(); // email -> date -> steps
    private String challengeId, name, description, startDate, endDate;
    private int goal;
    private boolean failNextBatch;
    private byte[] png;

    /** Adds or replaces a GiftRunners account (the password as typed in the app). */
    public synchronized void addUser(String email, String password) {
        users.put(email, password);
    }

    /** Makes this the user's active challenge; dates as yyyy-MM-dd, both inclusive. */
    public synchronized void setChallenge(String id, String name, String description, int goal,
                                          String startDate, String endDate) {
        this.challengeId = id;
        this.name = name;
        this.description = description;
        this.goal = goal;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /** No active challenge from now on. */
    public synchronized void clearChallenge() {
        challengeId = null;
    }

    /** The next add_steps/edit_steps request is answered with an error and stores nothing. */
    public synchronized void failNextBatch() {
        failNextBatch = true;
    }

    /** The steps received for a user, by date (yyyy-MM-dd). */
    public synchronized Map<String, Integer> steps(String email) {
        return new TreeMap<>(steps.getOrDefault(email, new TreeMap<>()));
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/img/")) {
            HostServers.reply(ex, 200, "image/png", image());
            return;
        }
        String body = HostServers.body(ex);
        String token = HostServers.form(ex.getRequestURI().getRawQuery()).get("api_token");
        HostServers.json(ex, answer(path, token, body));
    }

    private synchronized String answer(String path, String token, String body) throws IOException {
        if (path.equals("/api/auth/token")) {
            String email = jsonString(body, "email"), password = jsonString(body, "password");
            if (email == null || password == null || !password.equals(users.get(email))) {
                return error("Invalid email or password");
            }
            String t = UUID.randomUUID().toString().replace("-", "");
            tokens.put(t, email);
            int id = 1 + users.keySet().stream().toList().indexOf(email);
            return "{\"api_token\":" + HostServers.q(t) + ",\"user_id\":" + id + "}";
        }
        String user = tokens.get(token);
        if (user == null) {
            return error("Unauthenticated.");
        }
        TreeMap<String, Integer> mine = steps.computeIfAbsent(user, k -> new TreeMap<>());
        if (path.equals("/api/smartfit/user/activities/add_steps")) {
            return saveSteps(mine, HostServers.form(body), false);
        }
        if (path.equals("/api/smartfit/user/activities/edit_steps")) {
            return saveSteps(mine, HostServers.form(body), true);
        }
        if (path.equals("/api/user/challenges/active")) {
            if (challengeId == null) return error("No active challenge");
            return "{\"id\":" + HostServers.q(challengeId) + ",\"name\":" + HostServers.q(name)
                    + ",\"description\":" + HostServers.q(description) + ",\"image\":" + HostServers.q(IMAGE_URL)
                    + ",\"goal\":" + goal + "," + period() + "}";
        }
        String prefix = "/api/user/challenges/";
        if (path.startsWith(prefix + "transaction_period/") || path.startsWith(prefix + "transactions/")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            if (challengeId == null || !challengeId.equals(id)) return error("Challenge not found");
            if (path.startsWith(prefix + "transaction_period/")) return "{" + period() + "}";
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, Integer> e : mine.subMap(startDate, true, endDate, true).entrySet()) {
                b.append(b.length() == 0 ? "" : ",").append("{\"date\":").append(HostServers.q(e.getKey()))
                        .append(",\"steps\":").append(e.getValue()).append("}");
            }
            return "{\"transactions\":[" + b + "]}";
        }
        return error("Not found");
    }

    private String period() {
        return "\"start_date\":" + HostServers.q(startDate) + ",\"end_date\":" + HostServers.q(endDate);
    }

    // A batch of data[i][date] / data[i][steps]: add takes only dates not yet received, edit replaces.
    private String saveSteps(TreeMap<String, Integer> mine, Map<String, String> f, boolean edit) {
        if (failNextBatch) {
            failNextBatch = false;
            return error("Steps could not be saved, try again later");
        }
        Map<String, Integer> batch = new LinkedHashMap<>();
        // like a PHP form array, data[i] takes any indices (GRService numbers a later batch on from the first)
        java.util.TreeSet<Integer> indices = new java.util.TreeSet<>();
        for (String key : f.keySet()) {
            Matcher m = INDEX.matcher(key);
            if (m.matches()) indices.add(Integer.parseInt(m.group(1)));
        }
        for (int i : indices) {
            String date = f.get("data[" + i + "][date]"), count = f.get("data[" + i + "][steps]");
            if (!DATE.matcher(date).matches() || count == null || !count.matches("\\d+")) {
                return error("Invalid data at index " + i);
            }
            if (!edit && mine.containsKey(date)) {
                return error("Steps for " + date + " were already added");
            }
            batch.put(date, Integer.parseInt(count));
        }
        if (batch.isEmpty()) {
            return error("No data");
        }
        mine.putAll(batch);
        int sum = batch.values().stream().mapToInt(Integer::intValue).sum();
        return "{\"steps\":" + sum + ",\"message\":" + HostServers.q(batch.size() + (edit ? " days updated" : " days added")) + "}";
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":" + HostServers.q(message) + "}}";
    }

    // The string value of a key in a flat JSON object, null when absent.
    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String s = m.group(1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                b.append(c);
                continue;
            }
            c = s.charAt(++i);
            if (c == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
        }
        return b.toString();
    }

    private synchronized byte[] image() throws IOException {
        if (png == null) {
            BufferedImage img = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 320; x++) {
                for (int y = 0; y < 160; y++) {
                    img.setRGB(x, y, (0xE0 - x * 0xC0 / 320) << 16 | (0x40 + y * 0x60 / 160) << 8 | 0x20 + x * 0xC0 / 320);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
        }
        return png;
    }
}
