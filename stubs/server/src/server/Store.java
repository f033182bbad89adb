package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.SecretKeyFactory;
import javax.imageio.ImageIO;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stands in for the OneDollar app's own API server: the in-memory state (users, products, tickets, draws,
 * comments, messages, notifications, orders, transactions) loaded from seed.json, and the rules that change it.
 * The HTTP side is ApiServer; the socket.io side is SocketHub.
 */
public class Store {
    static final String MEDIA = "http://localhost:" + ApiServer.API_PORT + "/media/";
    static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    /** Cat slot states sent as slot_1..slot_4: the cage refills until time_N, then it is full (uncage), then it can be spun. */
    static final int SLOT_WAIT = 0, SLOT_SPIN = 1, SLOT_FULL = 2;

    static class User {
        int id, gender, totalOrderCount, totalOrderPromote, coins, level, secondChances;
        String username, email, firstName = "", lastName = "", avatar, phone = "", about = "", street1 = "", street2 = "",
                postalCode = "", province = "", city = "", countryId, fbUid = "", fbToken, referralCode, salt, hash, pushToken, verifyCode;
        double credits, discount;
        boolean staff, verified, recharged, surveyDone;
        long created, daily1, daily2, discountUntil;
        int[] slots = {SLOT_SPIN, SLOT_SPIN, SLOT_FULL, SLOT_FULL};
        long[] slotTimes = new long[4];
        Set<Integer> unreadActivity = new LinkedHashSet<>();
    }

    static class Photo {
        int id;
        String image;
        Photo(int id, String image) { this.id = id; this.image = image; }
    }

    static class Bet {
        int id, userId, productId, number;
        long created;
    }

    static class Product {
        int id, categoryId, creatorId, totalTickets, noOfDays;
        int[] winners = new int[3], winNumbers = new int[3];
        boolean[] acknowledged = new boolean[3];
        String title, description = "";
        double ticketPrice = 1, price, retailPrice;
        boolean isNew = true, sponsored;
        long created;
        Long endDate;
        List<Photo> photos = new ArrayList<>();
        List<Bet> bets = new ArrayList<>();
        Map<String, String> location = new HashMap<>();
    }

    /** A product comment (toUser 0) or a private message between a winner and a seller (toUser = recipient). */
    static class Post {
        int id, userId, productId, toUser;
        String text;
        long created;
    }

    static class Notice {
        int id, userId, actorId, productId;
        String verb;
        long created;
        boolean read, win;
    }

    static class Order {
        int id, userId, productId, channel;
        double amount, rewardTokens;
        String transactionId, variation;
        long created;
        boolean free, comboUsed;
    }

    static class Transaction {
        int userId, type;
        double amount, updatedCredits;
        String paypalId;
        long created;
    }

    static class Rating {
        int from, to, type;
        String comment;
        long created;
    }

    final SecureRandom random = new SecureRandom();
    final JsonObject seed;
    final Map<String, byte[]> media = new HashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<Integer, Product> products = new LinkedHashMap<>();
    final Map<Integer, JsonObject> shopProducts = new LinkedHashMap<>();
    final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    final List<Post> posts = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    final List<Transaction> transactions = new ArrayList<>();
    final List<Rating> ratings = new ArrayList<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final Map<String, Long> lastRead = new HashMap<>();
    int nextId = 1000;

    Store(String seedPath) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(seedPath), StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(in).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("images").entrySet()) {
            media.put(e.getKey(), solidPng(e.getValue().getAsString()));
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(o.get("username").getAsString(), o.get("email").getAsString(), str(o, "country"));
            users.remove(u.id);
            u.id = o.get("id").getAsInt();
            users.put(u.id, u);
            setPassword(u, o.get("password").getAsString());
            u.firstName = str(o, "first_name");
            u.lastName = str(o, "last_name");
            u.staff = o.has("staff") && o.get("staff").getAsBoolean();
            u.credits = o.get("credits").getAsDouble();
            u.recharged = o.get("recharged").getAsBoolean();
            u.verified = o.get("verified").getAsBoolean();
            u.gender = o.has("gender") ? o.get("gender").getAsInt() : 0;
            u.city = str(o, "city");
            u.street1 = str(o, "street1");
            u.postalCode = str(o, "postal_code");
            u.province = str(o, "province");
            u.phone = str(o, "phone");
            u.about = str(o, "about");
            u.coins = o.has("coins") ? o.get("coins").getAsInt() : 0;
            u.level = levelFor(u.coins);
            u.created = now - 30 * DAY;
        }
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            categories.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("products")) {
            JsonObject o = e.getAsJsonObject();
            Product p = new Product();
            p.id = o.get("id").getAsInt();
            p.title = o.get("title").getAsString();
            p.description = o.get("description").getAsString();
            p.categoryId = o.get("category").getAsInt();
            p.creatorId = o.get("creator").getAsInt();
            p.sponsored = o.get("sponsored").getAsBoolean();
            p.ticketPrice = o.get("ticket_price").getAsDouble();
            p.price = o.get("price").getAsDouble();
            p.retailPrice = o.get("retail_price").getAsDouble();
            p.totalTickets = o.get("total_tickets").getAsInt();
            p.isNew = o.get("is_new").getAsBoolean();
            p.created = now - o.get("age_days").getAsLong() * DAY;
            if (o.has("days")) {
                p.noOfDays = o.get("days").getAsInt();
                p.endDate = now + p.noOfDays * DAY;
            }
            for (JsonElement ph : o.getAsJsonArray("photos")) {
                p.photos.add(new Photo(nextId++, MEDIA + ph.getAsString()));
            }
            long t = p.created;
            for (JsonElement b : o.getAsJsonArray("bettors")) {
                addBet(p, users.get(b.getAsInt()), t += HOUR);
            }
            if (o.has("winners")) {
                JsonArray w = o.getAsJsonArray("winners");
                for (int k = 0; k < 3; k++) {
                    p.winners[k] = w.get(k).getAsInt();
                    p.acknowledged[k] = true;
                    for (Bet b : p.bets) {
                        if (b.userId == p.winners[k]) { p.winNumbers[k] = b.number; break; }
                    }
                }
            }
            products.put(p.id, p);
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            addPost(e.getAsJsonObject().get("user").getAsInt(), e.getAsJsonObject().get("product").getAsInt(), 0,
                    e.getAsJsonObject().get("comment").getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject o = e.getAsJsonObject();
            addPost(o.get("user").getAsInt(), o.get("product").getAsInt(), o.get("to_user").getAsInt(), o.get("comment").getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("shop_products")) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("orders_count", 0);
            shopProducts.put(o.get("id").getAsInt(), o);
        }
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    double reward(String key) {
        return seed.getAsJsonObject("rewards").get(key).getAsDouble();
    }

    JsonElement setting(String key) {
        return seed.getAsJsonObject("settings").get(key);
    }

    // ---- users and auth

    User newUser(String username, String email, String country) {
        User u = new User();
        u.id = nextId++;
        u.username = username;
        u.email = email;
        u.countryId = country(country) != null ? country(country).get("id").getAsString()
                : seed.getAsJsonArray("countries").get(0).getAsJsonObject().get("id").getAsString();
        u.avatar = MEDIA + "avatar.png";
        u.created = System.currentTimeMillis();
        u.credits = reward("signup");
        u.referralCode = (username.replaceAll("[^A-Za-z0-9]", "") + "XXXX").substring(0, 4).toUpperCase(Locale.US) + u.id;
        users.put(u.id, u);
        return u;
    }

    /** A country by id or by name, or null. */
    JsonObject country(String idOrName) {
        for (JsonElement e : seed.getAsJsonArray("countries")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsString().equalsIgnoreCase(idOrName) || c.get("name").getAsString().equalsIgnoreCase(idOrName)) {
                return c;
            }
        }
        return null;
    }

    void setPassword(User u, String password) throws Exception {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        u.salt = hex(salt);
        u.hash = hash(password, u.salt);
    }

    boolean checkPassword(User u, String password) throws Exception {
        return u.hash != null && u.hash.equals(hash(password, u.salt));
    }

    static String hash(String password, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
        return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    String newToken(User u) {
        byte[] b = new byte[20];
        random.nextBytes(b);
        String token = hex(b);
        tokens.put(token, u);
        return token;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    // ---- bets and draws

    Bet addBet(Product p, User u, long when) {
        Bet b = new Bet();
        b.id = nextId++;
        b.userId = u.id;
        b.productId = p.id;
        b.number = p.bets.size() + 1;
        b.created = when;
        p.bets.add(b);
        return b;
    }

    boolean closed(Product p) {
        return p.winners[0] != 0;
    }

    /** Draws when every ticket is sold, or when the end date passed with tickets sold. */
    void drawIfDue(Product p) {
        boolean ended = p.endDate != null && p.endDate < System.currentTimeMillis();
        if (!closed(p) && !p.bets.isEmpty() && (p.bets.size() >= p.totalTickets || ended)) {
            draw(p);
        }
    }

    /** Random 1st, 2nd and 3rd winners among the ticket holders, one prize per user (0 when too few holders). */
    void draw(Product p) {
        Set<Integer> taken = new LinkedHashSet<>();
        for (int k = 0; k < 3; k++) {
            List<Bet> left = new ArrayList<>();
            for (Bet b : p.bets) {
                if (!taken.contains(b.userId)) left.add(b);
            }
            if (left.isEmpty()) break;
            Bet win = left.get(random.nextInt(left.size()));
            taken.add(win.userId);
            p.winners[k] = win.userId;
            p.winNumbers[k] = win.number;
        }
        String[] places = {"1st", "2nd", "3rd"};
        Set<Integer> bettors = new LinkedHashSet<>();
        for (Bet b : p.bets) bettors.add(b.userId);
        for (int uid : bettors) {
            User u = users.get(uid);
            u.unreadActivity.add(p.id);
            int place = taken.contains(uid) ? new ArrayList<>(taken).indexOf(uid) : -1;
            if (place >= 0) {
                notify(uid, p.creatorId, p.id, "drew you as the " + places[place] + " winner of " + p.title);
            } else {
                u.secondChances++;
            }
        }
        Notice won = notify(p.creatorId, p.winners[0], p.id, "won your " + p.title + ", all tickets are sold");
        if (won != null) won.win = true;
    }

    double award(Product p, int place) {
        double share = place == 1 ? reward("second_award_share") : reward("third_award_share");
        return Math.round(p.totalTickets * p.ticketPrice * share * 100) / 100.0;
    }

    // ---- posts, notifications, badges

    Post addPost(int userId, int productId, int toUser, String text) {
        Post c = new Post();
        c.id = nextId++;
        c.userId = userId;
        c.productId = productId;
        c.toUser = toUser;
        c.text = text;
        c.created = System.currentTimeMillis();
        posts.add(c);
        return c;
    }

    Notice notify(int userId, int actorId, int productId, String verb) {
        if (userId == 0 || userId == actorId) return null;
        Notice n = new Notice();
        n.id = nextId++;
        n.userId = userId;
        n.actorId = actorId;
        n.productId = productId;
        n.verb = verb;
        n.created = System.currentTimeMillis();
        notices.add(n);
        return n;
    }

    long lastRead(int me, int peer, int product) {
        Long t = lastRead.get(me + ":" + peer + ":" + product);
        return t == null ? 0 : t;
    }

    /** The newest message between two users about one product, or null. */
    Post latestMessage(int a, int b, int product) {
        Post last = null;
        for (Post m : posts) {
            if (m.productId == product && m.toUser != 0 && ((m.userId == a && m.toUser == b) || (m.userId == b && m.toUser == a))) {
                last = m;
            }
        }
        return last;
    }

    /** Keys "peer:product" of the conversations where the other party wrote after my last-read mark. */
    Set<String> unreadChats(User me) {
        Set<String> unread = new LinkedHashSet<>();
        for (Post m : posts) {
            if (m.toUser == me.id && m.created > lastRead(me.id, m.userId, m.productId)) {
                unread.add(m.userId + ":" + m.productId);
            }
        }
        return unread;
    }

    // ---- cat spin game

    /** Level reached with the given coins: PREF_REQUIRE_COINS_<n> are the coins each level needs on top of the last. */
    int levelFor(int coins) {
        int level = 0, need = 0;
        for (int n = 1; n <= 8; n++) {
            need += setting("PREF_REQUIRE_COINS_" + n).getAsInt();
            if (coins >= need) level = n;
        }
        return level;
    }

    void refreshSlots(User u) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            if (u.slots[i] == SLOT_WAIT && u.slotTimes[i] <= now) u.slots[i] = SLOT_FULL;
        }
        if (u.discountUntil != 0 && u.discountUntil < now) {
            u.discount = 0;
            u.discountUntil = 0;
        }
    }

    // ---- shop

    double buyingPrice(JsonObject sp) {
        double min = 0;
        for (JsonElement e : sp.getAsJsonArray("uniques")) {
            double b = e.getAsJsonObject().get("buying_price").getAsDouble();
            if (b > 0 && (min == 0 || b < min)) min = b;
        }
        return min > 0 ? min : sp.get("buying_price").getAsDouble();
    }

    JsonObject unique(JsonObject sp, String uniqueId) {
        for (JsonElement e : sp.getAsJsonArray("uniques")) {
            if (e.getAsJsonObject().get("unique_id").getAsString().equals(uniqueId)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The top-level category above the given one. */
    int mainLevel(int categoryId) {
        JsonObject c = categories.get(categoryId);
        while (c != null && c.get("parent").getAsInt() != 0) c = categories.get(c.get("parent").getAsInt());
        return c == null ? 0 : c.get("id").getAsInt();
    }

    /** The newest order of a user whose free combo item (a sister product or a swap) is not used yet. */
    Order openCombo(User u, int productId, int freeItem) {
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (o.userId != u.id || o.free || o.comboUsed || (productId != 0 && o.productId != productId)) continue;
            JsonArray sisters = shopProducts.get(o.productId).getAsJsonArray("sister");
            if (sisters.size() > 0 && (freeItem == 0 || sisters.toString().matches(".*\\b" + freeItem + "\\b.*"))) return o;
        }
        return null;
    }

    Transaction addTransaction(User u, int type, double amount, String paypalId) {
        u.credits = Math.round((u.credits + amount) * 100) / 100.0;
        Transaction t = new Transaction();
        t.userId = u.id;
        t.type = type;
        t.amount = amount;
        t.updatedCredits = u.credits;
        t.paypalId = paypalId;
        t.created = System.currentTimeMillis();
        transactions.add(t);
        return t;
    }

    /** A small placeholder image of one colour ("#RRGGBB"). */
    static byte[] solidPng(String colour) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- dates

    static String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    static String ago(long t) {
        long s = Math.max(0, (System.currentTimeMillis() - t) / 1000);
        if (s < 60) return "just now";
        long[] units = {60, 3600, 86400};
        String[] names = {"minute", "hour", "day"};
        int i = s < 3600 ? 0 : s < 86400 ? 1 : 2;
        long n = s / units[i];
        return n + " " + names[i] + (n == 1 ? "" : "s") + " ago";
    }
}
