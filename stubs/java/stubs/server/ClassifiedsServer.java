// Stand-in for the app's classifieds server: the REST API that com.ralmevan.geclassifiedkit.api.ApiClient talks to,
// written from ApiClient's calls. In-memory, seeded from stubs/server/seed.json; photos it stores are served under /media/.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.server.ClassifiedsStore.Attribute;
import stubs.server.ClassifiedsStore.Category;
import stubs.server.ClassifiedsStore.City;
import stubs.server.ClassifiedsStore.CommunityNotification;
import stubs.server.ClassifiedsStore.Group;
import stubs.server.ClassifiedsStore.Listing;
import stubs.server.ClassifiedsStore.Node;
import stubs.server.ClassifiedsStore.Notice;
import stubs.server.ClassifiedsStore.Notification;
import stubs.server.ClassifiedsStore.Option;
import stubs.server.ClassifiedsStore.Reply;
import stubs.server.ClassifiedsStore.Report;
import stubs.server.ClassifiedsStore.Review;
import stubs.server.ClassifiedsStore.State;
import stubs.server.ClassifiedsStore.Topic;
import stubs.server.ClassifiedsStore.User;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's REST calls from an in-memory ClassifiedsStore. Each request is parsed into a
 * Req and matched against the routes in the order the constructor registers them. The handler's
 * result is written back: a JsonElement as JSON, an Out as its own status and bytes, and anything
 * else as an empty body. Every read and write of the store runs inside synchronized(store), so
 * requests on the cached thread pool and the public look-ups the chat server calls reach it one at
 * a time. An ApiException goes out as its status with a {message, type} body, and any other
 * runtime failure as a 500.
 */
public class ClassifiedsServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] PUSH_KEYS = {"is_chat_on", "is_announcement_on", "is_favorite_change_on",
            "is_new_follower_on", "is_new_review_on", "is_new_reply_on", "is_new_like_on"};
    // Notification types as the app's NotificationType reads them.
    private static final int N_LINK = 0, N_USER = 1, N_REVIEW = 2, N_CLASSIFIED = 3;

    private final ClassifiedsStore store = new ClassifiedsStore();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    private int nextStatus;
    private String nextBody;

    /** Starts the server on the given port (0 = a free one). */
    public static ClassifiedsServer start(int port) throws IOException {
        ClassifiedsServer s = new ClassifiedsServer();
        s.server = HttpServer.create(new InetSocketAddress(port), 0);
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        ClassifiedsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[classifieds] listening on http://localhost:" + s.getPort() + " (e.g. /api/v6/categories/)");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- public look-ups (also for the chat stand-in) and test hooks ----

    public Integer userIdByToken(String token) {
        synchronized (store) { return token == null ? null : store.tokens.get(token.trim()); }
    }

    public Integer userIdByUsername(String username) {
        synchronized (store) {
            User u = store.userByName(username);
            return u == null ? null : u.id;
        }
    }

    public boolean userExists(int userId) {
        synchronized (store) { return store.user(userId) != null; }
    }

    public boolean blocks(int blockerId, int blockedId) {
        synchronized (store) { return store.blocks.contains(ClassifiedsStore.pair(blockerId, blockedId)); }
    }

    /** The last verification code "sent" to a phone number or e-mail address (also printed to the log). */
    public String lastCode(String target) {
        synchronized (store) { return store.codes.get(target); }
    }

    public Set<String> pushTokens(int userId) {
        synchronized (store) { return new LinkedHashSet<>(store.user(userId).pushTokens); }
    }

    /** Reports received, as "kind:targetId:reporterId:reason". */
    public List<String> reports() {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            for (Report r : store.reports) out.add(r.kind + ":" + r.targetId + ":" + r.reporterId + ":" + r.reason);
            return out;
        }
    }

    /** The next API request (not a media fetch) gets this status and raw body instead of its answer (to try error paths). */
    public void respondNext(int status, String body) {
        synchronized (store) { nextStatus = status; nextBody = body; }
    }

    // ---- HTTP plumbing ----

    private interface Handler { Object handle(Req r) throws IOException; }

    private static class Route {
        final String method; final Pattern pattern; final Handler handler;
        Route(String m, String p, Handler h) { method = m; pattern = Pattern.compile(p); handler = h; }
    }

    private static class ApiException extends RuntimeException {
        final int status; final String type;
        ApiException(int status, String message) { this(status, null, message); }
        ApiException(int status, String type, String message) { super(message); this.status = status; this.type = type; }
    }

    /** A non-200 answer, or raw bytes. */
    private static class Out {
        final int status; final String type; final byte[] bytes;
        Out(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
    }

    private static Out created(JsonElement json) {
        return new Out(201, "application/json", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private class Req {
        final String method, base;
        final Map<String, List<String>> query, form = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Integer userId;
        final String clientVersion, token;
        Matcher path;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            query = parseUrlEncoded(ex.getRequestURI().getRawQuery());
            clientVersion = ex.getRequestHeaders().getFirst("X-Client-Version");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : null;
            userId = token != null ? store.tokens.get(token) : null;
            byte[] body = Multipart.readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                for (Multipart.Part p : Multipart.parts(body, contentType)) {
                    if (p.filename != null) files.put(p.name, p.bytes);
                    else form.computeIfAbsent(p.name, k -> new ArrayList<>()).add(new String(p.bytes, StandardCharsets.UTF_8));
                }
            } else if (body.length > 0) {
                form.putAll(parseUrlEncoded(new String(body, StandardCharsets.UTF_8)));
            }
        }

        int id(int group) { return Integer.parseInt(path.group(group)); }

        User requireUser() {
            User u = viewer();
            if (u == null) throw new ApiException(401, "Authentication credentials were not provided.");
            return u;
        }

        User viewer() { return userId != null ? store.user(userId) : null; }

        String q(String name) { List<String> v = query.get(name); return v == null || v.isEmpty() ? null : v.get(0); }

        String f(String name) { List<String> v = form.get(name); return v == null || v.isEmpty() ? null : v.get(0); }

        String required(String name) {
            String v = f(name);
            if (v == null || v.trim().isEmpty()) throw new ApiException(400, "The field " + name + " is required.");
            return v.trim();
        }

        int intParam(String value, String name, int fallback) {
            if (value == null || value.isEmpty()) return fallback;
            try { return Integer.parseInt(value.trim()); } catch (NumberFormatException e) { throw new ApiException(400, name + " must be a number."); }
        }
    }

    private static Map<String, List<String>> parseUrlEncoded(String s) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] bytes;
        try {
            Object result;
            synchronized (store) {
                if (nextStatus != 0 && ex.getRequestURI().getRawPath().startsWith("/api/")) {
                    result = new Out(nextStatus, "application/json", nextBody.getBytes(StandardCharsets.UTF_8));
                    nextStatus = 0;
                } else {
                    result = dispatch(new Req(ex), ex.getRequestURI().getRawPath());
                }
            }
            if (result instanceof Out) {
                status = ((Out) result).status;
                type = ((Out) result).type;
                bytes = ((Out) result).bytes;
            } else if (result instanceof JsonElement) {
                bytes = GSON.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
            } else {
                bytes = new byte[0];
            }
        } catch (ApiException e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("message", e.getMessage());
            if (e.type != null) error.addProperty("type", e.type);
            bytes = GSON.toJson(error).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            bytes = "{\"message\":\"Internal server error.\"}".getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[classifieds] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object dispatch(Req r, String path) throws IOException {
        String min = store.data.minimumClientVersion;
        if (min != null && r.clientVersion != null && compareVersions(r.clientVersion, min) < 0) {
            throw new ApiException(400, "upgrade", "This version is no longer supported. Please upgrade to " + min + " or later.");
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(r.method)) continue;
            r.path = m;
            return route.handler.handle(r);
        }
        throw pathKnown ? new ApiException(405, "Method not allowed.") : new ApiException(404, "Not found.");
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? leadingInt(x[i]) : 0, i < y.length ? leadingInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static int leadingInt(String s) {
        String digits = s.replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private void route(String method, String path, Handler h) {
        routes.add(new Route(method, path, h));
    }

    private static <T> JsonArray page(List<T> items, Req r, Function<T, JsonElement> view) {
        int offset = Math.max(0, r.intParam(r.q("offset"), "offset", 0));
        int limit = Math.max(0, Math.min(100, r.intParam(r.q("limit"), "limit", 20)));
        JsonArray out = new JsonArray();
        for (int i = offset; i < items.size() && i < offset + limit; i++) out.add(view.apply(items.get(i)));
        return out;
    }

    private static <T> List<T> filter(List<T> items, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (T t : items) if (p.test(t)) out.add(t);
        return out;
    }

    private static <T> List<T> newestFirst(List<T> items, Function<T, Date> date) {
        List<T> out = new ArrayList<>(items);
        out.sort(Comparator.comparing(date, Comparator.nullsLast(Comparator.reverseOrder())));
        return out;
    }

    /** Adds the item, or takes it away where it was there; whether it is there now. */
    private static <T> boolean toggle(Set<T> set, T item) {
        if (set.add(item)) return true;
        set.remove(item);
        return false;
    }

    /** The same for a list of [a, b] pairs. */
    private static boolean toggle(List<int[]> pairs, int a, int b) {
        if (pairs.removeIf(f -> f[0] == a && f[1] == b)) return false;
        pairs.add(new int[]{a, b});
        return true;
    }

    private static <T> T first(List<T> items, Predicate<T> p) {
        for (T t : items) if (p.test(t)) return t;
        return null;
    }

    private static <T> T found(T t, String what) {
        if (t == null) throw new ApiException(404, what + " not found.");
        return t;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---- JSON views (keys as the app's models read them) ----

    private String media(Req r, Integer photoId) {
        return photoId == null ? null : r.base + "/media/" + photoId + ".jpg";
    }

    private JsonObject profileJson(Req r, User u) {
        // Profile: avatar URL and the three badges (shown as verified e-mail, phone and identity).
        JsonObject o = new JsonObject();
        o.addProperty("avatar", media(r, u.avatarPhotoId));
        o.addProperty("is_expired", u.emailVerified);
        o.addProperty("is_promoted", u.phoneVerified);
        o.addProperty("is_open", u.identityVerified);
        return o;
    }

    private JsonObject userJson(Req r, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        o.addProperty("date_joined", iso(u.dateJoined));
        o.add("profile", profileJson(r, u));
        return o;
    }

    private int followerCount(User u) {
        return filter(store.data.followships, f -> f[1] == u.id).size();
    }

    private int followingCount(User u) {
        return filter(store.data.followships, f -> f[0] == u.id).size();
    }

    private JsonObject detailedUserJson(Req r, User u) {
        User me = r.viewer();
        JsonObject o = userJson(r, u);
        List<Review> reviews = filter(store.data.reviews, x -> x.toUserId == u.id);
        float sum = 0;
        for (Review x : reviews) sum += x.rating;
        o.addProperty("is_admin", u.isAdmin);
        o.addProperty("rating", reviews.isEmpty() ? 0 : sum / reviews.size());
        o.addProperty("review_count", reviews.size());
        o.addProperty("following_status", me != null && store.follows(me.id, u.id));
        o.addProperty("following_count", followingCount(u));
        o.addProperty("follower_count", followerCount(u));
        o.addProperty("blocking_status", me != null && store.blocks.contains(ClassifiedsStore.pair(me.id, u.id)));
        o.addProperty("reviewing_status", me != null && !filter(reviews, x -> x.fromUserId == me.id).isEmpty());
        return o;
    }

    private JsonObject cityJson(City c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        return o;
    }

    private JsonObject countryJson() {
        JsonObject o = new JsonObject();
        o.addProperty("code", store.data.country.code);
        o.addProperty("name", store.data.country.name);
        return o;
    }

    private JsonObject regionJson(State s) {
        JsonObject o = new JsonObject();
        o.addProperty("name", s.name);
        JsonArray cities = new JsonArray();
        for (City c : s.cities) cities.add(cityJson(c));
        o.add("cities", cities);
        o.add("country", countryJson());
        return o;
    }

    private JsonObject accountJson(Req r, User u) {
        JsonObject o = userJson(r, u);
        o.addProperty("email", u.email);
        o.addProperty("phone_number", u.phoneNumber);
        JsonObject avatar = new JsonObject();
        avatar.addProperty("url", media(r, u.avatarPhotoId));
        o.add("avatar", avatar);
        City city = store.city(u.cityId);
        JsonObject settings = new JsonObject();
        settings.addProperty("locale", u.locale);
        if (city != null) settings.add("city", cityJson(city));
        o.add("settings", settings);
        State state = store.stateOf(u.cityId);
        if (state != null) {
            JsonObject location = new JsonObject();
            location.addProperty("name", city.name);
            location.add("region", regionJson(state));
            o.add("location", location);
        }
        o.addProperty("is_email_verified", u.emailVerified);
        o.addProperty("is_phone_verified", u.phoneVerified);
        o.addProperty("is_identity_verified", u.identityVerified);
        o.addProperty("is_verified", u.emailVerified || u.phoneVerified || u.identityVerified);
        o.addProperty("follower_count", followerCount(u));
        o.addProperty("following_count", followingCount(u));
        List<Notification> unread = filter(store.data.notifications, n -> n.userId == u.id && !n.read);
        o.addProperty("unread_notification_count", unread.size());
        o.addProperty("unread_community_notification_count",
                filter(store.data.communityNotifications, n -> n.userId == u.id && !n.read).size());
        o.addProperty("new_follower_count", filter(unread, n -> n.type == N_USER).size());
        o.addProperty("new_review_count", filter(unread, n -> n.type == N_REVIEW).size());
        // This is a fixed 0 here: chat messages are not counted for the account.
        o.addProperty("unread_message_count", 0);
        return o;
    }

    private JsonObject categoryJson(Req r, Category c, boolean withSubcategories) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("icon_url", media(r, c.iconPhotoId));
        o.addProperty("featured", c.featured);
        if (withSubcategories) {
            JsonArray subs = new JsonArray();
            for (Category s : store.data.categories) if (s.parentId == c.id) subs.add(categoryJson(r, s, true));
            o.add("subcategories", subs);
        }
        return o;
    }

    private static final String[] STATUS_TEXT = {"Active", "Reserved", "Sold"};

    private JsonObject listingBase(Req r, Listing l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        Category c = store.category(l.categoryId);
        if (c != null) o.add("category", categoryJson(r, c, false));
        o.addProperty("title", l.title);
        o.addProperty("price", l.price);
        o.addProperty("currency_symbol", store.data.country.currencySymbol);
        o.addProperty("status", l.status);
        o.addProperty("status_description", STATUS_TEXT[l.status]);
        o.addProperty("date_created", iso(l.dateCreated));
        o.addProperty("thumbnail_url", l.photoIds.isEmpty() ? null : media(r, l.photoIds.get(0)));
        return o;
    }

    private JsonObject listingJson(Req r, Listing l) {
        JsonObject o = listingBase(r, l);
        o.add("user", userJson(r, store.user(l.userId)));
        return o;
    }

    private JsonObject classifiedJson(Req r, Listing l) {
        User me = r.viewer();
        JsonObject o = listingBase(r, l);
        o.add("user", detailedUserJson(r, store.user(l.userId)));
        o.addProperty("description", l.description);
        o.addProperty("address", l.address);
        o.addProperty("place_name", l.placeName);
        o.addProperty("latitude", l.latitude);
        o.addProperty("longitude", l.longitude);
        o.addProperty("postal_code", l.postalCode);
        o.addProperty("phone_number", l.phoneNumber);
        o.addProperty("is_favorite", me != null && store.favorited(me.id, l.id));
        o.addProperty("favorite_count", filter(store.data.favorites, f -> f[1] == l.id).size());
        JsonArray photos = new JsonArray();
        for (Integer id : l.photoIds) {
            JsonObject p = new JsonObject();
            p.addProperty("id", id);
            p.addProperty("image_url", media(r, id));
            photos.add(p);
        }
        o.add("photos", photos);
        // AttributeValue: attribute, value, integer_value, boolean_value, date_value, options [{selected, option}]
        JsonArray values = new JsonArray();
        for (Map.Entry<Integer, List<String>> e : l.attributes.entrySet()) {
            Attribute a = store.attribute(store.category(l.categoryId), e.getKey());
            if (a == null) continue;
            JsonObject v = new JsonObject();
            v.add("attribute", attributeJson(a, a.options));
            String first = e.getValue().isEmpty() ? null : e.getValue().get(0);
            if (a.fieldType == 2) v.addProperty("integer_value", numeric(first));
            else if (a.fieldType == 3) v.addProperty("boolean_value", Boolean.parseBoolean(first));
            else if (a.fieldType == 4) v.addProperty("value", first);
            if (a.options != null) {
                JsonArray options = new JsonArray();
                for (Option op : a.options) {
                    JsonObject sel = new JsonObject();
                    sel.addProperty("selected", e.getValue().contains(String.valueOf(op.id)));
                    sel.add("option", GSON.toJsonTree(op));
                    options.add(sel);
                }
                v.add("options", options);
            } else if (a.fieldType != 2 && a.fieldType != 3) {
                v.addProperty("value", first);
            }
            values.add(v);
        }
        o.add("attributes", values);
        return o;
    }

    private JsonObject attributeJson(Attribute a, List<Option> options) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("description", a.description);
        o.addProperty("type", a.type);
        o.addProperty("field_type", a.fieldType);
        o.addProperty("unit", a.unit);
        o.addProperty("max_length", a.maxLength);
        o.addProperty("required", a.required);
        if (options != null) o.add("options", GSON.toJsonTree(options));
        return o;
    }

    private JsonObject reviewJson(Req r, Review v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", v.id);
        o.add("user", userJson(r, store.user(v.fromUserId)));
        o.addProperty("content", v.content);
        o.addProperty("rating", v.rating);
        o.addProperty("date_created", iso(v.dateCreated));
        return o;
    }

    private JsonObject notificationJson(Req r, Notification n) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("type", n.type);
        o.addProperty("link", n.link);
        if (n.fromUserId != null && store.user(n.fromUserId) != null) o.add("user", detailedUserJson(r, store.user(n.fromUserId)));
        if (n.classifiedId != null && store.listing(n.classifiedId) != null) o.add("classified", listingJson(r, store.listing(n.classifiedId)));
        if (n.categoryId != null && store.category(n.categoryId) != null) o.add("category", categoryJson(r, store.category(n.categoryId), true));
        o.addProperty("message", n.message);
        o.addProperty("created_at", iso(n.createdAt));
        return o;
    }

    private JsonObject communityNotificationJson(CommunityNotification n) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("topic_id", n.topicId);
        o.addProperty("message", n.message);
        o.addProperty("created_at", iso(n.createdAt));
        return o;
    }

    private JsonObject communityUserJson(Req r, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("nickname", u.username);
        o.addProperty("avatar", media(r, u.avatarPhotoId));
        return o;
    }

    private JsonObject nodeJson(Node n) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("name", n.name);
        o.addProperty("description", n.description);
        o.addProperty("topic_count", filter(store.data.topics, t -> t.nodeId == n.id).size());
        return o;
    }

    private JsonObject simpleTopicJson(Req r, Topic t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("title", t.title);
        o.add("user", communityUserJson(r, store.user(t.userId)));
        o.add("node", nodeJson(store.node(t.nodeId)));
        o.addProperty("reply_count", filter(store.data.replies, x -> x.topicId == t.id).size());
        o.addProperty("like_count", t.likes.size());
        o.addProperty("date_created", iso(t.dateCreated));
        return o;
    }

    private JsonObject topicJson(Req r, Topic t) {
        User me = r.viewer();
        JsonObject o = simpleTopicJson(r, t);
        o.addProperty("content", t.content);
        o.addProperty("is_favorite", me != null && t.favorites.contains(me.id));
        o.addProperty("is_liked", me != null && t.likes.contains(me.id));
        return o;
    }

    private JsonObject replyJson(Req r, Reply x) {
        User me = r.viewer();
        JsonObject o = new JsonObject();
        o.addProperty("id", x.id);
        o.addProperty("topic_id", x.topicId);
        o.add("user", communityUserJson(r, store.user(x.userId)));
        o.addProperty("content", x.content);
        o.addProperty("like_count", x.likes.size());
        o.addProperty("is_liked", me != null && x.likes.contains(me.id));
        o.addProperty("date_created", iso(x.dateCreated));
        return o;
    }

    private JsonObject replyWithTopicJson(Req r, Reply x) {
        JsonObject o = replyJson(r, x);
        o.add("topic", simpleTopicJson(r, store.topic(x.topicId)));
        return o;
    }

    private static String iso(Date d) {
        return d == null ? null : d.toInstant().toString();
    }

    private static int numeric(String s) {
        try { return (int) Double.parseDouble(s.replaceAll("[^0-9.\\-]", "")); } catch (RuntimeException e) { return 0; }
    }

    private static JsonObject flag(String key, boolean value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    // ---- endpoints ----

    private ClassifiedsServer() {
        route("GET", "/media/(\\d+)\\.jpg", r -> {
            ClassifiedsStore.Photo p = found(store.photos.get(r.id(1)), "Photo");
            return new Out(200, p.contentType, p.bytes);
        });

        // Config, banners, ads, places
        route("GET", "/api/v2/config/", r -> {
            JsonObject o = new JsonObject();
            // Ads start switched off. Only a feature-flags entry whose country code matches
            // country_code (case ignored) and whose platform equals platform turns them on, and
            // the last such entry wins.
            o.addProperty("banner_ad_enabled", false);
            o.addProperty("native_ad_enabled", false);
            for (ClassifiedsStore.FeatureFlags f : store.data.featureFlags) {
                if (f.countryCode.equalsIgnoreCase(String.valueOf(r.q("country_code"))) && f.platform.equals(r.q("platform"))) {
                    o.addProperty("banner_ad_enabled", f.bannerAdEnabled);
                    o.addProperty("native_ad_enabled", f.nativeAdEnabled);
                }
            }
            return o;
        });
        route("GET", "/api/v2/banners/", r -> {
            JsonArray out = new JsonArray();
            for (ClassifiedsStore.Banner b : store.data.banners) {
                JsonObject o = new JsonObject();
                o.addProperty("id", b.id);
                o.addProperty("type", b.type);
                o.addProperty("image_url", media(r, b.imagePhotoId));
                o.addProperty("link", b.link);
                if (b.userId != null) o.add("user", userJson(r, store.user(b.userId)));
                if (b.classifiedId != null) o.add("classified", listingJson(r, store.listing(b.classifiedId)));
                if (b.categoryId != null) o.add("category", categoryJson(r, store.category(b.categoryId), true));
                out.add(o);
            }
            return out;
        });
        route("GET", "/api/v2/access-banner/(\\d+)/", r -> {
            found(first(store.data.banners, x -> x.id == r.id(1)), "Banner").accessCount++;
            return "";
        });
        route("GET", "/api/v2/ads/", r -> {
            JsonArray out = new JsonArray();
            for (ClassifiedsStore.Ad a : store.data.ads) {
                JsonObject o = new JsonObject();
                o.addProperty("id", a.id);
                o.addProperty("url", a.url);
                o.addProperty("image_url", media(r, a.imagePhotoId));
                out.add(o);
            }
            return out;
        });
        route("GET", "/api/v2/access-ad/(\\d+)/", r -> {
            found(first(store.data.ads, x -> x.id == r.id(1)), "Ad").accessCount++;
            return "";
        });
        route("GET", "/api/v2/states-cities/", r -> {
            JsonArray out = new JsonArray();
            if (r.intParam(r.q("country_id"), "country_id", store.data.country.id) == store.data.country.id) {
                for (State s : store.data.states) out.add(regionJson(s));
            }
            return out;
        });
        route("GET", "/api/v2/stores/", r -> GSON.toJsonTree(store.data.stores));

        // Accounts
        route("POST", "/api/v2/register/", r -> {
            if (!"true".equals(r.f("agreement"))) throw new ApiException(400, "You must accept the terms of service.");
            String password = r.f("password1");
            if (password == null || password.isEmpty()) throw new ApiException(400, "The field password1 is required.");
            if (!password.equals(r.f("password2"))) throw new ApiException(400, "The two password fields didn't match.");
            if (password.length() < 6) throw new ApiException(400, "The password must have at least 6 characters.");
            User u = newUser(r, r.required("email"), r.required("username"), r.f("city_id"));
            u.password = password;
            return created(authJson(r, u));
        });
        route("POST", "/api/v2/login/", r -> {
            String name = r.required("username");
            User u = store.userByName(name);
            if (u == null) u = first(store.data.users, x -> name.equalsIgnoreCase(x.email));
            if (u == null || u.password == null || !u.password.equals(r.f("password"))) {
                throw new ApiException(400, "Unable to log in with provided credentials.");
            }
            return authJson(r, u);
        });
        route("GET", "/api/v2/logout/", r -> {
            if (r.token != null) store.tokens.remove(r.token);
            return "";
        });
        // The access token is never checked with Facebook here. It is only compared with the token
        // stored on a user, so any string that no user holds can register a new account.
        route("POST", "/api/v2/facebook-auth-register/", r -> {
            String accessToken = r.required("access_token");
            if (!filter(store.data.users, x -> accessToken.equals(x.facebookToken)).isEmpty()) {
                throw new ApiException(400, "This Facebook account is already registered.");
            }
            User u = newUser(r, r.required("email"), r.required("username"), r.f("city_id"));
            u.facebookToken = accessToken;
            if (r.files.containsKey("avatar")) u.avatarPhotoId = store.addPhoto(r.files.get("avatar"), "image/jpeg");
            return created(authJson(r, u));
        });
        // Any access_token that matches no stored user gives signup_required true rather than an
        // error, and no check is made with Facebook.
        route("POST", "/api/v2/facebook-auth-login/", r -> {
            String accessToken = r.required("access_token");
            User u = first(store.data.users, x -> accessToken.equals(x.facebookToken));
            if (u == null) return flag("signup_required", true);
            JsonObject o = authJson(r, u);
            o.addProperty("signup_required", false);
            return o;
        });
        route("POST", "/api/v2/gcm-device-token/", r -> {
            r.requireUser().pushTokens.add(r.required("device_token"));
            return "";
        });
        route("GET", "/api/v2/me/", r -> accountJson(r, r.requireUser()));
        route("POST", "/api/v4/me/", r -> {
            User u = r.requireUser();
            String email = r.required("email"), username = r.required("username");
            checkFree(username, email, u);
            int cityId = r.intParam(r.f("city_id"), "city_id", u.cityId);
            if (store.city(cityId) == null) throw new ApiException(400, "Unknown city.");
            if (!email.equalsIgnoreCase(u.email)) u.emailVerified = false;
            String phone = blank(r.f("phone_number")) ? null : r.f("phone_number").trim();
            if (phone != null && !phone.equals(u.phoneNumber)) u.phoneVerified = u.verifiedPhones.contains(phone);
            if (phone == null) u.phoneVerified = false;
            u.email = email;
            u.username = username;
            u.cityId = cityId;
            u.phoneNumber = phone;
            if (r.files.containsKey("avatar")) u.avatarPhotoId = store.addPhoto(r.files.get("avatar"), "image/jpeg");
            return accountJson(r, u);
        });
        route("GET", "/api/v2/email-verify-code/", r -> {
            User u = r.requireUser();
            if (blank(u.email)) throw new ApiException(400, "No e-mail address on this account.");
            // No e-mail is sent from this route here. The code is only kept in the store, where
            // lastCode reads it for the address.
            store.newCode(u.email);
            return "";
        });
        route("POST", "/api/v2/email-verify/", r -> {
            User u = r.requireUser();
            checkCode(u.email, r.required("code"));
            u.emailVerified = true;
            return accountJson(r, u);
        });
        route("POST", "/api/v2/phone-verify-code/", r -> {
            User u = r.requireUser();
            String phone = r.required("phone_number");
            if (!phone.matches("\\+?[0-9 ()-]{6,20}")) throw new ApiException(400, "Enter a valid phone number.");
            u.pendingPhone = phone;
            // No SMS is sent from this route here. The code is kept under the phone number, and
            // lastCode reads it back for tests.
            store.newCode(phone);
            return "";
        });
        route("POST", "/api/v5/phone-number-verify/", r -> {
            User u = r.requireUser();
            checkCode(u.pendingPhone, r.required("code"));
            u.verifiedPhones.add(u.pendingPhone);
            u.phoneNumber = u.pendingPhone;
            u.phoneVerified = true;
            return accountJson(r, u);
        });
        route("POST", "/api/v2/phone-verify/", r -> {
            User u = r.requireUser();
            checkCode(u.pendingPhone, r.required("code"));
            u.verifiedPhones.add(u.pendingPhone);
            return "";
        });
        route("GET", "/api/v2/push-notifications/", r -> {
            User u = r.requireUser();
            JsonObject o = new JsonObject();
            for (String k : PUSH_KEYS) o.addProperty(k, u.pushSettings.getOrDefault(k, true));
            return o;
        });
        route("POST", "/api/v2/push-notifications/", r -> {
            User u = r.requireUser();
            for (String k : PUSH_KEYS) if (r.f(k) != null) u.pushSettings.put(k, Boolean.parseBoolean(r.f(k)));
            return "";
        });

        // Users, follows, blocks, reviews, reports
        route("GET", "/api/v2/users/", r -> {
            String query = r.q("query") == null ? "" : r.q("query").trim().toLowerCase(Locale.ROOT);
            int cityId = r.intParam(r.q("city_id"), "city_id", 0);
            List<User> hits = filter(store.data.users, u -> (cityId <= 0 || u.cityId == cityId)
                    && (u.username + " " + u.firstName + " " + u.lastName).toLowerCase(Locale.ROOT).contains(query));
            return page(hits, r, u -> userJson(r, u));
        });
        route("GET", "/api/v2/user/(\\d+)/", r -> detailedUserJson(r, found(store.user(r.id(1)), "User")));
        route("POST", "/api/v2/blockships/", r -> {
            User me = r.requireUser();
            User other = found(store.user(r.intParam(r.required("user_id"), "user_id", 0)), "User");
            if (other == me) throw new ApiException(400, "You cannot block yourself.");
            return flag("blocked", toggle(store.blocks, ClassifiedsStore.pair(me.id, other.id)));
        });
        route("POST", "/api/v2/followships/", r -> {
            User me = r.requireUser();
            User other = found(store.user(r.intParam(r.required("user_id"), "user_id", 0)), "User");
            if (other == me) throw new ApiException(400, "You cannot follow yourself.");
            boolean followed = toggle(store.data.followships, me.id, other.id);
            if (followed) store.notify(other.id, N_USER, me.id, null, me.username + " started following you.");
            return flag("followed", followed);
        });
        // ApiClient.fetchFollowers(userId) sends from_user_id=userId and fetchFollowing(userId) to_user_id=userId:
        // from_user_id=X lists X's followers, to_user_id=X the users X follows.
        route("GET", "/api/v2/followships/", r -> {
            int from = r.intParam(r.q("from_user_id"), "from_user_id", 0), to = r.intParam(r.q("to_user_id"), "to_user_id", 0);
            if (from <= 0 && to <= 0) throw new ApiException(400, "from_user_id or to_user_id is required.");
            List<User> users = new ArrayList<>();
            for (int i = store.data.followships.size() - 1; i >= 0; i--) {
                int[] f = store.data.followships.get(i);
                if (from > 0 && f[1] == from) users.add(store.user(f[0]));
                else if (from <= 0 && f[0] == to) users.add(store.user(f[1]));
            }
            return page(users, r, u -> userJson(r, u));
        });
        route("GET", "/api/v2/user/(\\d+)/reviews/", r -> {
            User u = found(store.user(r.id(1)), "User");
            return page(newestFirst(filter(store.data.reviews, v -> v.toUserId == u.id), v -> v.dateCreated), r, v -> reviewJson(r, v));
        });
        route("GET", "/api/v2/user/(\\d+)/review-by-me/", r -> {
            User me = r.requireUser();
            int to = found(store.user(r.id(1)), "User").id;
            return reviewJson(r, found(first(store.data.reviews, v -> v.toUserId == to && v.fromUserId == me.id), "Review"));
        });
        route("POST", "/api/v2/user/(\\d+)/reviews/", r -> {
            User me = r.requireUser();
            User u = found(store.user(r.id(1)), "User");
            if (u == me) throw new ApiException(400, "You cannot review yourself.");
            if (!filter(store.data.reviews, v -> v.toUserId == u.id && v.fromUserId == me.id).isEmpty()) {
                throw new ApiException(400, "You have already reviewed this user.");
            }
            Review v = new Review();
            v.id = store.newId();
            v.fromUserId = me.id;
            v.toUserId = u.id;
            v.dateCreated = new Date();
            fillReview(r, v);
            store.data.reviews.add(v);
            store.notify(u.id, N_REVIEW, me.id, null, me.username + " reviewed you.");
            return created(reviewJson(r, v));
        });
        route("POST", "/api/v2/user/(\\d+)/reviews/(\\d+)/", r -> {
            User me = r.requireUser();
            Review v = found(store.review(r.id(2)), "Review");
            if (v.toUserId != r.id(1)) throw new ApiException(404, "Review not found.");
            if (v.fromUserId != me.id) throw new ApiException(403, "You can only edit your own review.");
            fillReview(r, v);
            return reviewJson(r, v);
        });
        route("POST", "/api/v2/classified-reports/", r -> report(r, "classified", "classified_id", id -> store.listing(id) != null));
        route("POST", "/api/v2/user-reports/", r -> report(r, "user", "user_id", id -> store.user(id) != null));
        route("POST", "/api/v2/community-topic-reports/", r -> report(r, "topic", "topic_id", id -> store.topic(id) != null));
        route("POST", "/api/v2/community-reply-reports/", r -> report(r, "reply", "reply_id", id -> store.reply(id) != null));

        // Categories and listings
        route("GET", "/api/v6/categories/", r -> {
            JsonArray out = new JsonArray();
            String code = r.q("country_code");
            if (code == null || code.equalsIgnoreCase(store.data.country.code)) {
                for (Category c : store.data.categories) if (c.parentId == 0) out.add(categoryJson(r, c, true));
            }
            return out;
        });
        route("GET", "/api/v6/category/(\\d+)/attributes/", r -> {
            Category c = found(store.category(r.id(1)), "Category");
            String form = blank(r.q("form_type")) ? null : r.q("form_type");
            JsonArray groups = new JsonArray();
            List<Group> all = new ArrayList<>();
            if (form != null) all.addAll(store.data.commonGroups.getOrDefault(form, Collections.emptyList()));
            all.addAll(store.groups(c));
            for (Group g : all) {
                JsonArray attributes = new JsonArray();
                for (Attribute a : g.attributes) if (form == null || a.forms == null || a.forms.contains(form)) attributes.add(attributeJson(a, a.options));
                if (attributes.size() == 0) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", g.id);
                o.addProperty("name", g.name);
                o.add("attributes", attributes);
                groups.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("currency_symbol", store.data.country.currencySymbol);
            o.addProperty("phone_verify", store.phoneVerify(c));
            o.add("attribute_groups", groups);
            return o;
        });
        route("GET", "/api/v5/classifieds/", r -> page(search(r), r, l -> listingJson(r, l)));
        route("GET", "/api/v5/recommend-classifieds/", r -> {
            User me = r.viewer();
            int cityId = r.intParam(r.q("city_id"), "city_id", 0);
            List<Listing> hits = filter(store.data.listings, l -> l.status == ClassifiedsStore.STATUS_ACTIVE
                    && (cityId <= 0 || l.cityId == cityId) && (me == null || l.userId != me.id));
            // Listings in categories the viewer has favourited come first, then the newest.
            Set<Integer> liked = new LinkedHashSet<>();
            if (me != null) for (int[] f : store.data.favorites) if (f[0] == me.id && store.listing(f[1]) != null) liked.add(store.listing(f[1]).categoryId);
            hits = newestFirst(hits, l -> l.dateCreated);
            hits.sort(Comparator.comparing(l -> !liked.contains(l.categoryId)));
            return page(hits, r, l -> listingJson(r, l));
        });
        route("GET", "/api/v6/search-suggestions/", r -> {
            String query = r.q("query") == null ? "" : r.q("query").trim();
            String lower = query.toLowerCase(Locale.ROOT);
            int categoryId = r.intParam(r.q("category_id"), "category_id", 0);
            JsonObject o = new JsonObject();
            o.addProperty("query", query);
            JsonArray attributes = new JsonArray();
            Set<String> suggestions = new LinkedHashSet<>();
            if (!lower.isEmpty()) {
                List<Category> categories = categoryId > 0 ? Collections.singletonList(found(store.category(categoryId), "Category")) : store.data.categories;
                Set<Integer> seen = new LinkedHashSet<>();
                for (Category c : categories) {
                    for (Group g : store.groups(c)) for (Attribute a : g.attributes) {
                        if (a.options == null || a.type != 0 || !seen.add(a.id)) continue;
                        List<Option> matching = filter(a.options, op -> op.name.toLowerCase(Locale.ROOT).contains(lower));
                        if (!matching.isEmpty()) attributes.add(attributeJson(a, matching));
                    }
                    if (categoryId <= 0 && c.name.toLowerCase(Locale.ROOT).contains(lower)) suggestions.add(c.name);
                }
                int cityId = r.intParam(r.q("city_id"), "city_id", 0);
                for (Listing l : newestFirst(store.data.listings, l -> l.dateCreated)) {
                    if (shown(l, cityId, categoryId) && l.title.toLowerCase(Locale.ROOT).contains(lower) && suggestions.size() < 10) {
                        suggestions.add(l.title);
                    }
                }
            }
            o.add("attributes", attributes);
            o.add("suggestions", GSON.toJsonTree(new ArrayList<>(suggestions)));
            return o;
        });
        route("POST", "/api/v6/classifieds/", r -> {
            User me = r.requireUser();
            Listing l = new Listing();
            l.id = store.newId();
            l.userId = me.id;
            l.cityId = me.cityId;
            l.status = ClassifiedsStore.STATUS_ACTIVE;
            l.dateCreated = new Date();
            fillListing(r, me, l);
            store.data.listings.add(l);
            return created(classifiedJson(r, l));
        });
        route("GET", "/api/v9/classifieds/(\\d+)/", r -> classifiedJson(r, found(store.listing(r.id(1)), "Classified")));
        route("POST", "/api/v6/classifieds/(\\d+)/", r -> {
            Listing l = ownListing(r);
            fillListing(r, r.requireUser(), l);
            notifyFavoriters(l, "A listing you saved has changed: " + l.title);
            return classifiedJson(r, l);
        });
        route("DELETE", "/api/v5/classifieds/(\\d+)/", r -> {
            Listing l = ownListing(r);
            store.data.listings.remove(l);
            store.data.favorites.removeIf(f -> f[1] == l.id);
            for (Integer id : l.photoIds) store.photos.remove(id);
            return new Out(204, "application/json", new byte[0]);
        });
        route("POST", "/api/v5/classified/(\\d+)/favorites/", r -> {
            User me = r.requireUser();
            Listing l = found(store.listing(r.id(1)), "Classified");
            return flag("favorited", toggle(store.data.favorites, me.id, l.id));
        });
        route("POST", "/api/v5/classified/(\\d+)/mark-as-finish/", r -> setStatus(r, ClassifiedsStore.STATUS_FINISHED));
        route("POST", "/api/v5/classified/(\\d+)/mark-as-pending/", r -> setStatus(r, ClassifiedsStore.STATUS_PENDING));
        route("POST", "/api/v5/classified/(\\d+)/mark-as-active/", r -> setStatus(r, ClassifiedsStore.STATUS_ACTIVE));
        route("POST", "/api/v5/classified/(\\d+)/change-category/", r -> {
            Listing l = ownListing(r);
            Category c = found(store.category(r.intParam(r.required("category_id"), "category_id", 0)), "Category");
            // Values of attributes the new category does not have are dropped.
            l.attributes.keySet().removeIf(id -> store.attribute(c, id) == null);
            l.categoryId = c.id;
            return classifiedJson(r, l);
        });
        route("GET", "/api/v5/classified-user-favorites/", r -> {
            User me = r.requireUser();
            List<Listing> hits = new ArrayList<>();
            for (int i = store.data.favorites.size() - 1; i >= 0; i--) {
                int[] f = store.data.favorites.get(i);
                if (f[0] == me.id && store.listing(f[1]) != null) hits.add(store.listing(f[1]));
            }
            return page(hits, r, l -> listingJson(r, l));
        });
        route("GET", "/api/v5/following-classifieds/", r -> {
            User me = r.requireUser();
            List<Listing> hits = filter(store.data.listings, l -> l.status == ClassifiedsStore.STATUS_ACTIVE && store.follows(me.id, l.userId));
            return page(newestFirst(hits, l -> l.dateCreated), r, l -> listingJson(r, l));
        });
        route("GET", "/api/v5/user/(\\d+)/classifieds/", r -> {
            User u = found(store.user(r.id(1)), "User");
            return page(newestFirst(filter(store.data.listings, l -> l.userId == u.id), l -> l.dateCreated), r, l -> listingJson(r, l));
        });

        // Notifications
        route("GET", "/api/v2/notifications/", r -> readPage(store.data.notifications, r, n -> notificationJson(r, n)));
        route("GET", "/api/v2/latest-notification/", r -> notificationJson(r, latest(store.data.notifications, r)));
        route("GET", "/api/v2/community-notifications/", r -> readPage(store.data.communityNotifications, r, this::communityNotificationJson));
        route("GET", "/api/v2/latest-community-notification/", r -> communityNotificationJson(latest(store.data.communityNotifications, r)));

        // Community
        route("GET", "/api/v2/sections/", r -> {
            JsonArray out = new JsonArray();
            for (ClassifiedsStore.Section s : store.data.sections) {
                JsonObject o = new JsonObject();
                o.addProperty("id", s.id);
                o.addProperty("name", s.name);
                JsonArray nodes = new JsonArray();
                for (Node n : store.data.nodes) if (n.sectionId == s.id) nodes.add(nodeJson(n));
                o.add("nodes", nodes);
                out.add(o);
            }
            return out;
        });
        route("GET", "/api/v3/hot-nodes/", r -> {
            List<Node> nodes = new ArrayList<>(store.data.nodes);
            nodes.sort(Comparator.comparing(n -> -filter(store.data.topics, t -> t.nodeId == n.id).size()));
            JsonArray out = new JsonArray();
            for (int i = 0; i < nodes.size() && i < 8; i++) out.add(nodeJson(nodes.get(i)));
            return out;
        });
        route("GET", "/api/v3/latest-topics/", r -> page(newestFirst(store.data.topics, t -> t.dateCreated), r, t -> simpleTopicJson(r, t)));
        route("GET", "/api/v2/topics/", r -> {
            String query = r.q("query") == null ? "" : r.q("query").trim().toLowerCase(Locale.ROOT);
            int nodeId = r.intParam(r.q("node_id"), "node_id", 0);
            List<Topic> hits = filter(store.data.topics, t -> (nodeId <= 0 || t.nodeId == nodeId)
                    && (t.title + " " + t.content).toLowerCase(Locale.ROOT).contains(query));
            return page(newestFirst(hits, t -> t.dateCreated), r, t -> simpleTopicJson(r, t));
        });
        route("POST", "/api/v2/topics/", r -> {
            User me = r.requireUser();
            Topic t = new Topic();
            t.nodeId = found(store.node(r.intParam(r.required("node_id"), "node_id", 0)), "Node").id;
            t.title = r.required("title");
            t.content = r.required("content");
            t.id = store.newId();
            t.userId = me.id;
            t.dateCreated = new Date();
            store.data.topics.add(t);
            return created(topicJson(r, t));
        });
        route("GET", "/api/v2/topics/(\\d+)/", r -> topicJson(r, found(store.topic(r.id(1)), "Topic")));
        route("GET", "/api/v2/topic/(\\d+)/replies/", r -> {
            Topic t = found(store.topic(r.id(1)), "Topic");
            return page(filter(store.data.replies, x -> x.topicId == t.id), r, x -> replyJson(r, x));
        });
        route("POST", "/api/v2/topic/(\\d+)/replies/", r -> {
            User me = r.requireUser();
            Topic t = found(store.topic(r.id(1)), "Topic");
            Reply x = new Reply();
            x.content = r.required("content");
            x.id = store.newId();
            x.topicId = t.id;
            x.userId = me.id;
            x.dateCreated = new Date();
            store.data.replies.add(x);
            if (t.userId != me.id) store.notifyCommunity(t.userId, t.id, me.username + " replied to \"" + t.title + "\"");
            return created(replyJson(r, x));
        });
        route("POST", "/api/v2/topic/(\\d+)/favorites/", r -> {
            User me = r.requireUser();
            Topic t = found(store.topic(r.id(1)), "Topic");
            return flag("favorited", toggle(t.favorites, me.id));
        });
        route("POST", "/api/v2/topic/(\\d+)/likes/", r -> {
            User me = r.requireUser();
            Topic t = found(store.topic(r.id(1)), "Topic");
            boolean liked = toggle(t.likes, me.id);
            if (liked && t.userId != me.id) store.notifyCommunity(t.userId, t.id, me.username + " liked \"" + t.title + "\"");
            return flag("liked", liked);
        });
        route("POST", "/api/v2/reply/(\\d+)/likes/", r -> {
            User me = r.requireUser();
            Reply x = found(store.reply(r.id(1)), "Reply");
            boolean liked = toggle(x.likes, me.id);
            if (liked && x.userId != me.id) store.notifyCommunity(x.userId, x.topicId, me.username + " liked your reply");
            return flag("liked", liked);
        });
        route("DELETE", "/api/v2/topics/(\\d+)/", r -> {
            User me = r.requireUser();
            Topic t = found(store.topic(r.id(1)), "Topic");
            if (t.userId != me.id) throw new ApiException(403, "You can only delete your own topics.");
            store.data.topics.remove(t);
            store.data.replies.removeIf(x -> x.topicId == t.id);
            return flag("deleted", true);
        });
        route("DELETE", "/api/v2/replies/(\\d+)/", r -> {
            User me = r.requireUser();
            Reply x = found(store.reply(r.id(1)), "Reply");
            if (x.userId != me.id) throw new ApiException(403, "You can only delete your own replies.");
            store.data.replies.remove(x);
            return flag("deleted", true);
        });
        route("GET", "/api/v2/me/topics/", r -> page(topicsBy(r.requireUser()), r, t -> simpleTopicJson(r, t)));
        route("GET", "/api/v2/me/replies-with-topic/", r -> page(repliesBy(r.requireUser()), r, x -> replyWithTopicJson(r, x)));
        route("GET", "/api/v2/me/favorite-topics/", r -> {
            User me = r.requireUser();
            return page(newestFirst(filter(store.data.topics, t -> t.favorites.contains(me.id)), t -> t.dateCreated), r, t -> simpleTopicJson(r, t));
        });
        route("GET", "/api/v2/user/(\\d+)/topics-and-replies/", r -> topicsAndReplies(r, found(store.user(r.id(1)), "User")));
        route("GET", "/api/v2/user-by-nickname/([^/]+)/topics-and-replies/", r ->
                topicsAndReplies(r, found(store.userByName(URLDecoder.decode(r.path.group(1), StandardCharsets.UTF_8)), "User")));
    }

    /** The signed-in user's notifications of one kind, newest first. */
    private static <N extends Notice> List<N> mine(List<N> all, Req r) {
        User me = r.requireUser();
        return newestFirst(filter(all, n -> n.userId == me.id), n -> n.createdAt);
    }

    /** A page of them; those on it are read from now on. */
    private static <N extends Notice> JsonArray readPage(List<N> all, Req r, Function<N, JsonElement> view) {
        return page(mine(all, r), r, n -> {
            JsonElement json = view.apply(n);
            n.read = true;
            return json;
        });
    }

    private static <N extends Notice> N latest(List<N> all, Req r) {
        List<N> mine = mine(all, r);
        if (mine.isEmpty()) throw new ApiException(404, "No notification.");
        return mine.get(0);
    }

    private JsonObject topicsAndReplies(Req r, User u) {
        JsonObject o = new JsonObject();
        JsonArray topics = new JsonArray(), replies = new JsonArray();
        for (Topic t : topicsBy(u)) topics.add(simpleTopicJson(r, t));
        for (Reply x : repliesBy(u)) replies.add(replyWithTopicJson(r, x));
        o.add("topics", topics);
        o.add("replies", replies);
        return o;
    }

    private List<Topic> topicsBy(User u) {
        return newestFirst(filter(store.data.topics, t -> t.userId == u.id), t -> t.dateCreated);
    }

    private List<Reply> repliesBy(User u) {
        return newestFirst(filter(store.data.replies, x -> x.userId == u.id), x -> x.dateCreated);
    }

    private User newUser(Req r, String email, String username, String cityId) {
        if (!username.matches("[\\w.@+-]{3,30}")) throw new ApiException(400, "Enter a valid username (3-30 letters, digits or @.+-_).");
        checkFree(username, email, null);
        User u = new User();
        u.cityId = r.intParam(cityId, "city_id", 0);
        if (store.city(u.cityId) == null) throw new ApiException(400, "Unknown city.");
        u.id = store.newId();
        u.username = username;
        u.email = email;
        u.dateJoined = new Date();
        store.data.users.add(u);
        store.notify(u.id, N_LINK, null, null, "Welcome, " + username + "!");
        return u;
    }

    /** The username and the well-formed e-mail address are no other user's than self's (null: a new user). */
    private void checkFree(String username, String email, User self) {
        User other = store.userByName(username);
        if (other != null && other != self) throw new ApiException(400, "A user with that username already exists.");
        if (!email.contains("@")) throw new ApiException(400, "Enter a valid e-mail address.");
        if (!filter(store.data.users, x -> x != self && email.equalsIgnoreCase(x.email)).isEmpty()) {
            throw new ApiException(400, "A user with that e-mail address already exists.");
        }
    }

    private JsonObject authJson(Req r, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("token", store.newToken(u.id));
        o.add("account", accountJson(r, u));
        return o;
    }

    private void checkCode(String target, String code) {
        if (target == null || !code.equals(store.codes.get(target))) throw new ApiException(400, "Invalid verification code.");
        store.codes.remove(target);
    }

    private void fillReview(Req r, Review v) {
        int rating = r.intParam(r.f("rating"), "rating", 0);
        if (rating < 1 || rating > 5) throw new ApiException(400, "The rating must be between 1 and 5.");
        v.rating = rating;
        v.content = r.f("content") == null ? "" : r.f("content").trim();
    }

    private String report(Req r, String kind, String key, Predicate<Integer> exists) {
        User me = r.requireUser();
        int id = r.intParam(r.required(key), key, 0);
        if (!exists.test(id)) throw new ApiException(404, "Not found.");
        Report rep = new Report();
        rep.kind = kind;
        rep.targetId = id;
        rep.reporterId = me.id;
        rep.reason = r.required("reason");
        store.reports.add(rep);
        return "";
    }

    private Listing ownListing(Req r) {
        User me = r.requireUser();
        Listing l = found(store.listing(r.id(1)), "Classified");
        if (l.userId != me.id) throw new ApiException(403, "You can only change your own listings.");
        return l;
    }

    private JsonObject setStatus(Req r, int status) {
        Listing l = ownListing(r);
        if (l.status != status) {
            l.status = status;
            notifyFavoriters(l, "A listing you saved is now " + STATUS_TEXT[status].toLowerCase(Locale.ROOT) + ": " + l.title);
        }
        return classifiedJson(r, l);
    }

    private void notifyFavoriters(Listing l, String message) {
        for (int[] f : store.data.favorites) {
            if (f[1] == l.id && f[0] != l.userId) store.notify(f[0], N_CLASSIFIED, l.userId, l.id, message);
        }
    }

    /** Create and update: the multipart fields of ApiClient.createClassified/updateClassified. */
    private void fillListing(Req r, User me, Listing l) {
        Category c = found(store.category(r.intParam(r.required("category"), "category", 0)), "Category");
        String title = r.required("title");
        int price = r.intParam(r.f("price_value"), "price_value", 0);
        if (price < 0) throw new ApiException(400, "The price cannot be negative.");
        String phone = blank(r.f("phone_number")) ? null : r.f("phone_number").trim();
        if (store.phoneVerify(c) && (phone == null || !me.verifiedPhones.contains(phone))) {
            throw new ApiException(400, "Please verify your phone number before posting in this category.");
        }
        Map<Integer, List<String>> values = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : r.form.entrySet()) {
            if (!e.getKey().matches("attribute_\\d+")) continue;
            int id = Integer.parseInt(e.getKey().substring(10));
            Attribute a = store.attribute(c, id);
            if (a == null) throw new ApiException(400, "Unknown attribute " + id + " for this category.");
            for (String v : e.getValue()) {
                if (a.options != null && filter(a.options, op -> String.valueOf(op.id).equals(v)).isEmpty()) {
                    throw new ApiException(400, "Invalid option " + v + " for " + a.name + ".");
                }
            }
            if (a.fieldType == 7 && e.getValue().size() > 1) throw new ApiException(400, a.name + " takes one option.");
            values.put(id, new ArrayList<>(e.getValue()));
        }
        for (Group g : store.groups(c)) for (Attribute a : g.attributes) {
            if (a.required && (a.forms == null || a.forms.contains("posting")) && !values.containsKey(a.id)) {
                throw new ApiException(400, a.name + " is required.");
            }
        }
        List<Integer> photoIds = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
            if (e.getKey().matches("photo_\\d+")) photoIds.add(store.addPhoto(e.getValue(), "image/jpeg"));
        }
        l.categoryId = c.id;
        l.title = title;
        l.price = price;
        l.description = r.f("description");
        l.address = r.f("address");
        l.placeName = r.f("place_name");
        l.latitude = r.f("latitude") == null ? 0 : Double.parseDouble(r.f("latitude"));
        l.longitude = r.f("longitude") == null ? 0 : Double.parseDouble(r.f("longitude"));
        l.postalCode = r.f("postal_code");
        l.phoneNumber = phone;
        l.attributes = values;
        for (Integer old : l.photoIds) store.photos.remove(old);
        l.photoIds = photoIds;
    }

    /** GET /api/v5/classifieds/: active listings by city, query words, category (with subcategories), price and attributes. */
    private List<Listing> search(Req r) {
        int cityId = r.intParam(r.q("city_id"), "city_id", 0);
        int categoryId = r.intParam(r.q("category_id"), "category_id", 0);
        int min = r.intParam(r.q("min_price"), "min_price", 0), max = r.intParam(r.q("max_price"), "max_price", 0);
        String[] words = r.q("query") == null ? new String[0] : r.q("query").trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Listing> hits = filter(store.data.listings, l -> {
            if (!shown(l, cityId, categoryId)) return false;
            if ((min > 0 && l.price < min) || (max > 0 && l.price > max)) return false;
            String text = (l.title + " " + l.description).toLowerCase(Locale.ROOT);
            for (String w : words) if (!text.contains(w)) return false;
            for (Map.Entry<String, List<String>> e : r.query.entrySet()) {
                if (!e.getKey().matches("attribute_\\d+")) continue;
                Attribute a = store.attribute(store.category(l.categoryId), Integer.parseInt(e.getKey().substring(10)));
                if (a == null) return false;
                if (!matches(a, l.attributes.getOrDefault(a.id, Collections.emptyList()), e.getValue())) return false;
            }
            return true;
        });
        return newestFirst(hits, l -> l.dateCreated);
    }

    /** Whether a search in the city and the category (0: any) shows the listing: it is active and lies there. */
    private boolean shown(Listing l, int cityId, int categoryId) {
        return l.status == ClassifiedsStore.STATUS_ACTIVE && (cityId <= 0 || l.cityId == cityId)
                && (categoryId <= 0 || store.within(l.categoryId, categoryId));
    }

    private static boolean matches(Attribute a, List<String> have, List<String> wanted) {
        if (a.options != null) {  // choices: any of the wanted options
            for (String w : wanted) if (have.contains(w)) return true;
            return false;
        }
        String w = wanted.get(0).trim();
        String h = have.isEmpty() ? "" : have.get(0);
        if (a.fieldType == 3) return !"true".equals(w) || "true".equals(h);  // an unset switch ("false") does not filter
        if (a.fieldType == 2) return !h.isEmpty() && numeric(h) == numeric(w);
        return h.toLowerCase(Locale.ROOT).contains(w.toLowerCase(Locale.ROOT));
    }
}
