package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import server.ApiServer.ApiError;
import server.ApiServer.Html;
import server.ApiServer.Req;
import server.ApiServer.Upload;
import server.Store.Bet;
import server.Store.Notice;
import server.Store.Order;
import server.Store.Photo;
import server.Store.Post;
import server.Store.Product;
import server.Store.Rating;
import server.Store.Transaction;
import server.Store.User;

import static server.ApiServer.obj;
import static server.ApiServer.page;
import static server.Store.ago;
import static server.Store.iso;

/**
 * Stands in for the OneDollar app's own API server: every call the app makes (shared/API.md) plus the paths of
 * its new screens (signup, login, chats won/sold, ratings list, countries, venues search, pages), answered from
 * the Store's state. Transaction types: 1 PayPal top-up, 3 share/rate reward, 7 video or app install, 8 combo swap,
 * 9 survey (Pollfish), 10 2nd/3rd prize, 11 shop order reward, 12 own-survey reward.
 */
class Api {
    final Store s;
    final SocketHub hub;

    Api(Store store, SocketHub hub) {
        this.s = store;
        this.hub = hub;
    }

    // ---- JSON views

    Map<String, Object> user(User u) {
        int likes = 0, dislikes = 0, wins = 0, listings = 0;
        for (Rating r : s.ratings) {
            if (r.to == u.id && r.type > 0) likes++;
            if (r.to == u.id && r.type < 0) dislikes++;
        }
        for (Product p : s.products.values()) {
            if (p.winners[0] == u.id) wins++;
            if (p.creatorId == u.id) listings++;
        }
        return obj("id", u.id, "username", u.username, "first_name", u.firstName, "last_name", u.lastName, "avatar", u.avatar,
                "email", u.email, "phone", u.phone, "about", u.about, "creation_date", iso(u.created), "gender", u.gender,
                "credits", u.credits, "is_email_verified", u.verified, "is_recharged", u.recharged,
                "total_order_promote", u.totalOrderPromote, "total_order_count", u.totalOrderCount, "street1", u.street1,
                "street2", u.street2, "postal_code", u.postalCode, "province", u.province, "city", u.city,
                "country", s.country(u.countryId), "likes_count", likes, "dislikes_count", dislikes, "winners_count", wins,
                "product_listing_count", listings, "fb_uid", u.fbUid, "gp_uid", "");
    }

    Map<String, Object> creator(User u) {
        return obj("id", u.id, "username", u.username, "first_name", u.firstName, "last_name", u.lastName, "avatar", u.avatar);
    }

    Map<String, Object> loginAnswer(User u) {
        Map<String, Object> out = user(u);
        out.put("token", s.newToken(u));
        out.put("is_staff", u.staff);
        out.put("referral_code", u.referralCode);
        return out;
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static List<Object> photos(List<Photo> photos) {
        List<Object> out = new ArrayList<>();
        for (Photo ph : photos) out.add(obj("id", ph.id, "image", ph.image));
        return out;
    }

    Map<String, Object> product(Product p, User viewer) {
        s.drawIfDue(p);
        List<Integer> mine = new ArrayList<>();
        for (Bet b : p.bets) {
            if (viewer != null && b.userId == viewer.id) mine.add(b.number);
        }
        Bet last = p.bets.isEmpty() ? null : p.bets.get(p.bets.size() - 1);
        JsonObject cat = s.categories.get(p.categoryId);
        long now = System.currentTimeMillis();
        return obj("id", p.id, "title", p.title, "category", cat == null ? "" : cat.get("name").getAsString(),
                "description", p.description, "no_of_days", p.noOfDays, "end_date", p.endDate == null ? null : iso(p.endDate),
                "end_date_countdown", p.endDate == null ? null : String.valueOf(Math.max(0, (p.endDate - now) / 1000)),
                "leverage", p.price > 0 ? Math.round(p.retailPrice / p.price * 100) / 100.0 : 1.0, "is_new", p.isNew,
                "ticket_price", money(p.ticketPrice), "price", money(p.price), "retail_price", money(p.retailPrice),
                "sold_tickets", p.bets.size(), "total_tickets", p.totalTickets,
                "winner", p.winners[0] == 0 ? null : user(s.users.get(p.winners[0])), "latest_chat", null,
                "photos", photos(p.photos), "creator", creator(s.users.get(p.creatorId)), "win_number", p.winNumbers[0],
                "current_user_bets", mine, "creation_date", iso(p.created), "creation_date_text", ago(p.created),
                "is_sponsored", p.sponsored, "created_this_week", now - p.created < 7 * Store.DAY,
                "win_second", p.winners[1], "win_third", p.winners[2], "win_second_number", p.winNumbers[1],
                "win_third_number", p.winNumbers[2], "win_second_award", money(s.award(p, 1)), "win_third_award", money(s.award(p, 2)),
                "latest_bet_date_text", last == null ? "" : ago(last.created));
    }

    List<Object> products(List<Product> list, User viewer) {
        List<Object> out = new ArrayList<>();
        for (Product p : list) out.add(product(p, viewer));
        return out;
    }

    Map<String, Object> comment(Post c) {
        return obj("id", c.id, "to_user", null, "comment", c.text, "product", c.productId, "user", user(s.users.get(c.userId)),
                "creation_date", iso(c.created), "creation_date_text", ago(c.created));
    }

    Map<String, Object> message(Post m, User viewer) {
        boolean unread = viewer != null && m.toUser == viewer.id && m.created > s.lastRead(viewer.id, m.userId, m.productId);
        return obj("id", m.id, "to_user", m.toUser, "comment", m.text, "product", m.productId, "user", user(s.users.get(m.userId)),
                "creation_date", iso(m.created), "creation_date_text", ago(m.created), "unread", unread);
    }

    Map<String, Object> whoBet(Bet b) {
        return obj("id", b.id, "user", user(s.users.get(b.userId)), "product", b.productId,
                "product_title", s.products.containsKey(b.productId) ? s.products.get(b.productId).title : "",
                "number", b.number, "creation_date", iso(b.created), "creation_date_text", ago(b.created));
    }

    Map<String, Object> shopItem(JsonObject sp, boolean detail) {
        List<Object> photos = new ArrayList<>();
        for (JsonElement e : sp.getAsJsonArray("photos")) {
            photos.add(obj("id", sp.get("id").getAsInt() * 100 + photos.size(), "image", Store.MEDIA + e.getAsString()));
        }
        double buying = s.buyingPrice(sp), shipping = sp.get("shipping_cost").getAsDouble();
        int catId = sp.get("category").getAsInt();
        User creator = s.users.get(sp.get("creator").getAsInt());
        return obj("id", sp.get("id").getAsInt(), "title", sp.get("title").getAsString(), "description", sp.get("description").getAsString(),
                "store", sp.get("store").getAsString(), "shipping", sp.get("shipping").getAsString(), "photos", photos,
                "uniques", sp.getAsJsonArray("uniques"), "reward_tokens", sp.get("reward_tokens").getAsDouble(), "buying_price", buying,
                "retail_price", sp.get("retail_price").getAsDouble(), "shipping_cost", shipping, "total_buying_price", buying + shipping,
                "orders_count", sp.get("orders_count").getAsInt(),
                "category", obj("id", catId, "name", s.categories.get(catId).get("name").getAsString(), "main_level", s.mainLevel(catId)),
                "creator", detail ? creator(creator) : creator.id);
    }

    Map<String, Object> order(Order o) {
        User u = s.users.get(o.userId);
        return obj("id", o.id, "amount", o.amount, "channel", o.channel, "product", o.productId, "reward_tokens", o.rewardTokens,
                "product_obj", shopItem(s.shopProducts.get(o.productId), false), "transaction_code", "OD" + o.id,
                "transaction_id", o.transactionId, "payer_firstname", u.firstName, "payer_lastname", u.lastName, "payer_email", u.email,
                "creation_date", iso(o.created), "user", user(u), "variation", o.variation);
    }

    Map<String, Object> transaction(Transaction t) {
        return obj("transaction_type", t.type, "amount", t.amount, "updated_credits", t.updatedCredits, "paypal_id", t.paypalId,
                "creation_date", iso(t.created), "creation_date_text", ago(t.created));
    }

    Map<String, Object> category(JsonObject c) {
        return obj("id", c.get("id").getAsInt(), "link", c.get("link").getAsString(), "type", c.get("type").getAsString(),
                "name", c.get("name").getAsString(), "slug", c.get("name").getAsString().toLowerCase(Locale.US).replaceAll("\\W+", "-"),
                "active", true, "parent", c.get("parent").getAsInt(), "main_level", s.mainLevel(c.get("id").getAsInt()),
                "tree_id", s.mainLevel(c.get("id").getAsInt()), "level", c.get("parent").getAsInt() == 0 ? 0 : 1);
    }

    // ---- helpers

    Product productOf(String id) {
        Product p = s.products.get(number(id));
        if (p == null) throw new ApiError(404, "Not found.");
        return p;
    }

    User userOf(Req r, String id) {
        User u = "me".equals(id) ? r.me() : s.users.get(number(id));
        if (u == null) throw new ApiError(404, "Not found.");
        return u;
    }

    static int number(String id) {
        try {
            return (int) Double.parseDouble(id.trim());
        } catch (RuntimeException e) {
            throw new ApiError(400, "Not a number: " + id);
        }
    }

    static String required(Req r, String key) {
        String v = r.p(key);
        if (v == null || v.trim().isEmpty()) throw new ApiError(400, key + " is required.");
        return v.trim();
    }

    Photo savePhoto(Upload up) {
        String ext = up.filename.toLowerCase(Locale.US).endsWith(".png") ? ".png" : ".jpg";
        String name = "u" + (s.nextId++) + ext;
        s.media.put(name, up.data);
        return new Photo(s.nextId++, Store.MEDIA + name);
    }

    List<Product> sorted(List<Product> list, Comparator<Product> order) {
        Collections.sort(list, order);
        return list;
    }

    static final Comparator<Product> NEWEST = new Comparator<Product>() {
        @Override
        public int compare(Product a, Product b) {
            return Long.compare(b.created, a.created);
        }
    };

    /** Applies the form fields of a listing (create and edit), and adds its uploaded photos. */
    void applyListing(Req r, Product p) {
        if (r.p("title") != null) p.title = r.p("title");
        if (r.p("description") != null) p.description = r.p("description");
        if (r.p("category") != null) {
            for (JsonObject c : s.categories.values()) {
                if (c.get("id").getAsString().equals(r.p("category").trim()) || c.get("name").getAsString().equalsIgnoreCase(r.p("category").trim())) {
                    p.categoryId = c.get("id").getAsInt();
                }
            }
        }
        if (r.p("is_new") != null) p.isNew = "1".equals(r.p("is_new").trim()) || "true".equalsIgnoreCase(r.p("is_new").trim());
        if (r.p("price") != null) {
            double price = r.d("price", -1);
            if (price <= 0) throw new ApiError(400, "price must be a positive number.");
            p.price = price;
            p.retailPrice = price;
            // the tickets cover the price; never fewer than already sold
            p.totalTickets = Math.max(p.bets.size() + (p.bets.isEmpty() ? 1 : 0), (int) Math.ceil(price / p.ticketPrice));
        }
        for (Map.Entry<String, String> e : r.body.entrySet()) {
            if (e.getKey().startsWith("location_")) p.location.put(e.getKey(), e.getValue());
        }
        if (r.files.containsKey("photos")) {
            for (Upload up : r.files.get("photos")) p.photos.add(savePhoto(up));
        }
    }

    Product owned(Req r, String id) {
        Product p = productOf(id);
        if (p.creatorId != r.me().id && !r.me().staff) throw new ApiError(403, "You do not have permission to perform this action.");
        return p;
    }

    Map<String, Object> catInfo(User u) {
        s.refreshSlots(u);
        Map<String, Object> info = obj("id", u.id, "user", u.id, "coins", u.coins, "level", u.level,
                "now", iso(System.currentTimeMillis()), "daily_1", iso(u.daily1), "daily_2", iso(u.daily2),
                "discount", u.discountUntil == 0 ? null : u.discount);
        for (int i = 0; i < 4; i++) {
            info.put("slot_" + (i + 1), u.slots[i]);
            info.put("time_" + (i + 1), iso(u.slotTimes[i]));
        }
        return info;
    }

    /** Slot index 0..3 of a cat-spin position 10, 20, 30, 40 (or -1). */
    static int slot(int position) {
        return position % 10 == 0 && position >= 10 && position <= 40 ? position / 10 - 1 : -1;
    }

    Map<String, Object> placeOrder(Req r, User me, JsonObject sp, int channel, String transactionId) {
        Order o = new Order();
        o.id = s.nextId++;
        o.userId = me.id;
        o.productId = sp.get("id").getAsInt();
        o.channel = channel;
        o.transactionId = transactionId;
        o.created = System.currentTimeMillis();
        o.free = channel == 0;
        String uniqueId = r.p("unique_id");
        JsonObject unique = uniqueId == null ? null : s.unique(sp, uniqueId);
        if (uniqueId != null && unique == null) throw new ApiError(400, "Unknown unique_id.");
        if (unique == null && sp.getAsJsonArray("uniques").size() > 0) {
            for (JsonElement e : sp.getAsJsonArray("uniques")) {
                if (e.getAsJsonObject().get("quantity").getAsInt() > 0) {
                    unique = e.getAsJsonObject();
                    break;
                }
            }
        }
        if (unique != null) {
            if (unique.get("quantity").getAsInt() <= 0) throw new ApiError(400, "OUT_OF_STOCK");
            unique.addProperty("quantity", unique.get("quantity").getAsInt() - 1);
            unique.addProperty("product_sold", (unique.has("product_sold") ? unique.get("product_sold").getAsInt() : 0) + 1);
            o.variation = unique.get("unique_id").getAsString();
        }
        double price = unique != null ? unique.get("buying_price").getAsDouble() + unique.get("shipping_cost").getAsDouble()
                : s.buyingPrice(sp) + sp.get("shipping_cost").getAsDouble();
        double promote = r.d("discount_promote", 1);
        o.amount = o.free ? 0 : price;
        o.rewardTokens = o.free ? 0 : Math.round(sp.get("reward_tokens").getAsDouble() * promote * 100) / 100.0;
        s.orders.add(o);
        sp.addProperty("orders_count", sp.get("orders_count").getAsInt() + 1);
        if (!o.free) {
            me.recharged = true;
            me.totalOrderCount++;
            if (promote > 1) me.totalOrderPromote++;
            s.addTransaction(me, 11, o.rewardTokens, channel == 1 ? transactionId : null);
        }
        s.notify(sp.get("creator").getAsInt(), me.id, 0, "ordered " + sp.get("title").getAsString());
        Map<String, Object> out = order(o);
        out.put("updated_credits", me.credits);
        return out;
    }

    // ---- routes

    void register(ApiServer a) {
        // users and auth
        a.on("POST", "users/signup", (r, m) -> {
            String fbToken = r.p("fb_token");
            if (fbToken != null) {
                for (User u : s.users.values()) {
                    if (fbToken.equals(u.fbToken)) return loginAnswer(u);
                }
            }
            String username = required(r, "username"), email = required(r, "email");
            if (fbToken == null) required(r, "password");
            if (s.userByEmail(email) != null) throw new ApiError(400, "A user with that email already exists.");
            User u = s.newUser(username, email, r.p("country") == null ? "" : r.p("country"));
            if (r.p("avatar") != null && r.p("avatar").startsWith("http")) u.avatar = r.p("avatar");
            if (fbToken != null) {
                u.fbToken = fbToken;
                u.fbUid = "fb" + Integer.toHexString(fbToken.hashCode());
                u.verified = true;
            } else {
                s.setPassword(u, r.p("password"));
            }
            u.firstName = username;
            return loginAnswer(u);
        });
        a.on("POST", "users/login", (r, m) -> {
            String fbToken = r.p("fb_token");
            if (fbToken != null && r.p("password") == null) {
                // a sign-in service would vouch for the token: an unknown one is a new user
                for (User u : s.users.values()) {
                    if (fbToken.equals(u.fbToken)) return loginAnswer(u);
                }
                // the sign-in service would hand over the account's email (the app asks for it);
                // this replacement derives one from the Facebook account
                String fbUid = "fb" + Integer.toHexString(fbToken.hashCode());
                User u = s.newUser("fbuser" + s.nextId, r.p("email") == null ? fbUid + "@facebook.local" : r.p("email"), "");
                u.fbToken = fbToken;
                u.fbUid = fbUid;
                u.firstName = u.username;
                u.verified = true;
                return loginAnswer(u);
            }
            User u = s.userByEmail(required(r, "email"));
            if (u == null || !s.checkPassword(u, required(r, "password"))) throw new ApiError(400, "Wrong email or password.");
            return loginAnswer(u);
        });
        a.on("POST", "users/me", (r, m) -> user(r.me()));
        a.on("GET", "users/(\\d+|me)", (r, m) -> user(userOf(r, m.group(1))));
        a.on("PATCH", "users/(\\d+|me)", (r, m) -> {
            User u = userOf(r, m.group(1));
            if (u != r.me()) throw new ApiError(403, "You can only edit your own profile.");
            if (r.p("email") != null && !r.p("email").equalsIgnoreCase(u.email)) {
                if (s.userByEmail(r.p("email")) != null) throw new ApiError(400, "A user with that email already exists.");
                u.email = r.p("email");
                u.verified = false;
            }
            if (r.p("first_name") != null) u.firstName = r.p("first_name");
            if (r.p("last_name") != null) u.lastName = r.p("last_name");
            if (r.p("phone") != null) u.phone = r.p("phone");
            if (r.p("street1") != null) u.street1 = r.p("street1");
            if (r.p("street2") != null) u.street2 = r.p("street2");
            if (r.p("province") != null) u.province = r.p("province");
            if (r.p("postal_code") != null) u.postalCode = r.p("postal_code");
            if (r.p("city") != null) u.city = r.p("city");
            if (r.p("about") != null) u.about = r.p("about");
            u.gender = r.i("gender", u.gender);
            if (r.p("country_id") != null && s.country(r.p("country_id")) != null) {
                u.countryId = s.country(r.p("country_id")).get("id").getAsString();
            }
            if (r.files.containsKey("avatar")) u.avatar = savePhoto(r.files.get("avatar").get(0)).image;
            return user(u);
        });
        a.on("GET", "users/me/badges", (r, m) -> {
            User me = r.me();
            int common = 0;
            for (Notice n : s.notices) {
                if (n.userId == me.id && !n.read) common++;
            }
            return obj("activity", me.unreadActivity.size(), "chat", s.unreadChats(me).size(), "common", common);
        });
        a.on("DELETE", "users/me/badges", (r, m) -> {
            User me = r.me();
            String type = String.valueOf(r.p("badge_type")).toLowerCase(Locale.US);
            Set<Integer> ids = new LinkedHashSet<>();
            for (String id : String.valueOf(r.p("ids")).split(",")) {
                if (id.trim().matches("\\d+")) ids.add(Integer.parseInt(id.trim()));
            }
            int read = 0;
            if (type.contains("common")) {
                for (Notice n : s.notices) {
                    if (n.userId == me.id && !n.read) {
                        n.read = true;
                        read++;
                    }
                }
            } else if (type.contains("chat")) {
                // ids: product ids of the conversations read
                for (String key : s.unreadChats(me)) {
                    String[] peerAndProduct = key.split(":");
                    if (ids.contains(Integer.parseInt(peerAndProduct[1]))) {
                        s.lastRead.put(me.id + ":" + key, System.currentTimeMillis());
                        read++;
                    }
                }
            } else if (type.contains("activity")) {
                for (int id : ids) {
                    if (me.unreadActivity.remove(id)) read++;
                }
            } else {
                throw new ApiError(400, "badge_type must be common, chat or activity.");
            }
            return obj("items_read", read, "result", "OK");
        });
        a.on("GET", "users/me/getnoti", (r, m) -> {
            User me = r.me();
            List<Object> items = new ArrayList<>();
            for (Product p : s.products.values()) {
                int[] wins = new int[3];
                boolean any = false;
                for (int k = 0; k < 3; k++) {
                    if (p.winners[k] == me.id && !p.acknowledged[k]) {
                        wins[k] = me.id;
                        any = true;
                    }
                }
                if (any) items.add(obj("id", p.id, "product", p.id, "win1", wins[0], "win2", wins[1], "win3", wins[2]));
            }
            return page(r, items, 50);
        });
        a.on("POST", "users/me/pushtoken", (r, m) -> {
            User me = r.me();
            if ("unregister".equals(r.p("method"))) {
                if (r.p("pushtoken") == null || r.p("pushtoken").equals(me.pushToken)) me.pushToken = null;
            } else {
                me.pushToken = required(r, "pushtoken");
            }
            return obj("result", "OK");
        });
        a.on("GET", "users/me/notifications", (r, m) -> {
            User me = r.me();
            List<Object> items = new ArrayList<>();
            for (int i = s.notices.size() - 1; i >= 0; i--) {
                Notice n = s.notices.get(i);
                if (n.userId != me.id) continue;
                User actor = s.users.get(n.actorId);
                Product p = s.products.get(n.productId);
                items.add(obj("id", n.id, "product_id", n.productId, "actor", actor == null ? null : user(actor), "verb", n.verb,
                        "product_image", !n.win || p == null || p.photos.isEmpty() ? "" : p.photos.get(0).image,
                        "timestamp", iso(n.created), "timestamp_text", ago(n.created), "unread", !n.read));
            }
            return page(r, items, 10);
        });
        a.on("GET", "users/me/survey", (r, m) -> obj("status", r.me().surveyDone ? 1 : 0));
        a.on("POST", "users/me/survey", (r, m) -> {
            User me = r.me();
            int choice = r.i("choices", -1);
            if (choice < 0 || choice > 3) throw new ApiError(400, "choices must be 0 to 3.");
            if (me.surveyDone) throw new ApiError(400, "Survey already answered.");
            me.surveyDone = true;
            s.addTransaction(me, 12, s.setting("PREF_OWN_SURVEY_REWARD").getAsDouble() / 100, null);
            return obj("status", 1, "choices", choice, "updated_credits", me.credits);
        });
        a.on("GET", "users/me/bets/(in_progress|failed|won)", (r, m) -> {
            User me = r.me();
            List<Product> list = new ArrayList<>();
            for (Product p : s.products.values()) {
                s.drawIfDue(p);
                boolean bet = false, won = false;
                for (Bet b : p.bets) bet |= b.userId == me.id;
                for (int w : p.winners) won |= w == me.id;
                String kind = !s.closed(p) ? "in_progress" : won ? "won" : "failed";
                if (bet && kind.equals(m.group(1))) list.add(p);
            }
            return page(r, products(sorted(list, NEWEST), me), 10);
        });
        a.on("GET", "users/(\\d+|me)/products/(selling|sold)", (r, m) -> {
            User u = userOf(r, m.group(1));
            List<Product> list = new ArrayList<>();
            for (Product p : s.products.values()) {
                s.drawIfDue(p);
                if (p.creatorId == u.id && s.closed(p) == "sold".equals(m.group(2))) list.add(p);
            }
            return page(r, products(sorted(list, NEWEST), r.user), 10);
        });
        a.on("GET", "users/(\\d+|me)/ratings", (r, m) -> {
            User u = userOf(r, m.group(1));
            List<Object> items = new ArrayList<>();
            for (int i = s.ratings.size() - 1; i >= 0; i--) {
                Rating t = s.ratings.get(i);
                if (t.to != u.id) continue;
                items.add(obj("rating_from", user(s.users.get(t.from)), "rating_to", t.to, "comment", t.comment,
                        "rating_type", t.type, "creation_date", iso(t.created), "creation_date_text", ago(t.created)));
            }
            return page(r, items, 10);
        });
        a.on("GET", "users/me/chats/(won|sold)", (r, m) -> {
            User me = r.me();
            final Map<Product, Long> latest = new java.util.HashMap<>();
            List<Product> list = new ArrayList<>();
            for (Product p : s.products.values()) {
                boolean won = "won".equals(m.group(1));
                if (!s.closed(p) || (won ? p.winners[0] != me.id : p.creatorId != me.id)) continue;
                Post last = s.latestMessage(p.winners[0], p.creatorId, p.id);
                latest.put(p, last == null ? 0 : last.created);
                list.add(p);
            }
            Collections.sort(list, (x, y) -> Long.compare(latest.get(y), latest.get(x)));
            List<Object> items = new ArrayList<>();
            for (Product p : list) {
                Map<String, Object> item = product(p, me);
                Post last = s.latestMessage(p.winners[0], p.creatorId, p.id);
                if (last != null) {
                    Map<String, Object> chat = message(last, me);
                    int peer = p.creatorId == me.id ? p.winners[0] : p.creatorId;
                    chat.put("unread", s.unreadChats(me).contains(peer + ":" + p.id));
                    item.put("latest_chat", chat);
                }
                items.add(item);
            }
            return page(r, items, 10);
        });

        // second chance and the cat-spin game
        a.on("GET", "catshowhide", (r, m) -> obj("status", r.user != null && r.user.secondChances > 0 ? 1 : 0));
        a.on("GET", "users/(\\d+|me)/lucky", (r, m) -> {
            User me = r.me();
            if (me.secondChances <= 0) return obj("result", 0, "photo", "", "number", "", "end_day", "");
            me.secondChances--;
            List<Product> open = new ArrayList<>();
            for (Product p : s.products.values()) {
                if (p.sponsored && !s.closed(p) && p.bets.size() < p.totalTickets - 1) open.add(p);
            }
            if (open.isEmpty() || s.random.nextDouble() >= s.reward("lucky_win_chance")) {
                return obj("result", 0, "photo", "", "number", "", "end_day", "");
            }
            // a won second chance is a free ticket on an open sponsored product
            Product p = open.get(s.random.nextInt(open.size()));
            Bet b = s.addBet(p, me, System.currentTimeMillis());
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("MM/dd/yyyy hh:mm:ss", Locale.US);
            return obj("result", 1, "photo", p.photos.isEmpty() ? "" : p.photos.get(0).image, "number", String.valueOf(b.number),
                    "end_day", p.endDate == null ? "" : f.format(new java.util.Date(p.endDate)));
        });
        a.on("GET", "users/me/cat_spin", (r, m) -> {
            List<Object> one = new ArrayList<>();
            one.add(catInfo(r.me()));
            return page(r, one, 10);
        });
        a.on("GET", "users/me/cat_spin/spin/(\\d+)", (r, m) -> {
            User me = r.me();
            s.refreshSlots(me);
            int position = Integer.parseInt(m.group(1)), slot = slot(position);
            long now = System.currentTimeMillis();
            if (position == 1 || position == 2) {
                long next = position == 1 ? me.daily1 : me.daily2;
                if (next > now) throw new ApiError(400, "The daily spin is not ready yet.");
                next = now + (long) (s.reward("daily_spin_hours") * Store.HOUR);
                if (position == 1) me.daily1 = next;
                else me.daily2 = next;
            } else if (slot >= 0 && me.slots[slot] == Store.SLOT_SPIN) {
                me.slots[slot] = Store.SLOT_WAIT;
                me.slotTimes[slot] = now + (long) (s.reward("slot_refill_minutes") * Store.MINUTE);
            } else {
                throw new ApiError(400, "Nothing to spin there.");
            }
            JsonArray prizes = s.seed.getAsJsonObject("rewards").getAsJsonArray("cat_prizes");
            int prize = prizes.get(s.random.nextInt(prizes.size())).getAsInt();
            me.coins += prize;
            me.level = s.levelFor(me.coins);
            return obj("prize", prize, "coins", me.coins, "level", me.level);
        });
        a.on("GET", "users/me/cat_spin/uncage/(\\d+)", (r, m) -> {
            User me = r.me();
            s.refreshSlots(me);
            int slot = slot(Integer.parseInt(m.group(1)));
            if (slot < 0 || me.slots[slot] != Store.SLOT_FULL) throw new ApiError(400, "That cage is not full.");
            me.slots[slot] = Store.SLOT_SPIN;
            return catInfo(me);
        });
        a.on("GET", "users/me/cat_spin/claim", (r, m) -> {
            User me = r.me();
            int percent = s.setting("PREF_DISCOUNT_" + me.level).getAsInt();
            int minutes = s.setting("PREF_DISCOUNT_TIME_" + me.level).getAsInt();
            if (percent <= 0) throw new ApiError(400, "No discount at this level.");
            // claiming spends the coins of the level reached
            me.discount = percent / 100.0;
            me.discountUntil = System.currentTimeMillis() + minutes * Store.MINUTE;
            me.coins = 0;
            me.level = 0;
            return obj("discount", me.discount, "discountTime", minutes);
        });
        a.on("GET", "users/me/cat_spin/stopdiscount", (r, m) -> {
            User me = r.me();
            me.discount = 0;
            me.discountUntil = 0;
            return obj("status", "success");
        });

        // products and bets
        a.on("GET", "products", (r, m) -> {
            List<Product> list = new ArrayList<>();
            String sponsored = r.p("is_sponsored");
            String isNew = r.p("is_new");
            String query = r.p("search_query") == null ? "" : r.p("search_query").trim().toLowerCase(Locale.US);
            int category = r.i("category", 0);
            for (Product p : s.products.values()) {
                s.drawIfDue(p);
                if (sponsored != null && p.sponsored != "1".equals(sponsored.trim())) continue;
                if (isNew != null && p.isNew != "1".equals(isNew.trim())) continue;
                if (category != 0 && p.categoryId != category && s.mainLevel(p.categoryId) != category) continue;
                if (!query.isEmpty() && !(p.title + " " + p.description).toLowerCase(Locale.US).contains(query)) continue;
                list.add(p);
            }
            final String order = String.valueOf(r.p("order_by"));
            if (r.p("order_by") != null && !Arrays.asList("-sold_tickets", "price", "-price", "finish", "-creation_date").contains(order)) {
                throw new ApiError(400, "Unknown order_by.");
            }
            Collections.sort(list, (x, y) -> {
                if (s.closed(x) != s.closed(y)) return s.closed(x) ? 1 : -1;
                switch (order) {
                    case "-sold_tickets": return y.bets.size() - x.bets.size();
                    case "price": return Double.compare(x.price, y.price);
                    case "-price": return Double.compare(y.price, x.price);
                    case "finish": return (x.totalTickets - x.bets.size()) - (y.totalTickets - y.bets.size());
                    default: return Long.compare(y.created, x.created);
                }
            });
            return page(r, products(list, r.user), 10);
        });
        a.on("POST", "products", (r, m) -> {
            User me = r.me();
            Product p = new Product();
            p.id = s.nextId++;
            p.creatorId = me.id;
            // listings of the staff are the sponsored products; everyone else's are club products
            p.sponsored = me.staff;
            p.created = System.currentTimeMillis();
            required(r, "title");
            required(r, "price");
            applyListing(r, p);
            if (p.categoryId == 0) throw new ApiError(400, "category is required.");
            // the app shows a listing by its first photo
            if (p.photos.isEmpty()) throw new ApiError(400, "photos are required.");
            s.products.put(p.id, p);
            return product(p, me);
        });
        a.on("GET", "products/(\\d+)", (r, m) -> product(productOf(m.group(1)), r.user));
        a.on("PATCH", "products/(\\d+)", (r, m) -> {
            Product p = owned(r, m.group(1));
            applyListing(r, p);
            return product(p, r.user);
        });
        a.on("DELETE", "products/(\\d+)", (r, m) -> {
            Product p = owned(r, m.group(1));
            if (s.closed(p)) throw new ApiError(400, "A drawn product can't be deleted.");
            // the ticket holders get their credits back
            for (Bet b : p.bets) s.users.get(b.userId).credits += p.ticketPrice;
            s.products.remove(p.id);
            return obj("result", "OK");
        });
        a.on("DELETE", "productphotos/(\\d+)", (r, m) -> {
            int id = Integer.parseInt(m.group(1));
            for (Product p : s.products.values()) {
                for (Iterator<Photo> it = p.photos.iterator(); it.hasNext(); ) {
                    if (it.next().id == id) {
                        owned(r, String.valueOf(p.id));
                        it.remove();
                        return obj("result", "OK");
                    }
                }
            }
            throw new ApiError(404, "Not found.");
        });
        a.on("GET", "products/(\\d+)/other-users-bet-on", (r, m) -> {
            Product p = productOf(m.group(1));
            Set<Integer> bettors = new LinkedHashSet<>();
            for (Bet b : p.bets) {
                if (r.user == null || b.userId != r.user.id) bettors.add(b.userId);
            }
            List<Product> list = new ArrayList<>();
            for (Product o : s.products.values()) {
                if (o == p || s.closed(o)) continue;
                for (Bet b : o.bets) {
                    if (bettors.contains(b.userId)) {
                        list.add(o);
                        break;
                    }
                }
            }
            return products(list, r.user);
        });
        a.on("GET", "products/bet/lastest", (r, m) -> {
            List<Bet> bets = new ArrayList<>();
            for (Product p : s.products.values()) bets.addAll(p.bets);
            Collections.sort(bets, (x, y) -> Long.compare(y.created, x.created));
            Set<Integer> seen = new LinkedHashSet<>();
            List<Object> items = new ArrayList<>();
            for (Bet b : bets) {
                Product p = s.products.get(b.productId);
                if (s.closed(p) || !seen.add(p.id)) continue;
                items.add(obj("id", p.id, "title", p.title, "photos", photos(p.photos)));
            }
            return page(r, items, 10);
        });
        a.on("GET", "products/bets/last", (r, m) -> {
            List<Bet> bets = new ArrayList<>();
            for (Product p : s.products.values()) bets.addAll(p.bets);
            Collections.sort(bets, (x, y) -> Long.compare(y.created, x.created));
            List<Object> items = new ArrayList<>();
            for (Bet b : bets) items.add(whoBet(b));
            return page(r, items, 20);
        });
        a.on("GET", "products/(\\d+)/bets", (r, m) -> {
            Product p = productOf(m.group(1));
            List<Object> items = new ArrayList<>();
            for (int i = p.bets.size() - 1; i >= 0; i--) items.add(whoBet(p.bets.get(i)));
            return page(r, items, 10);
        });
        a.on("POST", "products/(\\d+)/share", (r, m) -> {
            Product p = productOf(m.group(1));
            // stands in for posting on Facebook: a user with a Facebook token may share a product they won
            boolean shared = r.p("token") != null && !r.p("token").isEmpty() && p.winners[0] == r.me().id;
            return obj("result", shared);
        });
        a.on("GET", "products/(\\d+)/dollars/(\\d)", (r, m) -> {
            User me = r.me();
            Product p = productOf(m.group(1));
            int k = Integer.parseInt(m.group(2)) - 1;
            if (k < 0 || k > 2 || p.winners[k] != me.id) throw new ApiError(400, "Not a winner of that prize.");
            if (!p.acknowledged[k]) {
                p.acknowledged[k] = true;
                if (k > 0) s.addTransaction(me, 10, s.award(p, k), null);
            }
            return obj("result", "OK", "updated_credits", me.credits);
        });
        a.on("POST", "bets", (r, m) -> {
            User me = r.me();
            Product p = productOf(required(r, "product"));
            s.drawIfDue(p);
            if (s.closed(p) || p.bets.size() >= p.totalTickets) throw new ApiError(400, "NO_MORE_TICKETS");
            s.refreshSlots(me);
            double price = Math.round(p.ticketPrice * (1 - me.discount) * 100) / 100.0;
            if (me.credits < price) throw new ApiError(400, "NOT_ENOUGH_CREDITS");
            // credits of a user who never topped up (is_recharged false) are free credits: sponsored products only
            if (!me.recharged && !p.sponsored) throw new ApiError(400, "FREE_CREDITS_FOR_SPONSORED_PRODUCT_ONLY");
            me.credits = Math.round((me.credits - price) * 100) / 100.0;
            Bet b = s.addBet(p, me, System.currentTimeMillis());
            s.drawIfDue(p);
            return obj("updated_credits", me.credits, "product", p.id, "number", b.number, "sold_tickets", p.bets.size());
        });

        // comments and messages
        a.on("GET", "products/(\\d+)/comments", (r, m) -> {
            Product p = productOf(m.group(1));
            List<Object> items = new ArrayList<>();
            for (Post c : s.posts) {
                if (c.productId == p.id && c.toUser == 0) items.add(comment(c));
            }
            return page(r, items, 10);
        });
        a.on("POST", "products/(\\d+)/comments", (r, m) -> {
            User me = r.me();
            Product p = productOf(m.group(1));
            Post c = s.addPost(me.id, p.id, 0, required(r, "comment"));
            s.notify(p.creatorId, me.id, p.id, "commented on your " + p.title);
            Map<String, Object> out = comment(c);
            hub.toRoom(p.id, out);
            return out;
        });
        a.on("GET", "users/(\\d+)/products/(\\d+)/comments", (r, m) -> {
            User me = r.me();
            int peer = userOf(r, m.group(1)).id, product = productOf(m.group(2)).id;
            List<Object> items = new ArrayList<>();
            for (int i = s.posts.size() - 1; i >= 0; i--) {
                Post c = s.posts.get(i);
                if (c.productId == product && ((c.userId == me.id && c.toUser == peer) || (c.userId == peer && c.toUser == me.id))) {
                    items.add(message(c, me));
                }
            }
            // page 1 holds the newest messages, each page oldest first
            Map<String, Object> out = page(r, items, 20);
            Collections.reverse((List<?>) out.get("results"));
            return out;
        });
        a.on("POST", "users/(\\d+)/comments", (r, m) -> {
            User me = r.me(), peer = userOf(r, m.group(1));
            Product p = productOf(required(r, "product"));
            Post c = s.addPost(me.id, p.id, peer.id, required(r, "comment"));
            Map<String, Object> out = message(c, me);
            hub.toUsers(message(c, peer), peer.id);
            if (peer.id != me.id) hub.toUsers(out, me.id);
            return out;
        });
        a.on("POST", "users/(\\d+)/products/(\\d+)/lastread", (r, m) -> {
            User me = r.me();
            s.lastRead.put(me.id + ":" + userOf(r, m.group(1)).id + ":" + productOf(m.group(2)).id, System.currentTimeMillis());
            return obj("result", "OK");
        });

        // app data
        a.on("GET", "categories/test", (r, m) -> {
            List<Object> out = new ArrayList<>();
            for (JsonObject c : s.categories.values()) out.add(category(c));
            return out;
        });
        a.on("GET", "categories", (r, m) -> {
            List<Object> out = new ArrayList<>();
            for (JsonObject c : s.categories.values()) {
                if ("bet".equals(c.get("type").getAsString())) out.add(category(c));
            }
            return out;
        });
        a.on("GET", "settings", (r, m) -> s.seed.getAsJsonObject("settings"));
        a.on("GET", "topuppackages", (r, m) -> s.seed.getAsJsonArray("topup_packages"));
        a.on("GET", "countries", (r, m) -> s.seed.getAsJsonArray("countries"));
        a.on("GET", "pages/(faq|terms)", (r, m) -> new Html(s.seed.getAsJsonObject("pages").get(m.group(1)).getAsString()));
        a.on("GET", "venues/search", (r, m) -> {
            String[] ll = String.valueOf(r.p("ll")).split(",");
            final double lat = ll.length == 2 ? Double.parseDouble(ll[0].trim()) : 0, lng = ll.length == 2 ? Double.parseDouble(ll[1].trim()) : 0;
            String query = r.p("query") == null ? "" : r.p("query").trim().toLowerCase(Locale.US);
            List<Map<String, Object>> venues = new ArrayList<>();
            for (JsonElement e : s.seed.getAsJsonArray("venues")) {
                JsonObject v = e.getAsJsonObject();
                String category = v.get("category").getAsString();
                if (!(v.get("name").getAsString() + " " + category).toLowerCase(Locale.US).contains(query)) continue;
                double vLat = v.get("lat").getAsDouble(), vLng = v.get("lng").getAsDouble();
                double dLat = Math.toRadians(vLat - lat), dLng = Math.toRadians(vLng - lng);
                double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                        + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(vLat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
                int distance = (int) (2 * 6371000 * Math.asin(Math.sqrt(h)));
                List<Object> categories = new ArrayList<>();
                categories.add(obj("id", category.toLowerCase(Locale.US), "name", category, "pluralName", category + "s", "shortName", category,
                        "icon", obj("prefix", Store.MEDIA + "gray.png?size=", "suffix", "")));
                venues.add(obj("id", v.get("id").getAsString(), "name", v.get("name").getAsString(),
                        "location", obj("lat", vLat, "lng", vLng, "distance", distance, "address", v.get("address").getAsString(),
                                "cc", v.get("cc").getAsString(), "city", v.get("city").getAsString(), "state", v.get("state").getAsString(),
                                "country", v.get("country").getAsString()), "categories", categories));
            }
            Collections.sort(venues, (x, y) -> (Integer) ((Map<?, ?>) x.get("location")).get("distance")
                    - (Integer) ((Map<?, ?>) y.get("location")).get("distance"));
            return obj("meta", obj("code", 200), "response", obj("venues", venues));
        });

        // shop
        a.on("GET", "shop/products", (r, m) -> {
            int category = r.i("category", 0);
            List<Object> items = new ArrayList<>();
            for (JsonObject sp : s.shopProducts.values()) {
                if (category == 0 || s.mainLevel(sp.get("category").getAsInt()) == category) items.add(shopItem(sp, false));
            }
            return page(r, items, 10);
        });
        a.on("GET", "shop/products/(\\d+)", (r, m) -> shopItem(shopProduct(m.group(1)), true));
        a.on("GET", "shop/products/(\\d+)/sister", (r, m) -> {
            User me = r.me();
            JsonObject sp = shopProduct(m.group(1));
            Order combo = s.openCombo(me, sp.get("id").getAsInt(), 0);
            if (combo == null) return obj("status", "none", "data", new ArrayList<>(), "countSwap", 0);
            List<Object> data = new ArrayList<>();
            for (JsonElement e : sp.getAsJsonArray("sister")) {
                JsonObject sister = s.shopProducts.get(e.getAsInt());
                data.add(obj("id", sister.get("id").getAsInt(), "photo", Store.MEDIA + sister.getAsJsonArray("photos").get(0).getAsString(),
                        "count", sister.get("orders_count").getAsInt()));
            }
            int swaps = 0;
            for (Transaction t : s.transactions) {
                if (t.type == 8) swaps++;
            }
            // "succsess" is spelled as the app compares it
            return obj("status", "succsess", "data", data, "countSwap", swaps);
        });
        a.on("GET", "shop/check-before-topup", (r, m) -> {
            User me = r.me();
            double spent = 0;
            for (Order o : s.orders) {
                if (o.userId == me.id && o.created > System.currentTimeMillis() - Store.DAY) spent += o.amount;
            }
            return obj("status", spent < s.reward("payment_limit_per_day") ? 1 : 0);
        });
        a.on("POST", "shop/orders", (r, m) -> {
            User me = r.me();
            JsonObject sp = shopProduct(required(r, "product"));
            if (r.p("free_item") != null) {
                Order combo = s.openCombo(me, 0, sp.get("id").getAsInt());
                if (combo == null) throw new ApiError(400, "No free combo item to take.");
                combo.comboUsed = true;
                return placeOrder(r, me, sp, 0, null);
            }
            if (r.p("paypal_id") != null) return placeOrder(r, me, sp, 1, r.p("paypal_id"));
            if (r.p("google_pay_token") != null) return placeOrder(r, me, sp, 2, r.p("google_pay_token"));
            if (r.p("stripe_id") != null) return placeOrder(r, me, sp, 3, r.p("stripe_id"));
            throw new ApiError(400, "paypal_id, google_pay_token, stripe_id or free_item is required.");
        });
        a.on("GET", "shop/orders", (r, m) -> {
            User me = r.me();
            List<Object> items = new ArrayList<>();
            for (int i = s.orders.size() - 1; i >= 0; i--) {
                if (s.orders.get(i).userId == me.id) items.add(order(s.orders.get(i)));
            }
            return page(r, items, 10);
        });
        a.on("POST", "shop/get/dollars", (r, m) -> {
            User me = r.me();
            int type = r.i("transaction_type", 0);
            if (type == 8) {
                // a swap gives credits instead of the free combo item
                Order combo = s.openCombo(me, 0, 0);
                if (combo == null) throw new ApiError(400, "No combo to swap.");
                combo.comboUsed = true;
                s.addTransaction(me, 8, s.reward("swap"), null);
            } else if (type == 7 || type == 9) {
                s.addTransaction(me, type, s.reward(type == 7 ? "video" : "survey"), null);
            } else {
                throw new ApiError(400, "transaction_type must be 7, 8 or 9.");
            }
            return obj("status", "1", "updated_credits", me.credits);
        });

        // transactions, reports, ratings, mail
        a.on("GET", "transactions", (r, m) -> {
            User me = r.me();
            List<Object> items = new ArrayList<>();
            for (int i = s.transactions.size() - 1; i >= 0; i--) {
                if (s.transactions.get(i).userId == me.id) items.add(transaction(s.transactions.get(i)));
            }
            return items;
        });
        a.on("POST", "transactions", (r, m) -> {
            User me = r.me();
            int type = r.i("transaction_type", 0);
            if (type == 1) {
                // a PayPal top-up: the payment's amount when sent, else the default top-up
                Transaction t = s.addTransaction(me, 1, r.d("amount", s.reward("topup_default")), required(r, "paypal_id"));
                me.recharged = true;
                return transaction(t);
            }
            if (type == 3) return transaction(s.addTransaction(me, 3, s.reward("share"), null));
            throw new ApiError(400, "transaction_type must be 1 or 3.");
        });
        a.on("GET", "reporttypes/(product|user)", (r, m) -> s.seed.getAsJsonObject("report_types").getAsJsonArray(m.group(1)));
        a.on("POST", "report/(product|user)", (r, m) -> {
            User me = r.me();
            String kind = m.group(1);
            int target = number(required(r, kind)), type = number(required(r, "report_type"));
            if ("product".equals(kind) ? !s.products.containsKey(target) && !s.shopProducts.containsKey(target) : !s.users.containsKey(target)) {
                throw new ApiError(404, "Not found.");
            }
            Map<String, Object> report = obj("id", s.nextId++, "kind", kind, "target", target, "report_type", type, "user", me.id);
            s.reports.add(report);
            return report;
        });
        a.on("POST", "rating", (r, m) -> {
            User me = r.me();
            int to = number(required(r, "rating_to")), type = r.i("rating_type", 0);
            if (!s.users.containsKey(to) || to == me.id) throw new ApiError(400, "Invalid rating_to.");
            if (type != 1 && type != -1) throw new ApiError(400, "rating_type must be 1 or -1.");
            Rating t = null;
            for (Rating x : s.ratings) {
                if (x.from == me.id && x.to == to) t = x;
            }
            boolean created = t == null;
            if (created) {
                t = new Rating();
                t.from = me.id;
                t.to = to;
                s.ratings.add(t);
            }
            t.type = type;
            t.comment = r.p("comment") == null ? "" : r.p("comment");
            t.created = System.currentTimeMillis();
            return obj("is_created", created);
        });
        a.on("POST", "email/verify", (r, m) -> {
            User me = r.me();
            byte[] code = new byte[8];
            s.random.nextBytes(code);
            me.verifyCode = Store.hex(code);
            // stands in for the mail: the link is printed
            System.out.println("Verification mail to " + me.email + ": " + ApiServer.BASE + "email/verify/" + me.verifyCode + "/");
            return obj("detail", "Verification mail sent.");
        });
        a.on("GET", "email/verify/(\\w+)", (r, m) -> {
            for (User u : s.users.values()) {
                if (m.group(1).equals(u.verifyCode)) {
                    u.verified = true;
                    u.verifyCode = null;
                    return new Html("<html><body><p>Your email " + u.email + " is verified.</p></body></html>");
                }
            }
            throw new ApiError(404, "Unknown verification link.");
        });
        a.on("POST", "merchants/me/email/new-order", (r, m) -> {
            // stands in for the mail to the seller: printed
            System.out.println("New-order mail from " + r.me().email + ": " + r.body);
            return obj("detail", "Mail sent.");
        });
    }

    JsonObject shopProduct(String id) {
        JsonObject sp = s.shopProducts.get(number(id));
        if (sp == null) throw new ApiError(404, "Not found.");
        return sp;
    }
}
