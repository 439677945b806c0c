// Stand-in for the app's classifieds server (the REST API behind com.ralmevan.geclassifiedkit.api.ApiClient):
// its in-memory data, seeded on start from stubs/server/seed.json.
package stubs.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassifiedsStore {

    public static final int STATUS_ACTIVE = 0, STATUS_PENDING = 1, STATUS_FINISHED = 2;

    public static class User {
        public int id;
        public String username, password, email, phoneNumber, firstName, lastName, avatar, locale = "en", facebookToken;
        public int cityId;
        public boolean isAdmin, emailVerified, phoneVerified, identityVerified;
        public Date dateJoined;
        public Map<String, Boolean> pushSettings = new LinkedHashMap<>();
        public Set<String> pushTokens = new LinkedHashSet<>();
        public Set<String> verifiedPhones = new HashSet<>();
        public String pendingPhone;
        Integer avatarPhotoId;
    }

    public static class Country { public int id; public String code, name, currencySymbol; }
    public static class City { public int id; public String name; }
    public static class State { public int id; public String name; public List<City> cities = new ArrayList<>(); }
    public static class Option { public int id; public String name; }

    public static class Attribute {
        public int id, type, fieldType, maxLength;
        public String name, description, unit;
        public boolean required;
        public List<Option> options;
        public List<String> forms;  // "filtering" / "posting"; null means both
    }

    public static class Group { public int id; public String name; public List<Attribute> attributes = new ArrayList<>(); }

    public static class Category {
        public int id, parentId;
        public String name, icon;
        public boolean featured, phoneVerify;
        public List<Group> attributeGroups = new ArrayList<>();
        Integer iconPhotoId;
    }

    public static class Listing {
        public int id, userId, categoryId, cityId, price, status;
        public String title, description, address, placeName, postalCode, phoneNumber;
        public double latitude, longitude;
        public Date dateCreated;
        public Map<Integer, List<String>> attributes = new LinkedHashMap<>();
        public List<String> photos = new ArrayList<>();  // seed colours
        List<Integer> photoIds = new ArrayList<>();
    }

    public static class Review { public int id, fromUserId, toUserId, rating; public String content; public Date dateCreated; }
    public static class Section { public int id; public String name; }
    public static class Node { public int id, sectionId; public String name, description; }

    public static class Topic {
        public int id, nodeId, userId;
        public String title, content;
        public Date dateCreated;
        public Set<Integer> likes = new HashSet<>(), favorites = new HashSet<>();
    }

    public static class Reply {
        public int id, topicId, userId;
        public String content;
        public Date dateCreated;
        public Set<Integer> likes = new HashSet<>();
    }

    /** What both kinds of notification have. */
    public static class Notice {
        public int id, userId;
        public Date createdAt;
        public boolean read;
    }

    public static class Notification extends Notice {
        public int type;
        public Integer fromUserId, classifiedId, categoryId;
        public String message, link;
    }

    public static class CommunityNotification extends Notice {
        public Integer topicId;
        public String message;
    }

    public static class Banner {
        public int id, type;
        public Integer userId, classifiedId, categoryId;
        public String image, link;
        public int accessCount;
        Integer imagePhotoId;
    }

    public static class Ad { public int id; public String url, image; public int accessCount; Integer imagePhotoId; }
    public static class Place { public String name, address; public double latitude, longitude; }
    public static class FeatureFlags { public String countryCode, platform; public boolean bannerAdEnabled, nativeAdEnabled; }
    public static class Photo { final byte[] bytes; final String contentType; Photo(byte[] b, String t) { bytes = b; contentType = t; } }
    public static class Report { public String kind, reason; public int targetId, reporterId; }

    /** The seed file's shape; also the live collections after load. */
    static class Seed {
        String minimumClientVersion;
        Country country;
        List<FeatureFlags> featureFlags = new ArrayList<>();
        List<State> states = new ArrayList<>();
        Map<String, List<Group>> commonGroups = new HashMap<>();
        List<Category> categories = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Listing> listings = new ArrayList<>();
        List<int[]> favorites = new ArrayList<>();    // [userId, listingId]
        List<int[]> followships = new ArrayList<>();  // [fromUserId (follower), toUserId]
        List<Review> reviews = new ArrayList<>();
        List<Banner> banners = new ArrayList<>();
        List<Ad> ads = new ArrayList<>();
        List<Place> stores = new ArrayList<>();
        List<Section> sections = new ArrayList<>();
        List<Node> nodes = new ArrayList<>();
        List<Topic> topics = new ArrayList<>();
        List<Reply> replies = new ArrayList<>();
        List<Notification> notifications = new ArrayList<>();
        List<CommunityNotification> communityNotifications = new ArrayList<>();
    }

    final Seed data;
    final Map<String, Integer> tokens = new HashMap<>();
    final Set<Long> blocks = new HashSet<>();      // pair(blocker, blocked)
    final Map<Integer, Photo> photos = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();  // phone number or e-mail -> last code sent
    final List<Report> reports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    ClassifiedsStore() {
        try (InputStream in = ClassifiedsStore.class.getResourceAsStream("/stubs/server/seed.json")) {
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("seed.json not readable", e);
        }
        for (User u : data.users) {
            if (u.avatar != null) u.avatarPhotoId = addPhoto(Images.solid(u.avatar), "image/jpeg");
            if (u.dateJoined == null) u.dateJoined = new Date();
        }
        for (Category c : data.categories) if (c.icon != null) c.iconPhotoId = addPhoto(Images.solid(c.icon), "image/jpeg");
        for (Listing l : data.listings) for (String colour : l.photos) l.photoIds.add(addPhoto(Images.solid(colour), "image/jpeg"));
        for (Banner b : data.banners) if (b.image != null) b.imagePhotoId = addPhoto(Images.solid(b.image), "image/jpeg");
        for (Ad a : data.ads) if (a.image != null) a.imagePhotoId = addPhoto(Images.solid(a.image), "image/jpeg");
    }

    synchronized int newId() {
        return ++nextId;
    }

    int addPhoto(byte[] bytes, String contentType) {
        int id = newId();
        photos.put(id, new Photo(bytes, contentType));
        return id;
    }

    String newToken(int userId) {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), userId);
        return sb.toString();
    }

    String newCode(String target) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(target, code);
        System.out.println("[classifieds] verification code for " + target + ": " + code);
        return code;
    }

    static long pair(int a, int b) {
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    User user(int id) {
        for (User u : data.users) if (u.id == id) return u;
        return null;
    }

    User userByName(String username) {
        for (User u : data.users) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    Listing listing(int id) {
        for (Listing l : data.listings) if (l.id == id) return l;
        return null;
    }

    Category category(int id) {
        for (Category c : data.categories) if (c.id == id) return c;
        return null;
    }

    City city(int id) {
        for (State s : data.states) for (City c : s.cities) if (c.id == id) return c;
        return null;
    }

    State stateOf(int cityId) {
        for (State s : data.states) for (City c : s.cities) if (c.id == cityId) return s;
        return null;
    }

    Node node(int id) {
        for (Node n : data.nodes) if (n.id == id) return n;
        return null;
    }

    Topic topic(int id) {
        for (Topic t : data.topics) if (t.id == id) return t;
        return null;
    }

    Reply reply(int id) {
        for (Reply r : data.replies) if (r.id == id) return r;
        return null;
    }

    Review review(int id) {
        for (Review r : data.reviews) if (r.id == id) return r;
        return null;
    }

    boolean follows(int from, int to) {
        for (int[] f : data.followships) if (f[0] == from && f[1] == to) return true;
        return false;
    }

    boolean favorited(int userId, int listingId) {
        for (int[] f : data.favorites) if (f[0] == userId && f[1] == listingId) return true;
        return false;
    }

    /** The category and its ancestors, nearest first. */
    List<Category> lineage(Category c) {
        List<Category> out = new ArrayList<>();
        while (c != null && !out.contains(c)) {
            out.add(c);
            c = category(c.parentId);
        }
        return out;
    }

    /** Whether listing category lc is c or lies under it. */
    boolean within(int lc, int c) {
        for (Category x : lineage(category(lc))) if (x.id == c) return true;
        return false;
    }

    /** Whether posting in the category, or in one it lies under, needs a verified phone number. */
    boolean phoneVerify(Category c) {
        for (Category x : lineage(c)) if (x.phoneVerify) return true;
        return false;
    }

    /** The category's own attributes and its ancestors' (attribute groups in that order). */
    List<Group> groups(Category c) {
        List<Group> out = new ArrayList<>();
        List<Category> line = lineage(c);
        for (int i = line.size() - 1; i >= 0; i--) out.addAll(line.get(i).attributeGroups);
        return out;
    }

    Attribute attribute(Category c, int attributeId) {
        for (Group g : groups(c)) for (Attribute a : g.attributes) if (a.id == attributeId) return a;
        return null;
    }

    void notify(int userId, int type, Integer fromUserId, Integer classifiedId, String message) {
        Notification n = new Notification();
        n.id = newId();
        n.userId = userId;
        n.type = type;
        n.fromUserId = fromUserId;
        n.classifiedId = classifiedId;
        n.message = message;
        n.createdAt = new Date();
        data.notifications.add(n);
    }

    void notifyCommunity(int userId, int topicId, String message) {
        CommunityNotification n = new CommunityNotification();
        n.id = newId();
        n.userId = userId;
        n.topicId = topicId;
        n.message = message;
        n.createdAt = new Date();
        data.communityNotifications.add(n);
    }

    /** Seed pictures: a solid colour painted into a small JPEG. */
    static class Images {
        static byte[] solid(String hex) {
            System.setProperty("java.awt.headless", "true");
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
            int rgb = Integer.parseInt(hex.replace("#", ""), 16);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                javax.imageio.ImageIO.write(img, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }
    }
}
