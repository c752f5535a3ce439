/*
 * Answers the app's JSON API over a local HttpServer from in-memory state. serve sends /media/
 * paths to files in the folder given to the constructor. Otherwise it parses the query string and
 * any JSON body, then picks the first Route, in registration order, whose method and whole path
 * match. Under the instance lock it authenticates routes that need it and runs the handler. A
 * Refused becomes its status with a detail body, any other RuntimeException becomes a 400, and a
 * null result gives a 204 with no body. Ids for every kind of record come from the one shared
 * counter nextId.
 */
package com.pellarex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the PellaRex REST backend, which can't be had here. It is not the real server: a
 * plain in-memory replacement that serves, under /api/ on 127.0.0.1, only the endpoints the app
 * calls, in the shapes the app reads. Its catalogue (pet types, foods, tasks, songs, schools) comes
 * from stubs/seed.json; the songs' audio is stubs/song.wav, served under /media/. Every answer is
 * computed from the request and the state. Start: java ... com.pellarex.stub.Backend [port]
 * (default 8000).
 */
public class Backend {

    static class Refused extends RuntimeException {
        final int status;
        Refused(int status, String detail) { super(detail); this.status = status; }
    }

    interface Handler { Object handle(Req req); }

    static class Route {
        final String method; final Pattern path; final boolean auth; final Handler handler;
        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method; this.path = Pattern.compile(path); this.auth = auth; this.handler = handler;
        }
    }

    class Req {
        User user; Matcher m; JsonObject body; Map<String, String> query = new HashMap<>();
        int id(int group) { return Integer.parseInt(m.group(group)); }
        String str(String key) {
            return body != null && body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString().trim() : "";
        }
    }

    public static class User {
        public int id; public String username, password, nickname, studentId, grade = "", className = "";
        public Integer schoolId; public int coins, luckyPoints; public String createdAt;
        Integer drawnTypeId;
    }

    public static class PetRec {
        public int id, typeId, level = 1, exp, hunger = 50, happiness = 50, health = 80, pendingCoins;
        public long totalExp; public String owner, name, createdAt, lastFed, lastCoinProduced;
        LocalDate nestDay;
    }

    static class Friendship { int id; String a, b, remarkA = "", remarkB = ""; }
    static class FriendReq { int id; String sender, receiver, status = "pending", createdAt; }
    static class Member { int id; String username; boolean accepted; }
    static class Group { int id; String owner; List<Member> members = new ArrayList<>(); }
    static class Listing { int id, petId, price; String seller, description, status = "active", listedAt, soldAt; }
    static class TaskRec { int id, taskId, coinsGranted; String username, status; LocalDate date; String createdAt; }

    private final Gson gson = new Gson();
    private final JsonObject seed;
    private final Path mediaDir;
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    /** Tests may replace these to make the lucky draw or the calendar day certain. */
    public Random random = new Random();
    public Clock clock = Clock.systemDefaultZone();

    private int nextId = 1;
    public final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    public final Map<Integer, PetRec> pets = new LinkedHashMap<>();
    private final Map<String, Map<Integer, int[]>> inventories = new HashMap<>(); // user -> food id -> {inv id, qty}
    private final List<JsonObject> feedLogs = new ArrayList<>();
    private final Map<String, List<JsonObject>> ledgers = new HashMap<>();
    private final List<Friendship> friendships = new ArrayList<>();
    private final List<FriendReq> friendReqs = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private final List<Listing> listings = new ArrayList<>();
    private final List<JsonObject> albums = new ArrayList<>();
    private final List<JsonObject> schools = new ArrayList<>();
    private final Map<String, List<JsonObject>> growth = new HashMap<>();
    private final Map<String, List<JsonObject>> parentPasswords = new HashMap<>();
    private final List<TaskRec> taskRecs = new ArrayList<>();

    public Backend(int port, Path stubsDir) throws IOException {
        seed = gson.fromJson(Files.readString(stubsDir.resolve("seed.json")), JsonObject.class);
        mediaDir = stubsDir;
        for (JsonElement s : seed.getAsJsonArray("schools")) schools.add(s.getAsJsonObject().deepCopy());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        routes();
    }

    public int port() { return server.getAddress().getPort(); }
    public void start() { server.start(); }
    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8000, Paths.get("stubs"));
        b.start();
        System.out.println("PellaRex backend stand-in on http://127.0.0.1:" + b.port() + "/api/");
    }

    // ── plumbing ────────────────────────────────────────────────

    private void serve(HttpExchange ex) throws IOException {
        int status = 200; Object out;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) { serveMedia(ex, path.substring(7)); return; }
            Req req = new Req();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                String[] p = kv.split("=", 2);
                req.query.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!text.isBlank()) req.body = gson.fromJson(text, JsonObject.class);
            Route found = null;
            for (Route r : routes) {
                Matcher m = r.path.matcher(path);
                if (r.method.equals(ex.getRequestMethod()) && m.matches()) { found = r; req.m = m; break; }
            }
            if (found == null) throw new Refused(404, "未找到");
            synchronized (this) {
                if (found.auth) req.user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
                out = found.handler.handle(req);
            }
            if (out == null) status = 204;
        } catch (Refused r) {
            status = r.status; out = detail(r.getMessage());
        } catch (RuntimeException e) {
            status = 400; out = detail("请求有误: " + e.getMessage());
        }
        if (out == null) { ex.sendResponseHeaders(status, -1); ex.close(); return; }
        byte[] bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private void serveMedia(HttpExchange ex, String name) throws IOException {
        Path file = mediaDir.resolve(name).normalize();
        if (!file.startsWith(mediaDir) || !Files.isRegularFile(file)) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        byte[] bytes = Files.readAllBytes(file);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static JsonObject detail(String text) { return obj("detail", text); }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    private User authenticate(String header) {
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        String username = accessTokens.get(token);
        if (username == null) throw new Refused(401, "身份认证信息未提供或已失效");
        return users.get(username);
    }

    private String now() { return LocalDateTime.now(clock).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).substring(0, 19); }
    private LocalDate today() { return LocalDate.now(clock); }

    private JsonObject find(List<JsonObject> list, int id) {
        for (JsonObject o : list) if (o.get("id").getAsInt() == id) return o;
        throw new Refused(404, "未找到");
    }

    private JsonObject seedItem(String kind, int id) { return find(toList(seed.getAsJsonArray(kind)), id); }

    private static List<JsonObject> toList(JsonArray arr) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : arr) l.add(e.getAsJsonObject());
        return l;
    }

    private User user(String username) {
        User u = users.get(username);
        if (u == null) throw new Refused(404, "用户不存在");
        return u;
    }

    private int setting(String key) { return seed.getAsJsonObject("settings").get(key).getAsInt(); }

    /** Every change of a balance goes through here and is written to the ledger. */
    private void move(User u, int amount, String type, String typeDisplay, String note) {
        if (u.coins + amount < 0) throw new Refused(400, "金币不足");
        u.coins += amount;
        ledgers.computeIfAbsent(u.username, k -> new ArrayList<>()).add(0, obj("id", nextId++, "amount", amount,
                "tx_type", type, "tx_type_display", typeDisplay, "note", note, "created_at", now()));
    }

    private JsonObject msg(String text, User u) { return obj("msg", text, "coins", u.coins); }

    // ── JSON shapes ─────────────────────────────────────────────

    private JsonObject profileJson(User u) {
        JsonObject school = null;
        for (JsonObject s : schools) if (u.schoolId != null && s.get("id").getAsInt() == u.schoolId) school = s;
        return obj("id", u.id, "username", u.username, "student_id", u.studentId, "nickname", u.nickname,
                "school_id", u.schoolId, "school_name", school != null ? school.get("name").getAsString() : "",
                "school_region", school != null && school.has("region") ? school.get("region").getAsString() : "",
                "grade", u.grade, "class_name", u.className, "coins", u.coins, "lucky_points", u.luckyPoints,
                "created_at", u.createdAt);
    }

    private JsonObject tokens(User u) {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, u.username);
        refreshTokens.put(refresh, u.username);
        return obj("access", access, "refresh", refresh, "user", profileJson(u));
    }

    private int expRequired(PetRec p) { return p.level * setting("exp_per_level"); }

    private String[] mood(PetRec p) {
        if (p.health < 30) return new String[]{"sick", "生病"};
        if (p.hunger < 30) return new String[]{"hungry", "饥饿"};
        if (p.happiness < 30) return new String[]{"sad", "难过"};
        if (p.hunger + p.happiness + p.health >= 210) return new String[]{"happy", "开心"};
        return new String[]{"normal", "一般"};
    }

    /** The nest produces its coins once per calendar day, at the first read of that day. */
    private PetRec produce(PetRec p) {
        if (!today().equals(p.nestDay)) {
            p.nestDay = today();
            p.pendingCoins += setting("nest_coins") + p.level;
            p.lastCoinProduced = now();
        }
        return p;
    }

    private JsonObject petJson(PetRec p) {
        produce(p);
        String[] mood = mood(p);
        return obj("id", p.id, "name", p.name, "pet_type", p.typeId,
                "pet_type_name", seedItem("pet_types", p.typeId).get("name").getAsString(),
                "level", p.level, "exp", p.exp, "total_exp", p.totalExp, "exp_required", expRequired(p),
                "hunger", p.hunger, "happiness", p.happiness, "health", p.health, "mood", mood[0],
                "mood_display", mood[1], "is_alive", true, "last_fed", p.lastFed, "created_at", p.createdAt,
                "pending_coins", p.pendingCoins, "last_coin_produced", p.lastCoinProduced, "owner", p.owner);
    }

    private JsonArray petsOf(String username) {
        JsonArray arr = new JsonArray();
        for (PetRec p : pets.values()) if (p.owner.equals(username)) arr.add(petJson(p));
        return arr;
    }

    private PetRec myPet(Req r, int id) {
        PetRec p = pets.get(id);
        if (p == null || !p.owner.equals(r.user.username)) throw new Refused(404, "宠物不存在");
        return p;
    }

    private PetRec newPet(User owner, int typeId, String name) {
        PetRec p = new PetRec();
        p.id = nextId++; p.owner = owner.username; p.typeId = typeId; p.name = name; p.createdAt = now();
        pets.put(p.id, p);
        return p;
    }

    private JsonArray inventoryJson(String username) {
        JsonArray arr = new JsonArray();
        for (Map.Entry<Integer, int[]> e : inventories.getOrDefault(username, Map.of()).entrySet()) {
            if (e.getValue()[1] > 0) arr.add(obj("id", e.getValue()[0], "food", seedItem("foods", e.getKey()), "quantity", e.getValue()[1]));
        }
        return arr;
    }

    /** Feeds pet p with the feeder's inventory item invId: restores (capped at 100), exp, levels. */
    private JsonObject feed(User feeder, PetRec p, int invId) {
        Map.Entry<Integer, int[]> item = null;
        for (Map.Entry<Integer, int[]> e : inventories.getOrDefault(feeder.username, Map.of()).entrySet()) {
            if (e.getValue()[0] == invId && e.getValue()[1] > 0) item = e;
        }
        if (item == null) throw new Refused(400, "背包里没有这个食物");
        JsonObject food = seedItem("foods", item.getKey());
        item.getValue()[1]--;
        p.hunger = Math.min(100, p.hunger + food.get("hunger_restore").getAsInt());
        p.happiness = Math.min(100, p.happiness + food.get("happiness_restore").getAsInt());
        p.health = Math.min(100, p.health + food.get("health_restore").getAsInt());
        int exp = food.get("exp_bonus").getAsInt();
        p.exp += exp; p.totalExp += exp;
        boolean leveledUp = false;
        while (p.exp >= expRequired(p)) { p.exp -= expRequired(p); p.level++; leveledUp = true; }
        p.lastFed = now();
        feedLogs.add(0, obj("pet_id", p.id, "food_icon", food.get("icon").getAsString(), "food_name", food.get("name").getAsString(),
                "feeder", feeder.username, "feeder_nickname", feeder.nickname, "fed_at", now()));
        JsonObject out = petJson(p);
        out.addProperty("leveled_up", leveledUp);
        return out;
    }

    private Friendship friendship(String a, String b) {
        for (Friendship f : friendships) if ((f.a.equals(a) && f.b.equals(b)) || (f.a.equals(b) && f.b.equals(a))) return f;
        return null;
    }

    private Group groupOf(String username) {
        for (Group g : groups) {
            if (g.owner.equals(username)) return g;
            for (Member m : g.members) if (m.accepted && m.username.equals(username)) return g;
        }
        return null;
    }

    private JsonObject memberJson(Member m) {
        return obj("member_id", m.id, "username", m.username, "nickname", users.get(m.username).nickname);
    }

    private JsonObject songJson(JsonObject s) {
        return obj("id", s.get("id"), "name", s.get("name"), "artist", s.get("artist"),
                "url", "http://127.0.0.1:" + port() + "/media/" + s.get("file").getAsString());
    }

    private JsonObject albumJson(JsonObject a) {
        JsonArray songs = new JsonArray();
        for (JsonElement id : a.getAsJsonArray("song_ids")) songs.add(songJson(seedItem("songs", id.getAsInt())));
        return obj("id", a.get("id"), "name", a.get("name"), "song_count", songs.size(), "songs", songs);
    }

    private int coinsToday(String username) {
        int sum = 0;
        for (TaskRec t : taskRecs) if (t.username.equals(username) && today().equals(t.date)) sum += t.coinsGranted;
        return sum;
    }

    /** Task coins stop at the daily limit. */
    private void grant(User u, TaskRec rec) {
        JsonObject task = seedItem("tasks", rec.taskId);
        int room = Math.max(0, setting("daily_limit") - coinsToday(u.username));
        rec.coinsGranted = Math.min(task.get("coins_reward").getAsInt(), room);
        rec.status = "approved";
        if (rec.coinsGranted > 0) move(u, rec.coinsGranted, "task", "任务奖励", task.get("name").getAsString());
    }

    private TaskRec todayRecord(String username, int taskId) {
        for (TaskRec t : taskRecs) if (t.username.equals(username) && t.taskId == taskId && today().equals(t.date)) return t;
        return null;
    }

    private TaskRec newRecord(User u, int taskId, String status) {
        TaskRec rec = new TaskRec();
        rec.id = nextId++; rec.username = u.username; rec.taskId = taskId; rec.date = today(); rec.status = status; rec.createdAt = now();
        taskRecs.add(rec);
        return rec;
    }

    private void checkParentPassword(Req r) {
        List<JsonObject> list = parentPasswords.getOrDefault(r.user.username, List.of());
        if (list.isEmpty()) throw new Refused(400, "请先在个人资料中设置家长密码");
        for (JsonObject pw : list) if (pw.get("password").getAsString().equals(r.str("password"))) return;
        throw new Refused(403, "家长密码错误");
    }

    private String qrBase64(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++)
                for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ── endpoints ───────────────────────────────────────────────

    private void on(String method, String path, boolean auth, Handler h) {
        routes.add(new Route(method, "/api/" + path, auth, h));
    }

    private void routes() {
        // auth
        on("POST", "users/register/", false, r -> {
            String name = r.str("username");
            if (name.isEmpty() || r.str("password").isEmpty()) throw new Refused(400, "用户名和密码不能为空");
            if (users.containsKey(name)) throw new Refused(400, "用户名已存在");
            User u = new User();
            u.id = nextId++; u.username = name; u.password = r.str("password");
            u.nickname = r.str("nickname").isEmpty() ? name : r.str("nickname");
            u.studentId = r.str("student_id"); u.createdAt = now();
            users.put(name, u);
            move(u, setting("start_coins"), "gift", "新手礼包", "注册奖励");
            return tokens(u);
        });
        on("POST", "users/login/", false, r -> {
            User u = users.get(r.str("username"));
            if (u == null || !u.password.equals(r.str("password"))) throw new Refused(401, "用户名或密码错误");
            return tokens(u);
        });
        on("POST", "users/token/refresh/", false, r -> {
            String username = refreshTokens.get(r.str("refresh"));
            if (username == null) throw new Refused(401, "刷新令牌无效或已过期");
            String access = UUID.randomUUID().toString();
            accessTokens.put(access, username);
            return obj("access", access);
        });

        // profile
        on("GET", "users/profile/", true, r -> profileJson(r.user));
        on("PATCH", "users/profile/", true, r -> {
            if (r.body.has("school_id")) {
                int id = r.body.get("school_id").getAsInt();
                find(schools, id);
                r.user.schoolId = id;
            }
            if (r.body.has("nickname")) r.user.nickname = r.str("nickname");
            if (r.body.has("grade")) r.user.grade = r.str("grade");
            if (r.body.has("class_name")) r.user.className = r.str("class_name");
            return profileJson(r.user);
        });

        // pets
        on("GET", "pets/types/", false, r -> seed.getAsJsonArray("pet_types"));
        on("GET", "pets/", true, r -> petsOf(r.user.username));
        on("POST", "pets/", true, r -> {
            JsonObject type = seedItem("pet_types", r.body.get("pet_type").getAsInt());
            if (r.str("name").isEmpty()) throw new Refused(400, "名字不能为空");
            if (type.get("is_shanhaijing").getAsBoolean()) throw new Refused(400, "山海经神兽只能通过幸运抽取获得");
            if (r.user.luckyPoints < type.get("requires_lucky").getAsInt()) {
                throw new Refused(400, "幸运値不足，需要 " + type.get("requires_lucky").getAsInt());
            }
            int cost = type.get("unlock_cost").getAsInt();
            if (r.user.coins < cost) throw new Refused(400, "金币不足，领养需要 " + cost + " 金币");
            if (cost > 0) move(r.user, -cost, "adopt", "领养", "领养 " + type.get("name").getAsString());
            return petJson(newPet(r.user, type.get("id").getAsInt(), r.str("name")));
        });
        on("GET", "pets/(\\d+)/", true, r -> petJson(myPet(r, r.id(1))));
        on("POST", "pets/(\\d+)/chat/", true, r -> {
            PetRec p = myPet(r, r.id(1));
            int turns = r.body.has("history") ? r.body.getAsJsonArray("history").size() / 2 : 0;
            return obj("response", p.name + "（" + mood(p)[1] + "）听到你说「" + r.str("message") + "」，蹭了蹭你！"
                    + (turns > 0 ? "我们已经聊了 " + turns + " 轮啦。" : "这是我们今天的第一句话。"));
        });
        on("POST", "ai-chat/", true, r -> {
            JsonArray history = r.body.has("history") ? r.body.getAsJsonArray("history") : new JsonArray();
            String last = history.size() > 0 ? history.get(history.size() - 2).getAsJsonObject().get("content").getAsString() : "";
            return obj("response", "关于「" + r.str("message") + "」：我是本地助手，共收到 " + (history.size() / 2 + 1)
                    + " 个问题" + (last.isEmpty() ? "。" : "，上一个是「" + last + "」。"));
        });
        on("GET", "pets/inventory/", true, r -> inventoryJson(r.user.username));
        on("GET", "pets/shop/", true, r -> seed.getAsJsonArray("foods"));
        on("POST", "pets/shop/buy/", true, r -> {
            JsonObject food = seedItem("foods", r.body.get("food_id").getAsInt());
            move(r.user, -food.get("price").getAsInt(), "purchase", "购买", "购买 " + food.get("name").getAsString());
            int[] item = inventories.computeIfAbsent(r.user.username, k -> new LinkedHashMap<>())
                    .computeIfAbsent(food.get("id").getAsInt(), k -> new int[]{nextId++, 0});
            item[1]++;
            return msg("购买成功", r.user);
        });
        on("POST", "pets/(\\d+)/feed-inv/(\\d+)/", true, r -> feed(r.user, myPet(r, r.id(1)), r.id(2)));
        on("GET", "pets/(\\d+)/feed-logs/", true, r -> {
            int petId = myPet(r, r.id(1)).id, size = setting("feed_logs_page");
            int page = Integer.parseInt(r.query.getOrDefault("page", "1"));
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject log : feedLogs) if (log.get("pet_id").getAsInt() == petId) mine.add(log);
            JsonArray logs = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) logs.add(mine.get(i));
            return obj("logs", logs, "has_more", page * size < mine.size());
        });
        on("POST", "pets/lucky-draw/", true, r -> {
            if (r.user.luckyPoints < 1) throw new Refused(400, "幸运値不足，放生宰物可获得幸运値");
            r.user.luckyPoints--;
            for (JsonObject type : toList(seed.getAsJsonArray("pet_types"))) {
                if (type.get("is_shanhaijing").getAsBoolean() && random.nextInt(10000) < type.get("lucky_draw_rate").getAsInt()) {
                    r.user.drawnTypeId = type.get("id").getAsInt();
                    return obj("msg", "抄中了！", "got_pet", true, "lucky_points", r.user.luckyPoints,
                            "pet_type_id", r.user.drawnTypeId, "pet_type_name", type.get("name").getAsString());
                }
            }
            int reward = setting("consolation_coins");
            move(r.user, reward, "lucky", "抄取安慰奖", "幸运抄取未中");
            return obj("msg", "很遗憾，这次没有抄中神兽。", "got_pet", false, "lucky_points", r.user.luckyPoints, "coins_reward", reward);
        });
        on("POST", "pets/lucky-draw/claim/", true, r -> {
            Integer typeId = r.user.drawnTypeId;
            if (typeId == null || typeId != r.body.get("pet_type_id").getAsInt()) throw new Refused(400, "没有可领取的神兽");
            r.user.drawnTypeId = null;
            PetRec p = newPet(r.user, typeId, r.str("name"));
            return obj("msg", "「" + p.name + "」已加入你的家族！");
        });
        on("POST", "pets/(\\d+)/release/", true, r -> {
            PetRec p = myPet(r, r.id(1));
            if (p.level < 10) throw new Refused(400, "宰物等级不足 10 级，无法放生");
            int lv = p.level;
            int gained = lv < 20 ? lv * 2 : lv < 50 ? lv * 3 : lv < 100 ? lv * 5 : lv * 8;
            r.user.luckyPoints += gained;
            pets.remove(p.id);
            listings.removeIf(l -> l.petId == p.id);
            return obj("msg", "放生成功", "pet_name", p.name, "lucky_gained", gained, "total_lucky", r.user.luckyPoints);
        });
        on("POST", "pets/(\\d+)/collect-coins/", true, r -> {
            PetRec p = produce(myPet(r, r.id(1)));
            if (p.pendingCoins == 0) throw new Refused(400, "暂无金币可拾取");
            int coins = p.pendingCoins;
            p.pendingCoins = 0;
            move(r.user, coins, "nest", "宠物窝产币", p.name + " 的宠物窝");
            return msg("拾取了 " + coins + " 金币", r.user);
        });

        // market
        on("GET", "pets/market/", true, r -> {
            JsonArray others = new JsonArray(), mine = new JsonArray();
            for (Listing l : listings) {
                if (!"active".equals(l.status)) continue;
                JsonObject j = obj("id", l.id, "pet", petJson(pets.get(l.petId)), "seller_username", l.seller,
                        "seller_nickname", users.get(l.seller).nickname, "price", l.price, "description", l.description,
                        "status", l.status, "status_display", "在售", "listed_at", l.listedAt);
                (l.seller.equals(r.user.username) ? mine : others).add(j);
            }
            return obj("coins", r.user.coins, "listings", others, "my_listings", mine);
        });
        on("POST", "pets/market/list/(\\d+)/", true, r -> {
            PetRec p = myPet(r, r.id(1));
            int price = r.body.get("price").getAsInt();
            if (price <= 0) throw new Refused(400, "价格必须大于 0");
            for (Listing l : listings) if (l.petId == p.id && "active".equals(l.status)) throw new Refused(400, "这只宠物已在出售中");
            Listing l = new Listing();
            l.id = nextId++; l.petId = p.id; l.price = price; l.seller = r.user.username;
            l.description = r.str("description"); l.listedAt = now();
            listings.add(l);
            return msg(p.name + " 已上架", r.user);
        });
        on("POST", "pets/market/buy/(\\d+)/", true, r -> {
            Listing l = listing(r.id(1));
            if (l.seller.equals(r.user.username)) throw new Refused(400, "不能购买自己的宠物");
            PetRec p = pets.get(l.petId);
            move(r.user, -l.price, "market_buy", "市场购买", "购买 " + p.name);
            move(users.get(l.seller), l.price, "market_sell", "市场出售", "出售 " + p.name);
            p.owner = r.user.username;
            l.status = "sold"; l.soldAt = now();
            return msg("购买成功，" + p.name + " 成为你的宠物", r.user);
        });
        on("POST", "pets/market/cancel/(\\d+)/", true, r -> {
            Listing l = listing(r.id(1));
            if (!l.seller.equals(r.user.username)) throw new Refused(403, "只能下架自己的宠物");
            l.status = "cancelled";
            return msg("已下架", r.user);
        });

        // friends
        on("GET", "users/friends/", true, r -> {
            JsonArray friends = new JsonArray(), received = new JsonArray();
            Group mine = groupOf(r.user.username);
            for (Friendship f : friendships) {
                boolean first = f.a.equals(r.user.username);
                if (!first && !f.b.equals(r.user.username)) continue;
                User other = users.get(first ? f.b : f.a);
                friends.add(obj("friendship_id", f.id, "username", other.username, "nickname", other.nickname,
                        "coins", other.coins, "remark", first ? f.remarkA : f.remarkB,
                        "is_intimate", mine != null && mine == groupOf(other.username)));
            }
            for (FriendReq q : friendReqs) {
                if (!q.receiver.equals(r.user.username) || !"pending".equals(q.status)) continue;
                received.add(obj("id", q.id, "sender_username", q.sender, "sender_nickname", users.get(q.sender).nickname,
                        "receiver_username", q.receiver, "receiver_nickname", r.user.nickname, "status", q.status,
                        "status_display", "待处理", "created_at", q.createdAt));
            }
            return obj("friends", friends, "pending_received", received);
        });
        on("GET", "users/qrcode/", true, r -> obj("qrcode_base64", qrBase64(r.user.username), "username", r.user.username));
        on("GET", "users/friends/profile/([^/]+)/", true, r -> {
            User other = friend(r, r.m.group(1));
            JsonArray list = new JsonArray();
            for (PetRec p : pets.values()) {
                if (!p.owner.equals(other.username)) continue;
                list.add(obj("id", p.id, "name", p.name, "pet_type_name", seedItem("pet_types", p.typeId).get("name").getAsString(),
                        "level", p.level, "hunger", p.hunger, "happiness", p.happiness, "health", p.health, "mood", mood(p)[0]));
            }
            return obj("username", other.username, "nickname", other.nickname, "grade", other.grade,
                    "class_name", other.className, "coins", other.coins, "pets", list);
        });
        on("POST", "users/friends/send/", true, r -> {
            User other = newFriend(r);
            for (FriendReq q : friendReqs) {
                if ("pending".equals(q.status) && q.sender.equals(r.user.username) && q.receiver.equals(other.username)) {
                    throw new Refused(400, "已发送过好友请求");
                }
            }
            FriendReq q = new FriendReq();
            q.id = nextId++; q.sender = r.user.username; q.receiver = other.username; q.createdAt = now();
            friendReqs.add(q);
            return obj("msg", "好友请求已发送");
        });
        on("POST", "users/friends/add-by-qr/", true, r -> {
            User other = newFriend(r);
            befriend(r.user.username, other.username);
            return obj("msg", "已添加好友 " + other.nickname);
        });
        on("POST", "users/friends/accept/(\\d+)/", true, r -> {
            FriendReq q = request(r);
            q.status = "accepted";
            if (friendship(q.sender, q.receiver) == null) befriend(q.sender, q.receiver);
            return obj("msg", "已接受");
        });
        on("POST", "users/friends/reject/(\\d+)/", true, r -> {
            request(r).status = "rejected";
            return obj("msg", "已拒绝");
        });
        on("POST", "users/friends/remove/(\\d+)/", true, r -> {
            Friendship f = myFriendship(r);
            friendships.remove(f);
            return obj("msg", "已删除好友");
        });
        on("POST", "users/friends/remark/(\\d+)/", true, r -> {
            Friendship f = myFriendship(r);
            if (f.a.equals(r.user.username)) f.remarkA = r.str("remark"); else f.remarkB = r.str("remark");
            return obj("msg", "备注已保存");
        });
        on("GET", "pets/friends/([^/]+)/", true, r -> {
            User other = friend(r, r.m.group(1));
            return obj("pets", petsOf(other.username), "my_inventory", inventoryJson(r.user.username));
        });
        on("POST", "pets/friends/([^/]+)/(\\d+)/feed/(\\d+)/", true, r -> {
            User other = friend(r, r.m.group(1));
            PetRec p = pets.get(r.id(2));
            if (p == null || !p.owner.equals(other.username)) throw new Refused(404, "宠物不存在");
            return feed(r.user, p, r.id(3));
        });

        // intimate group
        on("GET", "users/intimate/", true, r -> {
            JsonObject out = new JsonObject();
            Group g = groupOf(r.user.username);
            if (g != null) {
                JsonArray members = new JsonArray(), pending = new JsonArray();
                for (Member m : g.members) (m.accepted ? members : pending).add(memberJson(m));
                if (g.owner.equals(r.user.username)) {
                    out.add("owned_group", obj("id", g.id, "name", "亲密关系", "members", members, "pending", pending));
                } else {
                    out.add("joined_group", obj("id", g.id, "name", "亲密关系", "owner", users.get(g.owner).nickname, "members", members));
                }
            }
            JsonArray invites = new JsonArray();
            for (Group other : groups) {
                for (Member m : other.members) {
                    if (!m.accepted && m.username.equals(r.user.username)) {
                        invites.add(obj("member_id", m.id, "owner", users.get(other.owner).nickname, "group_name", "亲密关系"));
                    }
                }
            }
            out.add("pending_invites", invites);
            return out;
        });
        on("POST", "users/intimate/invite/", true, r -> {
            User other = friend(r, r.str("username"));
            Group g = groupOf(r.user.username);
            if (g != null && !g.owner.equals(r.user.username)) throw new Refused(400, "只有群主可以邀请");
            if (g == null) {
                g = new Group();
                g.id = nextId++; g.owner = r.user.username;
                groups.add(g);
            }
            if (accepted(g) >= 10) throw new Refused(400, "亲密关系群最多 10 人");
            for (Member m : g.members) if (m.username.equals(other.username)) throw new Refused(400, "已邀请过该好友");
            Member m = new Member();
            m.id = nextId++; m.username = other.username;
            g.members.add(m);
            return obj("msg", "邀请已发送");
        });
        on("POST", "users/intimate/respond/(\\d+)/", true, r -> {
            for (Group g : groups) {
                for (Member m : g.members) {
                    if (m.id != r.id(1) || m.accepted || !m.username.equals(r.user.username)) continue;
                    if (!"accept".equals(r.str("action"))) { g.members.remove(m); return obj("msg", "已拒绝"); }
                    if (groupOf(r.user.username) != null) throw new Refused(400, "你已在一个亲密关系群中");
                    if (accepted(g) >= 10) throw new Refused(400, "亲密关系群已满");
                    m.accepted = true;
                    return obj("msg", "已加入");
                }
            }
            throw new Refused(404, "邀请不存在");
        });
        on("POST", "users/intimate/remove/(\\d+)/", true, r -> {
            Group g = groupOf(r.user.username);
            if (g == null || !g.owner.equals(r.user.username) || !g.members.removeIf(m -> m.id == r.id(1))) {
                throw new Refused(404, "成员不存在");
            }
            return obj("msg", "已移除");
        });

        // music
        on("GET", "music/songs/", true, r -> {
            String q = r.query.getOrDefault("q", "").trim();
            JsonArray songs = new JsonArray();
            for (JsonObject s : toList(seed.getAsJsonArray("songs"))) {
                if (s.get("name").getAsString().contains(q) || s.get("artist").getAsString().contains(q)) songs.add(songJson(s));
            }
            return obj("songs", songs);
        });
        on("GET", "music/albums/", true, r -> {
            JsonArray arr = new JsonArray();
            for (JsonObject a : albums) if (a.get("owner").getAsString().equals(r.user.username)) arr.add(albumJson(a));
            return arr;
        });
        on("POST", "music/albums/create/", true, r -> {
            if (r.str("name").isEmpty()) throw new Refused(400, "专辑名不能为空");
            JsonObject a = obj("id", nextId++, "name", r.str("name"), "owner", r.user.username, "song_ids", new JsonArray());
            albums.add(a);
            return albumJson(a);
        });
        on("POST", "music/albums/(\\d+)/add/", true, r -> {
            JsonObject a = myAlbum(r);
            int songId = seedItem("songs", r.body.get("song_id").getAsInt()).get("id").getAsInt();
            if (!a.getAsJsonArray("song_ids").contains(gson.toJsonTree(songId))) a.getAsJsonArray("song_ids").add(songId);
            return obj("msg", "已添加");
        });
        on("DELETE", "music/albums/(\\d+)/delete/", true, r -> {
            albums.remove(myAlbum(r));
            return null;
        });

        // growth records and parent passwords
        on("GET", "users/growth/", true, r -> {
            JsonArray arr = new JsonArray();
            growth.getOrDefault(r.user.username, List.of()).forEach(arr::add);
            return arr;
        });
        on("POST", "users/growth/", true, r -> {
            if (r.str("recorded_at").isEmpty()) throw new Refused(400, "日期不能为空");
            JsonObject g = obj("id", nextId++, "recorded_at", r.str("recorded_at"),
                    "height", r.str("height").isEmpty() ? null : r.str("height"),
                    "weight", r.str("weight").isEmpty() ? null : r.str("weight"), "note", r.str("note"), "created_at", now());
            growth.computeIfAbsent(r.user.username, k -> new ArrayList<>()).add(0, g);
            return g;
        });
        on("GET", "users/parent-password/", true, r -> {
            JsonArray arr = new JsonArray();
            for (JsonObject pw : parentPasswords.getOrDefault(r.user.username, List.of())) {
                arr.add(obj("id", pw.get("id"), "label", pw.get("label")));
            }
            return arr;
        });
        on("POST", "users/parent-password/", true, r -> {
            if (r.str("password").isEmpty()) throw new Refused(400, "密码不能为空");
            JsonObject pw = obj("id", nextId++, "label", r.str("label"), "password", r.str("password"));
            parentPasswords.computeIfAbsent(r.user.username, k -> new ArrayList<>()).add(pw);
            return obj("id", pw.get("id"), "label", pw.get("label"));
        });
        on("DELETE", "users/parent-password/(\\d+)/", true, r -> {
            List<JsonObject> list = parentPasswords.getOrDefault(r.user.username, new ArrayList<>());
            list.remove(find(list, r.id(1)));
            return null;
        });

        // tasks and coins
        on("GET", "users/tasks/", true, r -> {
            JsonArray tasks = new JsonArray();
            for (JsonObject t : toList(seed.getAsJsonArray("tasks"))) {
                TaskRec rec = todayRecord(r.user.username, t.get("id").getAsInt());
                JsonObject item = obj("task", t, "can_claim", rec == null && !t.get("is_checkin").getAsBoolean());
                if (rec != null) {
                    item.add("record", obj("id", rec.id, "task", t, "date", rec.date.toString(), "status", rec.status,
                            "status_display", "pending".equals(rec.status) ? "等待家长确认" : "已完成",
                            "coins_granted", rec.coinsGranted, "created_at", rec.createdAt));
                }
                tasks.add(item);
            }
            return obj("tasks", tasks, "coins_today", coinsToday(r.user.username), "daily_limit", setting("daily_limit"));
        });
        on("POST", "users/tasks/checkin/", true, r -> {
            for (JsonObject t : toList(seed.getAsJsonArray("tasks"))) {
                if (!t.get("is_checkin").getAsBoolean()) continue;
                if (todayRecord(r.user.username, t.get("id").getAsInt()) != null) throw new Refused(400, "今天已经签到过了");
                TaskRec rec = newRecord(r.user, t.get("id").getAsInt(), "approved");
                grant(r.user, rec);
                return msg("签到成功，获得 " + rec.coinsGranted + " 金币", r.user);
            }
            throw new Refused(404, "没有签到任务");
        });
        on("POST", "users/tasks/request/(\\d+)/", true, r -> {
            JsonObject t = seedItem("tasks", r.id(1));
            if (t.get("is_checkin").getAsBoolean()) throw new Refused(400, "请使用签到按钮");
            if (todayRecord(r.user.username, r.id(1)) != null) throw new Refused(400, "今天已经领取过这个任务");
            if (t.get("requires_parent_confirm").getAsBoolean()) {
                newRecord(r.user, r.id(1), "pending");
                return msg("已提交，等待家长确认", r.user);
            }
            TaskRec rec = newRecord(r.user, r.id(1), "approved");
            grant(r.user, rec);
            return msg("领取成功，获得 " + rec.coinsGranted + " 金币", r.user);
        });
        on("POST", "users/tasks/confirm/(\\d+)/", true, r -> {
            checkParentPassword(r);
            for (TaskRec rec : taskRecs) {
                if (rec.id == r.id(1) && rec.username.equals(r.user.username) && "pending".equals(rec.status)) {
                    grant(r.user, rec);
                    return msg("家长已确认，获得 " + rec.coinsGranted + " 金币", r.user);
                }
            }
            throw new Refused(404, "没有待确认的任务");
        });
        on("POST", "users/tasks/confirm-all/", true, r -> {
            checkParentPassword(r);
            int n = 0;
            for (TaskRec rec : taskRecs) {
                if (rec.username.equals(r.user.username) && "pending".equals(rec.status)) { grant(r.user, rec); n++; }
            }
            return msg("已确认 " + n + " 个任务", r.user);
        });
        on("GET", "users/coins/", true, r -> {
            JsonArray tx = new JsonArray();
            ledgers.getOrDefault(r.user.username, List.of()).forEach(tx::add);
            return obj("coins", r.user.coins, "transactions", tx);
        });

        // schools
        on("GET", "regions/schools/search/", true, r -> {
            String q = r.query.getOrDefault("q", "").trim();
            if (q.isEmpty()) throw new Refused(400, "请输入关键词");
            JsonArray results = new JsonArray();
            for (JsonObject s : schools) {
                if (!s.get("name").getAsString().contains(q)) continue;
                int count = 0;
                for (User u : users.values()) if (u.schoolId != null && u.schoolId == s.get("id").getAsInt()) count++;
                JsonObject j = s.deepCopy();
                j.addProperty("student_count", count);
                results.add(j);
            }
            return obj("results", results);
        });
        on("POST", "regions/schools/create/", true, r -> {
            if (r.str("name").isEmpty()) throw new Refused(400, "学校名不能为空");
            JsonObject s = obj("id", nextId++, "name", r.str("name"), "region", "", "school_type", r.str("school_type"));
            schools.add(s);
            return s;
        });
    }

    private Listing listing(int id) {
        for (Listing l : listings) if (l.id == id && "active".equals(l.status)) return l;
        throw new Refused(404, "该商品已下架或售出");
    }

    private User friend(Req r, String username) {
        User other = user(username);
        if (friendship(r.user.username, other.username) == null) throw new Refused(403, "你们还不是好友");
        return other;
    }

    private User newFriend(Req r) {
        User other = user(r.str("username"));
        if (other == r.user) throw new Refused(400, "不能添加自己");
        if (friendship(r.user.username, other.username) != null) throw new Refused(400, "你们已经是好友了");
        return other;
    }

    private void befriend(String a, String b) {
        Friendship f = new Friendship();
        f.id = nextId++; f.a = a; f.b = b;
        friendships.add(f);
    }

    private FriendReq request(Req r) {
        for (FriendReq q : friendReqs) {
            if (q.id == r.id(1) && q.receiver.equals(r.user.username) && "pending".equals(q.status)) return q;
        }
        throw new Refused(404, "好友请求不存在");
    }

    private Friendship myFriendship(Req r) {
        for (Friendship f : friendships) {
            if (f.id == r.id(1) && (f.a.equals(r.user.username) || f.b.equals(r.user.username))) return f;
        }
        throw new Refused(404, "好友关系不存在");
    }

    private static int accepted(Group g) {
        int n = 0;
        for (Member m : g.members) if (m.accepted) n++;
        return n;
    }

    private JsonObject myAlbum(Req r) {
        JsonObject a = find(albums, r.id(1));
        if (!a.get("owner").getAsString().equals(r.user.username)) throw new Refused(404, "未找到");
        return a;
    }
}
