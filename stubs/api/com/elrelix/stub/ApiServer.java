// Stand-in for the app's web API: a small HTTP server on 127.0.0.1, its data kept in memory and seeded from stubs/api/seed.json.
package com.elrelix.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Start it with {@link #start(int)} (0 picks a free port) or from the command line:
 * {@code ApiServer <port> [seed.json]}. Paths are served with or without a leading "/api".
 * Votes counted in an anecdote's or comment's vote_up_count / vote_down_count leave out the
 * caller's own vote, which the app adds itself (its "myVote").
 */
public class ApiServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    private static final String[] LIST_KINDS = {"favorites", "followed", "answered", "unread"};

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Future<?> acceptor;
    private final long bootTime = now();

    // store
    private JsonNode config;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> facebookTokens = new HashMap<>();
    private final Map<Integer, Tag> tags = new LinkedHashMap<>();
    private final Map<Integer, Tag> categories = new LinkedHashMap<>();
    private final Map<Integer, Anecdote> anecdotes = new LinkedHashMap<>();
    private final Map<Integer, News> news = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final Map<Integer, Preselected> preselected = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Vote>> anecdoteVotes = new HashMap<>();
    private final Map<Integer, Map<Integer, Vote>> commentVotes = new HashMap<>();
    private final Map<Integer, Map<Integer, Integer>> preselectedVotes = new HashMap<>();
    private final Map<Integer, Map<Integer, Long>> favorites = new HashMap<>();
    private final Map<Integer, Map<Integer, Long>> followed = new HashMap<>();
    private final Map<Integer, Set<Integer>> readAnecdotes = new HashMap<>();
    private final Map<Integer, Set<Integer>> readNews = new HashMap<>();
    private final List<JsonNode> contactSubjects = new ArrayList<>();
    private final List<Map<String, Object>> contactMessages = new ArrayList<>();
    private final List<Map<String, Object>> submissions = new ArrayList<>();
    private final List<Map<String, Object>> pushTokens = new ArrayList<>();
    private final Map<String, Set<String>> topics = new HashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final Map<String, Long> randomSeeds = new HashMap<>();
    private final Map<Integer, List<Anecdote>> unreadLists = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextUserId, nextAnecdoteId, nextCommentId;

    private ApiServer(int port, File seed) throws IOException {
        load(JSON.readTree(seed));
        socket = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        acceptor = pool.submit(this::acceptLoop);
    }

    /** Starts on 127.0.0.1 with the seed file stubs/api/seed.json (or the system property stubs.api.seed). */
    public static ApiServer start(int port) throws IOException {
        return start(port, findSeed());
    }

    public static ApiServer start(int port, File seed) throws IOException {
        return new ApiServer(port, seed);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ApiServer server = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println("API stand-in listening on " + server.getUrl());
        Thread.currentThread().join();
    }

    private static File findSeed() {
        String prop = System.getProperty("stubs.api.seed");
        if (prop != null) {
            return new File(prop);
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/api/seed.json");
            if (f.isFile()) {
                return f;
            }
        }
        throw new IllegalStateException("stubs/api/seed.json not found from " + System.getProperty("user.dir"));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Base URL to give the app, e.g. http://127.0.0.1:8080/api/ (the "/api" part is optional). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/";
    }

    public void stop() {
        try {
            socket.close();
            // the port is free only once the accepting thread has left accept()
            acceptor.get(5, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------ inspection for tests

    /** Contact messages received: body, author_email, extra_data (a Map), user_id, device. */
    public synchronized List<Map<String, Object>> getContactMessages() {
        return new ArrayList<>(contactMessages);
    }

    /** Push tokens currently registered: token, push_provider, device, user_id. */
    public synchronized List<Map<String, Object>> getPushTokens() {
        return new ArrayList<>(pushTokens);
    }

    /** Topics a device (its Device-Identifier header) is subscribed to. */
    public synchronized Set<String> getTopics(String device) {
        return new HashSet<>(topics.getOrDefault(device, Collections.emptySet()));
    }

    /** Submitted anecdotes: id, summary, details, author_email, sources, user_id. */
    public synchronized List<Map<String, Object>> getSubmittedAnecdotes() {
        return new ArrayList<>(submissions);
    }

    /** Usernames or e-mails a new password was asked for. */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
    }

    // ------------------------------------------------------------------ model

    private static class User {
        int id;
        String username, email, password, location, occupation;
        List<String> roles = new ArrayList<>();
        long registeredOn;
        byte[] avatar;
    }

    private static class Tag {
        int id, type;
        String slug, name, kind;
        Integer parent;
    }

    private static class Anecdote {
        int id, up, down, topFlag;
        Integer userId;
        String title, summary, details, authorName, authenticity = "unverified", status = "published", uuid;
        long createdOn, publishedOn, updatedOn;
        boolean premium, commentable = true;
        JsonNode date;
        List<Integer> tags = new ArrayList<>();
        List<JsonNode> sources = new ArrayList<>();
        List<double[]> geo = new ArrayList<>();
    }

    private static class News {
        int id;
        String title, summary, details, uuid;
        boolean highlighted, commentable = true;
        long publishedOn;
        List<Integer> categories = new ArrayList<>();
    }

    private static class Comment {
        int id, target, userId, up, down;
        boolean onNews;
        Integer parent;
        String body, uuid, platform = "android";
        long postedOn, updatedOn;
    }

    private static class Vote {
        int value;
        long castedOn, updatedOn;
    }

    private static class Preselected {
        int id, accepted, refused;
        Anecdote anecdote;
    }

    private void load(JsonNode seed) {
        config = seed.get("configuration");
        for (JsonNode n : seed.path("users")) {
            User u = new User();
            u.id = n.get("id").asInt();
            u.username = n.get("username").asText();
            u.email = text(n, "email");
            u.password = text(n, "password");
            u.location = text(n, "location");
            u.occupation = text(n, "occupation");
            n.path("roles").forEach(r -> u.roles.add(r.asText()));
            u.registeredOn = ago(n.path("registered_days_ago").asDouble() * DAY);
            users.put(u.id, u);
            if (n.hasNonNull("facebook_token")) {
                facebookTokens.put(n.get("facebook_token").asText(), u.id);
            }
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
        for (JsonNode n : seed.path("tags")) {
            Tag t = tag(n, n.get("kind").asText());
            tags.put(t.id, t);
        }
        for (JsonNode n : seed.path("categories")) {
            Tag t = tag(n, "news_category");
            categories.put(t.id, t);
        }
        for (JsonNode n : seed.path("anecdotes")) {
            Anecdote a = anecdote(n, ago(n.path("days_ago").asDouble() * DAY));
            anecdotes.put(a.id, a);
            nextAnecdoteId = Math.max(nextAnecdoteId, a.id + 1);
        }
        nextAnecdoteId = Math.max(nextAnecdoteId, 1000);
        for (JsonNode n : seed.path("preselected")) {
            Preselected p = new Preselected();
            p.id = n.get("id").asInt();
            p.accepted = n.path("accepted").asInt();
            p.refused = n.path("refused").asInt();
            p.anecdote = anecdote(n, ago(HOUR));
            p.anecdote.id = nextAnecdoteId++;
            p.anecdote.uuid = uuid("anecdote", p.anecdote.id);
            p.anecdote.status = "preselected";
            preselected.put(p.id, p);
        }
        for (JsonNode n : seed.path("news")) {
            News w = new News();
            w.id = n.get("id").asInt();
            w.title = text(n, "title");
            w.summary = text(n, "summary");
            w.details = text(n, "details");
            w.highlighted = n.path("highlighted").asBoolean(false);
            w.commentable = n.path("commentable").asBoolean(true);
            w.publishedOn = ago(n.path("days_ago").asDouble() * DAY);
            n.path("categories").forEach(c -> w.categories.add(c.asInt()));
            w.uuid = uuid("news", w.id);
            news.put(w.id, w);
        }
        for (JsonNode n : seed.path("comments")) {
            Comment c = new Comment();
            c.id = n.get("id").asInt();
            c.onNews = n.has("news");
            c.target = c.onNews ? n.get("news").asInt() : n.get("anecdote").asInt();
            c.userId = n.get("user").asInt();
            c.parent = n.hasNonNull("parent") ? n.get("parent").asInt() : null;
            c.body = text(n, "body");
            c.up = n.path("up").asInt();
            c.down = n.path("down").asInt();
            c.postedOn = c.updatedOn = ago(n.path("hours_ago").asDouble() * HOUR);
            c.uuid = uuid("comment", c.id);
            comments.put(c.id, c);
            nextCommentId = Math.max(nextCommentId, c.id + 1);
        }
        seed.path("contact_subjects").forEach(contactSubjects::add);
    }

    private Tag tag(JsonNode n, String kind) {
        Tag t = new Tag();
        t.id = n.get("id").asInt();
        t.slug = text(n, "slug");
        t.name = text(n, "name");
        t.kind = kind;
        t.type = Math.max(1, List.of("category", "filter_category", "filter", "news_category").indexOf(kind) + 1);
        t.parent = n.hasNonNull("parent") ? n.get("parent").asInt() : null;
        return t;
    }

    private Anecdote anecdote(JsonNode n, long publishedOn) {
        Anecdote a = new Anecdote();
        a.id = n.path("id").asInt();
        a.title = text(n, "title");
        a.summary = text(n, "summary");
        a.details = text(n, "details");
        a.userId = n.hasNonNull("user") ? n.get("user").asInt() : null;
        a.authorName = text(n, "author_name");
        a.authenticity = n.path("authenticity").asText("unverified");
        a.premium = n.path("premium").asBoolean(false);
        a.up = n.path("up").asInt();
        a.down = n.path("down").asInt();
        a.topFlag = n.path("top_flag").asInt();
        a.date = n.get("date");
        n.path("tags").forEach(t -> a.tags.add(t.asInt()));
        n.path("sources").forEach(a.sources::add);
        n.path("geo").forEach(g -> a.geo.add(new double[]{g.get(0).asDouble(), g.get(1).asDouble()}));
        a.publishedOn = a.updatedOn = publishedOn;
        a.createdOn = publishedOn - DAY;
        a.uuid = uuid("anecdote", a.id);
        return a;
    }

    /** Wall-clock time read through java.time, which a test host's clock interception leaves alone. */
    private static long now() {
        return Clock.systemUTC().millis();
    }

    private long ago(double millis) {
        return bootTime - (long) millis;
    }

    private static String uuid(String kind, int id) {
        return UUID.nameUUIDFromBytes((kind + "-" + id).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String text(JsonNode n, String key) {
        JsonNode v = n == null ? null : n.get(key);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static String date(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'UTC'HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    // ------------------------------------------------------------------ HTTP

    private static class Call {
        String method, base, device, token;
        String[] seg;
        Map<String, List<String>> query = new HashMap<>();
        JsonNode body;
        User user;

        boolean at(String m, String pattern) {
            if (!method.equals(m)) {
                return false;
            }
            String[] p = pattern.isEmpty() ? new String[0] : pattern.split("/");
            if (p.length != seg.length) {
                return false;
            }
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("#") ? !seg[i].matches("\\d{1,9}") : !p[i].equals("*") && !p[i].equals(seg[i])) {
                    return false;
                }
            }
            return true;
        }

        int num(int i) {
            return Integer.parseInt(seg[i]);
        }

        String param(String key) {
            List<String> v = query.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        int param(String key, int def) {
            try {
                return Integer.parseInt(param(key));
            } catch (RuntimeException e) {
                return def;
            }
        }

        List<Integer> ints(String key) {
            List<Integer> out = new ArrayList<>();
            for (String s : query.getOrDefault(key, Collections.emptyList())) {
                try {
                    out.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
            return out;
        }

        String field(String key) {
            return body == null ? null : text(body, key);
        }

        String voter() {
            return user != null ? "u" + user.id : "d" + device;
        }
    }

    private static class Reply {
        int status;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        String cookie;

        Reply(int status) {
            this.status = status;
        }

        static Reply json(int status, JsonNode node) {
            Reply r = new Reply(status);
            try {
                r.body = JSON.writeValueAsBytes(node);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return r;
        }
    }

    private static class ApiError extends RuntimeException {
        final int status, code;
        final String name, type;
        String form;
        Map<String, List<String>> fields;

        ApiError(int status, int code, String name, String type, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.name = name;
            this.type = type;
        }

        Reply reply() {
            ObjectNode o = JSON.createObjectNode();
            o.put("error_code", code);
            o.put("type", type);
            o.put("message", getMessage());
            o.put("error_code_name", name);
            o.put("http_status_code", status);
            if (form != null || fields != null) {
                ObjectNode f = o.putObject("form_errors");
                if (form != null) {
                    f.put("form_errors", form);
                }
                if (fields != null) {
                    f.set("field_errors", JSON.valueToTree(fields));
                }
            }
            return Reply.json(status, o);
        }
    }

    private static ApiError invalid(Map<String, List<String>> fields) {
        ApiError e = new ApiError(400, 1000, "FORM_INVALID", "form", "The form holds errors.");
        e.fields = fields;
        return e;
    }

    private static ApiError invalid(String field, String message) {
        Map<String, List<String>> f = new LinkedHashMap<>();
        f.put(field, List.of(message));
        return invalid(f);
    }

    private static ApiError formError(String message) {
        ApiError e = new ApiError(400, 1000, "FORM_INVALID", "form", message);
        e.form = message;
        return e;
    }

    private static ApiError notFound() {
        return new ApiError(404, 404, "NOT_FOUND", "http", "Not found.");
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException | RuntimeException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] request = line.split(" ");
            Map<String, String> headers = new HashMap<>();
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int i = line.indexOf(':');
                if (i > 0) {
                    headers.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                int size;
                while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                    b.write(in.readNBytes(size));
                    readLine(in);
                }
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    // trailers
                }
                body = b.toByteArray();
            } else {
                body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0").trim()));
            }
            Reply r;
            try {
                r = handle(request[0], request.length > 1 ? request[1] : "/", headers, body);
            } catch (ApiError e) {
                r = e.reply();
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = new ApiError(500, 500, "INTERNAL_ERROR", "http", String.valueOf(e)).reply();
            }
            StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
            if (r.status != 204) {
                h.append("Content-Type: ").append(r.type).append("\r\n");
            }
            h.append("Content-Length: ").append(r.status == 204 ? 0 : r.body.length).append("\r\n");
            if (r.cookie != null) {
                // written in lower case on purpose: the app looks the header up as "set-cookie"
                h.append("set-cookie: token=").append(r.cookie).append("; path=/; HttpOnly\r\n");
            }
            h.append("Connection: close\r\n\r\n");
            out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (r.status != 204 && !"HEAD".equals(request[0])) {
                out.write(r.body);
            }
            out.flush();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
        }
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            default: return "Error";
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private Reply handle(String method, String target, Map<String, String> headers, byte[] body) {
        Call c = new Call();
        c.method = method.toUpperCase(Locale.ROOT);
        if (c.method.equals("POST") && headers.containsKey("x-http-method-override")) {
            c.method = headers.get("x-http-method-override").toUpperCase(Locale.ROOT);
        }
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int e = pair.indexOf('=');
                String key = decode(e < 0 ? pair : pair.substring(0, e));
                if (key.endsWith("[]")) {
                    key = key.substring(0, key.length() - 2);
                }
                c.query.computeIfAbsent(key, k -> new ArrayList<>()).add(e < 0 ? "" : decode(pair.substring(e + 1)));
            }
        }
        List<String> seg = new ArrayList<>();
        for (String p : path.split("/")) {
            if (!p.isEmpty()) {
                seg.add(decode(p));
            }
        }
        boolean api = !seg.isEmpty() && seg.get(0).equals("api");
        if (api) {
            seg.remove(0);
        }
        c.seg = seg.toArray(new String[0]);
        c.base = "http://" + headers.getOrDefault("host", "127.0.0.1:" + getPort()) + (api ? "/api/" : "/");
        c.device = headers.get("device-identifier");
        for (String cookie : headers.getOrDefault("cookie", "").split(";")) {
            String[] kv = cookie.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("token") && !kv[1].isEmpty()) {
                c.token = kv[1];
            }
        }
        if (body.length > 0) {
            try {
                c.body = JSON.readTree(body);
            } catch (IOException e) {
                throw formError("The request body is not valid JSON.");
            }
        }
        if (c.seg.length > 0 && (c.seg[0].equals("media") || c.seg.length == 4 && c.seg[2].matches("icon|avatar"))) {
            return image(c);
        }
        synchronized (this) {
            Integer uid = c.token == null ? null : tokens.get(c.token);
            c.user = uid == null ? null : users.get(uid);
            return route(c);
        }
    }

    private User need(Call c) {
        if (c.user == null) {
            throw new ApiError(401, 401, "AUTHENTICATION_REQUIRED", "authentication", "You need to be logged in.");
        }
        return c.user;
    }

    private Reply route(Call c) {
        if (c.at("GET", "configuration")) {
            return Reply.json(200, config);
        }
        switch (c.seg.length == 0 ? "" : c.seg[0]) {
            case "anecdotes":
                return anecdotes(c);
            case "news":
                return news(c);
            case "tags":
                return tags(c);
            case "users":
                return users(c);
            case "votes":
                return votes(c);
            case "auth":
                return auth(c);
            case "contact":
                return contact(c);
            case "devices":
                return devices(c);
            default:
                throw notFound();
        }
    }

    // ------------------------------------------------------------------ JSON shapes

    private ObjectNode paging(int page, int perPage, int total, int current) {
        ObjectNode p = JSON.createObjectNode();
        p.put("current_item_count", current);
        p.put("current_page", page);
        p.put("total_item_count", total);
        p.put("item_count_per_page", perPage);
        p.put("total_page_count", (total + perPage - 1) / perPage);
        return p;
    }

    /** One page of items under key; an empty page answers 204 when noContent is set. */
    private <T> Reply paged(Call c, String key, List<T> items, Function<T, JsonNode> fn, boolean noContent, int defCount) {
        int page = Math.max(1, c.param("page", 1));
        int count = Math.min(200, Math.max(1, c.param("count", defCount)));
        int from = Math.min(items.size(), (page - 1) * count);
        List<T> slice = items.subList(from, Math.min(items.size(), from + count));
        if (slice.isEmpty() && noContent) {
            return new Reply(204);
        }
        ObjectNode o = JSON.createObjectNode();
        o.set("paging", paging(page, count, items.size(), slice.size()));
        ArrayNode a = o.putArray(key);
        slice.forEach(t -> a.add(fn.apply(t)));
        return Reply.json(200, o);
    }

    private ObjectNode userJson(User u, boolean withEmail) {
        ObjectNode o = JSON.createObjectNode();
        o.put("id", u.id);
        o.put("username", u.username);
        if (withEmail) {
            o.put("email", u.email);
        }
        o.put("location", u.location);
        o.put("occupation", u.occupation);
        u.roles.forEach(o.putArray("roles")::add);
        o.put("registered_on", date(u.registeredOn));
        o.put("comment_count", (int) comments.values().stream().filter(cm -> cm.userId == u.id).count());
        o.put("anecdote_count", (int) anecdotes.values().stream().filter(a -> Objects.equals(a.userId, u.id)).count());
        return o;
    }

    private ObjectNode tagJson(Tag t) {
        ObjectNode o = JSON.createObjectNode();
        o.put("id", t.id);
        o.put("slug", t.slug);
        o.put("name", t.name);
        o.put("type", t.type);
        Tag parent = t.parent == null ? null : tags.get(t.parent);
        o.set("parent", parent == null ? null : tagJson(parent));
        return o;
    }

    /** [up, down] of the seed counts plus the votes on an id by everyone but the caller (null: everyone). */
    private static <K> int[] tally(int up, int down, int id, Map<K, Map<Integer, Vote>> votesByVoter, K except) {
        int[] s = {up, down};
        votesByVoter.forEach((voter, votes) -> {
            Vote v = votes.get(id);
            if (v != null && !voter.equals(except)) {
                s[v.value > 0 ? 0 : 1]++;
            }
        });
        return s;
    }

    private List<Anecdote> related(Anecdote a) {
        List<Anecdote> out = new ArrayList<>();
        for (Anecdote o : anecdotes.values()) {
            if (o != a && o.tags.stream().anyMatch(a.tags::contains)) {
                out.add(o);
            }
        }
        out.sort(Comparator.comparingLong((Anecdote o) -> -o.tags.stream().filter(a.tags::contains).count())
                .thenComparingLong(o -> -o.publishedOn));
        return out;
    }

    private JsonNode anecdoteJson(Anecdote a, Call c) {
        ObjectNode o = JSON.createObjectNode();
        int[] score = tally(a.up, a.down, a.id, anecdoteVotes, c.voter());
        o.put("id", a.id);
        o.put("title", a.title);
        o.put("summary", a.summary);
        o.put("details", a.details);
        o.put("vote_up_count", score[0]);
        o.put("vote_down_count", score[1]);
        o.put("comment_count", (int) comments.values().stream().filter(cm -> !cm.onNews && cm.target == a.id).count());
        o.put("created_on", date(a.createdOn));
        o.put("updated_on", date(a.updatedOn));
        o.put("published_on", "published".equals(a.status) ? date(a.publishedOn) : null);
        User u = a.userId == null ? null : users.get(a.userId);
        o.set("user", u == null ? null : userJson(u, false));
        o.put("author_name", u == null ? (a.authorName == null ? "Guest" : a.authorName) : null);
        ArrayNode dates = o.putArray("dates");
        if (a.date != null) {
            ObjectNode d = dates.addObject();
            int y = a.date.path("year").asInt(), m = a.date.path("month").asInt(), day = a.date.path("day").asInt();
            d.put("year", y);
            d.put("month", m);
            d.put("day", day);
            d.put("full_date", String.format(Locale.ROOT, "%04d-%02d-%02dUTC00:00:00", y, m, day));
        }
        ArrayNode geo = o.putArray("geo_coordinates");
        for (int i = 0; i < a.geo.size(); i++) {
            geo.addObject().put("id", a.id * 10 + i).put("latitude", a.geo.get(i)[0]).put("longitude", a.geo.get(i)[1]);
        }
        ArrayNode t = o.putArray("tags");
        a.tags.stream().map(tags::get).filter(Objects::nonNull).forEach(tag -> t.add(tagJson(tag)));
        ArrayNode sources = o.putArray("sources");
        for (JsonNode s : a.sources) {
            ObjectNode src = sources.addObject();
            String type = s.path("type").asText("text");
            src.put("type", type);
            src.put("target_type", type);
            src.put("target_open", s.path("open").asText("external"));
            src.put("label", text(s, "label"));
            if (s.has("media")) {
                int w = s.path("width").asInt(960), h = s.path("height").asInt(540);
                src.put("target_uri", c.base + "media/" + s.get("media").asText() + "?w=" + w + "&h=" + h);
                ObjectNode th = src.putObject("thumbnail");
                th.put("uri", c.base + "media/" + s.get("media").asText() + "?w=" + w / 2 + "&h=" + h / 2);
                th.put("width", w / 2);
                th.put("height", h / 2);
                th.put("mime_type", "image/png");
            } else {
                src.put("target_uri", text(s, "uri"));
            }
        }
        o.put("status", a.status);
        o.put("is_commentable", a.commentable);
        o.put("is_premium", a.premium);
        o.put("authenticity", a.authenticity);
        o.put("uuid", a.uuid);
        o.put("top_flag", a.topFlag);
        o.put("permalink", c.base + "anecdotes/" + a.id);
        o.put("related_anecdote_count", "published".equals(a.status) ? related(a).size() : 0);
        return o;
    }

    private JsonNode newsJson(News w, Call c) {
        ObjectNode o = JSON.createObjectNode();
        o.put("id", w.id);
        o.put("title", w.title);
        o.put("summary", w.summary);
        o.put("details", w.details);
        o.put("is_commentable", w.commentable);
        o.put("permalink", c.base + "news/" + w.id);
        o.put("comment_count", (int) comments.values().stream().filter(cm -> cm.onNews && cm.target == w.id).count());
        o.put("posted_on", date(w.publishedOn));
        o.put("published_on", date(w.publishedOn));
        o.put("uuid", w.uuid);
        return o;
    }

    private JsonNode commentJson(Comment cm, Call c, boolean withParent) {
        ObjectNode o = JSON.createObjectNode();
        int[] score = tally(cm.up, cm.down, cm.id, commentVotes, c.user == null ? null : c.user.id);
        o.put("id", cm.id);
        o.put("body", cm.body);
        o.put("uuid", cm.uuid);
        o.put("platform", cm.platform);
        o.put("posted_on", date(cm.postedOn));
        o.put("updated_on", date(cm.updatedOn));
        o.put("vote_up_count", score[0]);
        o.put("vote_down_count", score[1]);
        User u = users.get(cm.userId);
        o.set("user", u == null ? null : userJson(u, false));
        Comment parent = cm.parent == null ? null : comments.get(cm.parent);
        o.set("parent", withParent && parent != null ? commentJson(parent, c, false) : null);
        return o;
    }

    private static ObjectNode voteJson(Vote v, String kind, int id) {
        ObjectNode o = JSON.createObjectNode();
        o.put("value", v.value);
        o.put("casted_on", date(v.castedOn));
        o.put("updated_on", date(v.updatedOn));
        o.putObject(kind).put("id", id);
        return o;
    }

    // ------------------------------------------------------------------ anecdotes

    private boolean hasTag(Anecdote a, int tag) {
        for (int t : a.tags) {
            Tag x = tags.get(t);
            if (t == tag || x != null && Objects.equals(x.parent, tag)) {
                return true;
            }
        }
        return false;
    }

    /** Published anecdotes, newest first, narrowed by tags[] and q. */
    private List<Anecdote> published(Call c) {
        List<Integer> tagFilter = c.ints("tags");
        String q = c.param("q");
        List<Anecdote> out = new ArrayList<>();
        for (Anecdote a : anecdotes.values()) {
            if (!tagFilter.isEmpty() && tagFilter.stream().noneMatch(t -> hasTag(a, t))) {
                continue;
            }
            if (q != null && !q.isBlank()) {
                String hay = (a.title + " " + a.summary + " " + a.details).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                    all &= hay.contains(word);
                }
                if (!all) {
                    continue;
                }
            }
            out.add(a);
        }
        out.sort(Comparator.comparingLong((Anecdote a) -> -a.publishedOn));
        return out;
    }

    private Reply anecdoteList(Call c, List<Anecdote> list) {
        return paged(c, "anecdotes", list, a -> anecdoteJson(a, c), true, 20);
    }

    private Anecdote anecdote(int id) {
        Anecdote a = anecdotes.get(id);
        if (a == null) {
            throw notFound();
        }
        return a;
    }

    private Reply anecdotes(Call c) {
        if (c.at("GET", "anecdotes")) {
            List<Integer> ids = c.ints("ids");
            if (!ids.isEmpty()) {
                List<Anecdote> list = new ArrayList<>();
                ids.stream().distinct().map(anecdotes::get).filter(Objects::nonNull).forEach(list::add);
                return paged(c, "anecdotes", list, a -> anecdoteJson(a, c), true, Math.max(1, ids.size()));
            }
            return anecdoteList(c, published(c));
        }
        if (c.at("POST", "anecdotes")) {
            return submit(c);
        }
        if (c.at("GET", "anecdotes/random")) {
            List<Anecdote> list = published(c);
            String key = c.voter();
            if (c.param("page", 1) <= 1 || !randomSeeds.containsKey(key)) {
                randomSeeds.put(key, new Random().nextLong());
            }
            Random random = new Random(randomSeeds.get(key));
            Collections.shuffle(list, random);
            // A random list never runs out: past its end the pages go on with new shuffles.
            List<Anecdote> round = new ArrayList<>(list);
            while (!round.isEmpty() && list.size() < c.param("page", 1) * c.param("count", 20)) {
                Collections.shuffle(round, random);
                list.addAll(round);
            }
            return anecdoteList(c, list);
        }
        if (c.at("GET", "anecdotes/tops")) {
            String period = c.param("periods") != null ? c.param("periods") : "alltime";
            long since = period.equals("week") ? ago(7 * DAY) : period.equals("month") ? ago(30 * DAY) : Long.MIN_VALUE;
            List<Anecdote> list = new ArrayList<>();
            for (Anecdote a : published(c)) {
                if (a.publishedOn >= since) {
                    list.add(a);
                }
            }
            list.sort(Comparator.comparingInt((Anecdote a) -> {
                int[] s = tally(a.up, a.down, a.id, anecdoteVotes, null);
                return s[1] - s[0];
            }).thenComparingLong(a -> -a.publishedOn));
            return anecdoteList(c, list);
        }
        if (c.at("GET", "anecdotes/geolocated/coordinates")) {
            List<Object[]> points = new ArrayList<>();
            for (Anecdote a : anecdotes.values()) {
                a.geo.forEach(g -> points.add(new Object[]{a, g}));
            }
            return paged(c, "coordinates", points, p -> {
                ObjectNode o = JSON.createObjectNode();
                o.set("anecdote", anecdoteJson((Anecdote) p[0], c));
                o.put("latitude", ((double[]) p[1])[0]);
                o.put("longitude", ((double[]) p[1])[1]);
                return o;
            }, false, Math.max(1, points.size()));
        }
        if (c.at("GET", "anecdotes/preselected/pick")) {
            Map<Integer, Integer> mine = preselectedVotes.getOrDefault(need(c).id, Collections.emptyMap());
            for (Preselected p : preselected.values()) {
                if (!mine.containsKey(p.id)) {
                    int[] s = preselectedScore(p);
                    int total = Math.max(1, s[0] + s[1]);
                    ObjectNode o = JSON.createObjectNode();
                    o.put("id", p.id);
                    o.set("anecdote", anecdoteJson(p.anecdote, c));
                    o.put("accepted_percent", Math.round(100f * s[0] / total));
                    o.put("refused_percent", s[0] + s[1] == 0 ? 0 : 100 - Math.round(100f * s[0] / total));
                    return Reply.json(200, o);
                }
            }
            return new Reply(204);
        }
        if (c.at("GET", "anecdotes/#")) {
            return Reply.json(200, anecdoteJson(anecdote(c.num(1)), c));
        }
        if (c.at("GET", "anecdotes/#/related")) {
            return anecdoteList(c, related(anecdote(c.num(1))));
        }
        return comments(c, false);
    }

    private int[] preselectedScore(Preselected p) {
        int[] s = {p.accepted, p.refused};
        preselectedVotes.values().forEach(v -> {
            Integer value = v.get(p.id);
            if (value != null && value != 0) {
                s[value > 0 ? 0 : 1]++;
            }
        });
        return s;
    }

    private static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static void add(Map<String, List<String>> errors, String field, String message) {
        errors.computeIfAbsent(field, k -> new ArrayList<>()).add(message);
    }

    private Reply submit(Call c) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String summary = c.field("summary");
        String details = c.field("details");
        String email = c.field("author_email");
        JsonNode limits = config.path("anecdotes");
        int min = limits.path("summary_characters_count").path("min").asInt(70);
        int max = limits.path("summary_characters_count").path("max").asInt(300);
        int detailsMax = limits.path("details_characters_count").path("max").asInt(3000);
        if (summary == null || summary.isBlank()) {
            add(errors, "summary", "This value should not be blank.");
        } else if (summary.trim().length() < min) {
            add(errors, "summary", "This value is too short. It should have " + min + " characters or more.");
        } else if (summary.trim().length() > max) {
            add(errors, "summary", "This value is too long. It should have " + max + " characters or less.");
        }
        if (details != null && details.length() > detailsMax) {
            add(errors, "details", "This value is too long. It should have " + detailsMax + " characters or less.");
        }
        if (c.user == null && (email == null || email.isBlank())) {
            add(errors, "author_email", "This value should not be blank.");
        } else if (email != null && !email.isBlank() && !isEmail(email)) {
            add(errors, "author_email", "This value is not a valid email address.");
        }
        List<String> sources = new ArrayList<>();
        for (JsonNode s : c.body == null ? JSON.createArrayNode() : c.body.path("sources")) {
            String uri = text(s, "target_uri");
            if (uri == null || !uri.matches("(?i)https?://\\S+")) {
                ApiError e = formError("Each source must be a web address starting with http:// or https://.");
                e.fields = errors.isEmpty() ? null : errors;
                throw e;
            }
            sources.add(uri);
        }
        if (!errors.isEmpty()) {
            throw invalid(errors);
        }
        Anecdote a = new Anecdote();
        a.id = nextAnecdoteId++;
        a.uuid = uuid("anecdote", a.id);
        a.summary = summary.trim();
        a.details = details;
        a.status = "pending";
        a.userId = c.user == null ? null : c.user.id;
        a.authorName = c.user == null ? "Guest" : null;
        a.createdOn = a.updatedOn = a.publishedOn = now();
        for (String uri : sources) {
            a.sources.add(JSON.createObjectNode().put("type", "text").put("uri", uri).put("open", "external").put("label", uri));
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", a.id);
        record.put("summary", a.summary);
        record.put("details", details);
        record.put("author_email", email);
        record.put("sources", sources);
        record.put("user_id", a.userId);
        submissions.add(record);
        return Reply.json(201, anecdoteJson(a, c));
    }

    // ------------------------------------------------------------------ comments (anecdotes and news)

    private Reply comments(Call c, boolean onNews) {
        String root = onNews ? "news" : "anecdotes";
        boolean best = c.at("GET", root + "/#/comments/best");
        if (best || c.at("GET", root + "/#/comments")) {
            int id = c.num(1);
            target(onNews, id);
            List<Comment> list = new ArrayList<>();
            for (Comment cm : comments.values()) {
                if (cm.onNews == onNews && cm.target == id) {
                    list.add(cm);
                }
            }
            boolean desc = "desc".equalsIgnoreCase(c.param("order"));
            list.sort(Comparator.comparingLong((Comment cm) -> desc ? -cm.postedOn : cm.postedOn).thenComparingInt(cm -> desc ? -cm.id : cm.id));
            if (best) {
                int threshold = config.path(root).path("comments").path("thresholds").path("best").asInt(5);
                list.removeIf(cm -> score(cm) < threshold);
                list.sort(Comparator.comparingInt((Comment cm) -> -score(cm)));
            }
            return paged(c, "comments", list, cm -> commentJson(cm, c, true), true, 20);
        }
        if (c.at("POST", root + "/#/comments")) {
            User me = need(c);
            int id = c.num(1);
            if (!target(onNews, id)) {
                throw formError("Comments are closed here.");
            }
            String body = checkBody(c);
            Comment cm = new Comment();
            JsonNode parent = c.body.path("parent");
            if (parent.has("id")) {
                Comment p = comments.get(parent.get("id").asInt());
                if (p == null || p.onNews != onNews || p.target != id) {
                    throw formError("The comment you answer does not exist.");
                }
                cm.parent = p.id;
            }
            cm.id = nextCommentId++;
            cm.uuid = uuid("comment", cm.id);
            cm.onNews = onNews;
            cm.target = id;
            cm.userId = me.id;
            cm.body = body;
            cm.postedOn = cm.updatedOn = now();
            comments.put(cm.id, cm);
            return Reply.json(201, commentJson(cm, c, true));
        }
        if (c.at("PATCH", root + "/comments/#")) {
            User me = need(c);
            Comment cm = comments.get(c.num(2));
            if (cm == null || cm.onNews != onNews) {
                throw notFound();
            }
            if (cm.userId != me.id) {
                throw new ApiError(403, 403, "FORBIDDEN", "authorization", "You can only edit your own comments.");
            }
            cm.body = checkBody(c);
            cm.updatedOn = now();
            return Reply.json(200, commentJson(cm, c, true));
        }
        throw notFound();
    }

    private int score(Comment cm) {
        int[] s = tally(cm.up, cm.down, cm.id, commentVotes, null);
        return s[0] - s[1];
    }

    /** Throws 404 for an unknown anecdote or news; answers whether it takes comments. */
    private boolean target(boolean onNews, int id) {
        if (onNews) {
            News w = news.get(id);
            if (w == null) {
                throw notFound();
            }
            return w.commentable;
        }
        return anecdote(id).commentable;
    }

    private String checkBody(Call c) {
        String body = c.field("body");
        if (body == null || body.isBlank()) {
            throw invalid("body", "This value should not be blank.");
        }
        if (body.length() > 3000) {
            throw invalid("body", "This value is too long. It should have 3000 characters or less.");
        }
        return body.trim();
    }

    // ------------------------------------------------------------------ news

    private Reply news(Call c) {
        if (c.at("GET", "news")) {
            boolean highlighted = "true".equalsIgnoreCase(c.param("highlighted"));
            List<Integer> cats = c.ints("categories");
            List<News> list = new ArrayList<>();
            for (News w : news.values()) {
                if ((!highlighted || w.highlighted) && (cats.isEmpty() || w.categories.stream().anyMatch(cats::contains))) {
                    list.add(w);
                }
            }
            list.sort(Comparator.comparingLong((News w) -> -w.publishedOn));
            return paged(c, "news", list, w -> newsJson(w, c), true, 20);
        }
        if (c.at("GET", "news/categories")) {
            return paged(c, "categories", new ArrayList<>(categories.values()), this::tagJson, false, 100);
        }
        return comments(c, true);
    }

    // ------------------------------------------------------------------ tags

    private Reply tags(Call c) {
        if (c.at("GET", "tags")) {
            String type = c.param("type");
            Integer parent = c.param("parent") == null ? null : c.param("parent", -1);
            List<Tag> list = new ArrayList<>();
            for (Tag t : tags.values()) {
                if ((type == null || type.equals(t.kind)) && (parent == null || parent.equals(t.parent))) {
                    list.add(t);
                }
            }
            return paged(c, "tags", list, this::tagJson, true, 200);
        }
        throw notFound();
    }

    // ------------------------------------------------------------------ users

    private User findLogin(String login) {
        if (login == null) {
            return null;
        }
        for (User u : users.values()) {
            if (login.equalsIgnoreCase(u.username) || login.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    private void checkUsername(String name, Map<String, List<String>> errors) {
        if (name == null || name.isBlank()) {
            add(errors, "username", "This value should not be blank.");
        } else if (name.trim().length() < 3 || name.trim().length() > 25) {
            add(errors, "username", "This value should have between 3 and 25 characters.");
        } else if (findLogin(name.trim()) != null) {
            add(errors, "username", "This username is already taken.");
        }
    }

    private void checkPassword(String field, String password, Map<String, List<String>> errors) {
        if (password == null || password.isEmpty()) {
            add(errors, field, "This value should not be blank.");
        } else if (password.length() < 6) {
            add(errors, field, "This value is too short. It should have 6 characters or more.");
        }
    }

    private User newUser(String name, String email, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.username = name.trim();
        u.email = email;
        u.password = password;
        u.roles.add("ROLE_USER");
        u.registeredOn = now();
        users.put(u.id, u);
        return u;
    }

    private Reply loggedIn(int status, JsonNode body, User u) {
        // Padded base64, as a real server's may be: the value ends with "=".
        String token = Base64.getUrlEncoder().encodeToString(UUID.randomUUID().toString().replace("-", "").getBytes(StandardCharsets.US_ASCII));
        tokens.put(token, u.id);
        Reply r = Reply.json(status, body);
        r.cookie = token;
        return r;
    }

    private Reply users(Call c) {
        if (c.at("POST", "users")) {
            Map<String, List<String>> errors = new LinkedHashMap<>();
            String email = c.field("email");
            checkUsername(c.field("username"), errors);
            if (email == null || email.isBlank()) {
                add(errors, "email", "This value should not be blank.");
            } else if (!isEmail(email.trim())) {
                add(errors, "email", "This value is not a valid email address.");
            } else if (findLogin(email.trim()) != null) {
                add(errors, "email", "This email address is already used.");
            }
            checkPassword("password", c.field("password"), errors);
            if (!errors.isEmpty()) {
                throw invalid(errors);
            }
            User u = newUser(c.field("username"), email.trim(), c.field("password"));
            return loggedIn(201, userJson(u, true), u);
        }
        if (c.at("POST", "users/facebook")) {
            String token = c.field("access_token");
            if (token == null || token.isBlank()) {
                throw formError("A Facebook access token is needed.");
            }
            if (facebookTokens.containsKey(token)) {
                throw formError("This Facebook account already has a user.");
            }
            Map<String, List<String>> errors = new LinkedHashMap<>();
            checkUsername(c.field("username"), errors);
            if (!errors.isEmpty()) {
                throw invalid(errors);
            }
            User u = newUser(c.field("username"), null, null);
            facebookTokens.put(token, u.id);
            return loggedIn(201, userJson(u, true), u);
        }
        if (c.at("PUT", "users")) {
            User me = need(c);
            Map<String, List<String>> errors = new LinkedHashMap<>();
            for (String field : new String[]{"location", "occupation"}) {
                String v = c.field(field);
                if (v != null && v.length() > 100) {
                    add(errors, field, "This value is too long. It should have 100 characters or less.");
                }
            }
            if (!errors.isEmpty()) {
                throw invalid(errors);
            }
            if (c.body != null && c.body.has("location")) {
                me.location = c.field("location");
            }
            if (c.body != null && c.body.has("occupation")) {
                me.occupation = c.field("occupation");
            }
            return Reply.json(200, userJson(me, true));
        }
        if (c.at("DELETE", "users/password")) {
            String login = c.param("username");
            if (login == null || login.isBlank()) {
                throw invalid("username", "This value should not be blank.");
            }
            if (findLogin(login.trim()) == null) {
                throw invalid("username", "No account matches this username or email address.");
            }
            passwordResets.add(login.trim());
            return new Reply(204);
        }
        if (c.at("PUT", "users/password")) {
            User me = need(c);
            Map<String, List<String>> errors = new LinkedHashMap<>();
            checkPassword("password_new", c.field("password_new"), errors);
            if (!errors.isEmpty()) {
                throw invalid(errors);
            }
            me.password = c.field("password_new");
            return Reply.json(200, userJson(me, true));
        }
        if (c.at("PUT", "users/avatar")) {
            User me = need(c);
            byte[] img;
            try {
                img = Base64.getMimeDecoder().decode(String.valueOf(c.field("avatar")));
            } catch (IllegalArgumentException e) {
                img = new byte[0];
            }
            if (imageType(img) == null) {
                throw formError("The avatar must be a JPEG or PNG image.");
            }
            me.avatar = img;
            return new Reply(204);
        }
        if (c.at("GET", "users/counters")) {
            User me = need(c);
            ObjectNode o = JSON.createObjectNode();
            Set<Integer> read = readAnecdotes.getOrDefault(me.id, Collections.emptySet());
            Set<Integer> readN = readNews.getOrDefault(me.id, Collections.emptySet());
            o.put("unread_anecdotes", (int) anecdotes.keySet().stream().filter(id -> !read.contains(id)).count());
            o.put("preselected_anecdotes", (int) preselected.keySet().stream()
                    .filter(id -> !preselectedVotes.getOrDefault(me.id, Collections.emptyMap()).containsKey(id)).count());
            o.put("answered_anecdotes", answered(me).size());
            o.put("favored_anecdotes", favorites.getOrDefault(me.id, Collections.emptyMap()).size());
            o.put("followed_anecdotes", followed.getOrDefault(me.id, Collections.emptyMap()).size());
            o.put("unread_news", (int) news.keySet().stream().filter(id -> !readN.contains(id)).count());
            return Reply.json(200, o);
        }
        for (String kind : LIST_KINDS) {
            if (c.at("GET", "users/anecdotes/" + kind)) {
                User me = need(c);
                List<Anecdote> list = new ArrayList<>();
                if (kind.equals("favorites") || kind.equals("followed")) {
                    Map<Integer, Long> marks = (kind.equals("favorites") ? favorites : followed).getOrDefault(me.id, Collections.emptyMap());
                    for (Anecdote a : published(c)) {
                        if (marks.containsKey(a.id)) {
                            list.add(a);
                        }
                    }
                    list.sort(Comparator.comparingLong((Anecdote a) -> -marks.get(a.id)));
                } else if (kind.equals("answered")) {
                    Set<Integer> ids = answered(me);
                    published(c).stream().filter(a -> ids.contains(a.id)).forEach(list::add);
                } else {
                    // A reader's unread list stands still while they read: page 1 fixes it, later
                    // pages are cut from it, though the read marks are stored at once.
                    if (c.param("page", 1) <= 1 || !unreadLists.containsKey(me.id)) {
                        Set<Integer> read = readAnecdotes.getOrDefault(me.id, Collections.emptySet());
                        unreadLists.put(me.id, published(c).stream().filter(a -> !read.contains(a.id)).collect(Collectors.toList()));
                    }
                    list.addAll(unreadLists.get(me.id));
                }
                return anecdoteList(c, list);
            }
        }
        if (c.at("PUT", "users/anecdotes/read/#") || c.at("PUT", "users/news/read/#")) {
            User me = need(c);
            boolean onNews = c.seg[1].equals("news");
            int id = c.num(3);
            if (onNews ? !news.containsKey(id) : !anecdotes.containsKey(id)) {
                throw notFound();
            }
            (onNews ? readNews : readAnecdotes).computeIfAbsent(me.id, k -> new HashSet<>()).add(id);
            return new Reply(204);
        }
        if (c.at("GET", "users/anecdotes/*/#") || c.at("PUT", "users/anecdotes/*/#") || c.at("DELETE", "users/anecdotes/*/#")) {
            if (!c.seg[2].equals("favorites") && !c.seg[2].equals("followed")) {
                throw notFound();
            }
            User me = need(c);
            Anecdote a = anecdote(c.num(3));
            Map<Integer, Long> marks = (c.seg[2].equals("favorites") ? favorites : followed).computeIfAbsent(me.id, k -> new LinkedHashMap<>());
            ObjectNode o = JSON.createObjectNode();
            o.putObject("anecdote").put("id", a.id);
            switch (c.method) {
                case "GET":
                    if (!marks.containsKey(a.id)) {
                        throw notFound();
                    }
                    o.put("created_on", date(marks.get(a.id)));
                    return Reply.json(200, o);
                case "PUT":
                    marks.putIfAbsent(a.id, now());
                    o.put("created_on", date(marks.get(a.id)));
                    return Reply.json(201, o);
                default:
                    marks.remove(a.id);
                    return new Reply(204);
            }
        }
        if (c.at("GET", "users/me")) {
            return Reply.json(200, userJson(need(c), true));
        }
        if (c.at("GET", "users/#")) {
            User u = users.get(c.num(1));
            if (u == null) {
                throw notFound();
            }
            return Reply.json(200, userJson(u, c.user == u));
        }
        if (c.at("GET", "users/#/anecdotes/published")) {
            int id = c.num(1);
            if (!users.containsKey(id)) {
                throw notFound();
            }
            List<Anecdote> list = new ArrayList<>();
            published(c).stream().filter(a -> Objects.equals(a.userId, id)).forEach(list::add);
            return anecdoteList(c, list);
        }
        throw notFound();
    }

    /** Anecdotes where someone else answered one of the user's comments. */
    private Set<Integer> answered(User me) {
        Set<Integer> out = new LinkedHashSet<>();
        for (Comment cm : comments.values()) {
            Comment parent = cm.parent == null ? null : comments.get(cm.parent);
            if (!cm.onNews && parent != null && parent.userId == me.id && cm.userId != me.id) {
                out.add(cm.target);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ votes

    private int voteValue(Call c) {
        JsonNode v = c.body == null ? null : c.body.get("value");
        if (v == null || !v.canConvertToInt() || Math.abs(v.asInt()) != 1) {
            throw invalid("value", "The vote must be 1 or -1.");
        }
        return v.asInt();
    }

    private Reply castVote(Map<Integer, Vote> votes, int id, int value, String kind) {
        long now = now();
        Vote v = votes.get(id);
        boolean created = v == null;
        if (created) {
            v = new Vote();
            v.castedOn = now;
            votes.put(id, v);
        }
        v.value = value;
        v.updatedOn = now;
        return Reply.json(created ? 201 : 200, voteJson(v, kind, id));
    }

    private Reply voteList(Call c, Map<Integer, Vote> votes, String kind) {
        List<Integer> ids = new ArrayList<>();
        c.ints("ids").stream().distinct().filter(votes::containsKey).forEach(ids::add);
        return paged(c, "votes", ids, id -> voteJson(votes.get(id), kind, id), false, Math.max(1, ids.size()));
    }

    private Reply votes(Call c) {
        if (c.at("GET", "votes/anecdotes")) {
            return voteList(c, anecdoteVotes.getOrDefault(c.voter(), Collections.emptyMap()), "anecdote");
        }
        if (c.at("PUT", "votes/anecdotes/#")) {
            int id = anecdote(c.num(2)).id;
            return castVote(anecdoteVotes.computeIfAbsent(c.voter(), k -> new HashMap<>()), id, voteValue(c), "anecdote");
        }
        if (c.at("DELETE", "votes/anecdotes/#")) {
            anecdoteVotes.getOrDefault(c.voter(), new HashMap<>()).remove(anecdote(c.num(2)).id);
            return new Reply(204);
        }
        if (c.at("PUT", "votes/anecdotes/preselected/#")) {
            User me = need(c);
            Preselected p = preselected.get(c.num(3));
            if (p == null) {
                throw notFound();
            }
            JsonNode v = c.body == null ? null : c.body.get("value");
            int value = v == null ? 0 : Integer.signum(v.asInt());
            preselectedVotes.computeIfAbsent(me.id, k -> new HashMap<>()).put(p.id, value);
            return new Reply(204);
        }
        boolean onNews = c.seg.length > 1 && c.seg[1].equals("news");
        String root = onNews ? "votes/news/comments" : "votes/anecdotes/comments";
        if (c.at("GET", root)) {
            Map<Integer, Vote> votes = c.user == null ? Collections.emptyMap() : commentVotes.getOrDefault(c.user.id, Collections.emptyMap());
            Map<Integer, Vote> kept = new HashMap<>();
            votes.forEach((id, v) -> {
                Comment cm = comments.get(id);
                if (cm != null && cm.onNews == onNews) {
                    kept.put(id, v);
                }
            });
            return voteList(c, kept, "comment");
        }
        if (c.at("PUT", root + "/#") || c.at("DELETE", root + "/#")) {
            User me = need(c);
            Comment cm = comments.get(c.num(3));
            if (cm == null || cm.onNews != onNews) {
                throw notFound();
            }
            Map<Integer, Vote> votes = commentVotes.computeIfAbsent(me.id, k -> new HashMap<>());
            if (c.method.equals("DELETE")) {
                votes.remove(cm.id);
                return new Reply(204);
            }
            return castVote(votes, cm.id, voteValue(c), "comment");
        }
        throw notFound();
    }

    // ------------------------------------------------------------------ auth, contact, devices

    private Reply auth(Call c) {
        if (c.at("POST", "auth/token")) {
            User u = findLogin(c.field("username"));
            String password = c.field("password");
            if (u == null || u.password == null || !u.password.equals(password)) {
                ApiError e = new ApiError(400, 1001, "BAD_CREDENTIALS", "authentication", "Wrong username or password.");
                e.form = e.getMessage();
                throw e;
            }
            return loggedIn(201, JSON.createObjectNode().put("username", u.username), u);
        }
        if (c.at("DELETE", "auth/token")) {
            need(c);
            tokens.remove(c.token);
            return new Reply(204);
        }
        if (c.at("POST", "auth/facebook/token")) {
            String token = c.field("access_token");
            Integer id = token == null ? null : facebookTokens.get(token);
            if (id == null) {
                throw new ApiError(404, 1002, "FACEBOOK_USER_NOT_FOUND", "authentication", "No user is linked to this Facebook account yet.");
            }
            User u = users.get(id);
            return loggedIn(201, JSON.createObjectNode().put("username", u.username), u);
        }
        throw notFound();
    }

    private Reply contact(Call c) {
        if (c.at("GET", "contact/messages/subjects")) {
            return paged(c, "contact_subjects", contactSubjects, n -> n, false, 100);
        }
        if (c.at("POST", "contact/messages")) {
            Map<String, List<String>> errors = new LinkedHashMap<>();
            String body = c.field("body");
            String email = c.field("author_email");
            if (body == null || body.isBlank()) {
                add(errors, "body", "This value should not be blank.");
            }
            if (email == null || email.isBlank()) {
                add(errors, "author_email", "This value should not be blank.");
            } else if (!isEmail(email.trim())) {
                add(errors, "author_email", "This value is not a valid email address.");
            }
            if (!errors.isEmpty()) {
                throw invalid(errors);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", contactMessages.size() + 1);
            m.put("body", body);
            m.put("author_email", email.trim());
            m.put("extra_data", JSON.convertValue(c.body.path("extra_data"), Map.class));
            m.put("user_id", c.user == null ? null : c.user.id);
            m.put("device", c.device);
            contactMessages.add(m);
            return Reply.json(201, JSON.createObjectNode().put("id", (Integer) m.get("id")));
        }
        throw notFound();
    }

    private Reply devices(Call c) {
        if (c.at("PUT", "devices/push/token") || c.at("DELETE", "devices/push/token")) {
            String token = c.field("token");
            if (token == null || token.isBlank()) {
                throw invalid("token", "This value should not be blank.");
            }
            pushTokens.removeIf(m -> token.equals(m.get("token")));
            if (c.method.equals("PUT")) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("token", token);
                m.put("push_provider", c.field("push_provider"));
                m.put("device", c.device);
                m.put("user_id", c.user == null ? null : c.user.id);
                pushTokens.add(m);
            }
            return new Reply(204);
        }
        if (c.at("PUT", "devices/push/subscriptions/*/activity")) {
            return new Reply(204);
        }
        if (c.at("PUT", "devices/push/subscriptions/*")) {
            topics.computeIfAbsent(c.device, k -> new LinkedHashSet<>()).add(c.seg[3]);
            return new Reply(204);
        }
        if (c.at("DELETE", "devices/push/subscriptions/*")) {
            topics.getOrDefault(c.device, new HashSet<>()).remove(c.seg[3]);
            return new Reply(204);
        }
        throw notFound();
    }

    // ------------------------------------------------------------------ images

    private static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        return null;
    }

    private static int side(String size) {
        switch (size) {
            case "small": return 48;
            case "large": return 192;
            case "extra_large": return 384;
            default: return 96;
        }
    }

    /** tags/{id}/icon/{size}, users/{id}/avatar/{size} and media/{name}?w=&h= (source pictures). */
    private Reply image(Call c) {
        if (!c.method.equals("GET") && !c.method.equals("HEAD")) {
            throw notFound();
        }
        byte[] png;
        String key;
        int w, h, color;
        if (c.seg[0].equals("media") && c.seg.length == 2) {
            w = Math.min(2000, Math.max(1, c.param("w", 960)));
            h = Math.min(2000, Math.max(1, c.param("h", 540)));
            key = String.join("/", c.seg) + "?" + w + "x" + h;
            color = c.seg[1].hashCode();
        } else if (c.at("GET", "users/#/avatar/*") || c.at("GET", "tags/#/icon/*")) {
            synchronized (this) {
                User u = c.seg[0].equals("users") ? users.get(c.num(1)) : null;
                if (c.seg[0].equals("users") ? u == null : !tags.containsKey(c.num(1))) {
                    throw notFound();
                }
                if (u != null && u.avatar != null) {
                    Reply r = new Reply(200);
                    r.type = imageType(u.avatar);
                    r.body = u.avatar;
                    return r;
                }
            }
            w = h = side(c.seg[3]);
            key = String.join("/", c.seg);
            color = (c.seg[0] + c.seg[1]).hashCode() * 31;
        } else {
            throw notFound();
        }
        synchronized (images) {
            png = images.get(key);
            if (png == null) {
                int base = color | 0x404040;
                png = png(w, h, (x, y) -> {
                    int shade = 255 - 96 * (x + y) / (w + h);
                    return ((base >> 16 & 255) * shade / 255) << 16 | ((base >> 8 & 255) * shade / 255) << 8 | (base & 255) * shade / 255;
                });
                images.put(key, png);
            }
        }
        Reply r = new Reply(200);
        r.type = "image/png";
        r.body = png;
        return r;
    }

    /** A w x h RGB PNG whose pixel colours come from rgb(x, y). */
    private static byte[] png(int w, int h, IntBinaryOperator rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(Deflater.BEST_SPEED))) {
                byte[] row = new byte[1 + 3 * w];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int p = rgb.applyAsInt(x, y);
                        row[1 + 3 * x] = (byte) (p >> 16);
                        row[2 + 3 * x] = (byte) (p >> 8);
                        row[3 + 3 * x] = (byte) p;
                    }
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream i = new DataOutputStream(ihdr);
            i.writeInt(w);
            i.writeInt(h);
            i.write(new byte[]{8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
