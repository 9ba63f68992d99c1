package jp.co.zennoro.cafesnap.stubapi;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.zennoro.cafesnap.stubapi.ApiServer.J;

/**
 * The server's data, loaded from stubapi/seed.json (the lists below have the seed's key names),
 * plus lookups and the JSON shapes the app's parsers read. Records are ordered by id: a higher id is
 * newer, so "newest first" is "id descending" and lastID cursors compare ids. Times in the seed are
 * "minutesAgo" and become absolute times at load.
 */
class State {

    static class Rec {
        int id;
    }

    static class Region extends Rec {
        String name, groupName;
    }

    static class Zone extends Rec {
        int regionId;
        String name;
    }

    static class Genre extends Rec {
        String name;
    }

    static class Category extends Rec {
        int genreId;
        String name;
    }

    static class Menu extends Rec {
        int categoryId;
        String name;
    }

    static class Cafe extends Rec {
        /** open, reviewing (registered, not yet public) or removed (answers 410). */
        String state = "open";
        int zoneId, registeredBy = 1, minutesAgo;
        long createdAt, updatedAt;
        String name, furigana, introduction, areaName, address, tel, category, station, openinghours, holiday,
                breakPrice, dayPrice, nightPrice, recommendMenu, recommendTime, seat, homepage, onlineShop, note,
                displayTags, recruitPageUrl;
        boolean isRecruiting;
        Double lat, lng;
        /** Feature tag and equipment keys without "tag_"/"equip_" prefixes. */
        List<String> tags = new ArrayList<>();
        List<Integer> menus = new ArrayList<>();
    }

    static class User extends Rec {
        String token, name = "", nickname = "", introduction = "", url = "", genre = "", menu = "", area = "",
                image, awardTitle = "", deviceToken;
        /** Sign-in provider ("facebook", "twitter", "line") to the token that identifies the user there. */
        Map<String, String> sns = new HashMap<>();
    }

    static class Post extends Rec {
        int userId, cafeId, minutesAgo;
        long at;
        String genre, message = "", image;
    }

    static class Like extends Rec {
        int userId, postId, minutesAgo;
        long at;
    }

    static class Comment extends Rec {
        int userId, postId, minutesAgo;
        long at;
        String text;
    }

    static class Follow extends Rec {
        int userId, targetId, minutesAgo;
        long at;
    }

    /** status 1 行きたい (wish), 2 行った (visited); status 0 removes the record. */
    static class Favorite extends Rec {
        int userId, cafeId, status;
    }

    static class Official extends Rec {
        int minutesAgo;
        long at;
        String title, body, image;
    }

    static class Article extends Rec {
        String title, link, image;
    }

    /** Personal notice to userId about fromUserId: type 1 like, 2 comment, 3 follow. */
    static class Notice extends Rec {
        int userId, fromUserId, type, postId, commentId;
        long at;
        String body = "";
    }

    static class Image {
        final byte[] data;
        final String type;

        Image(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    static final String PLACEHOLDER = "/images/placeholder.png";

    List<Region> regions = new ArrayList<>();
    List<Zone> zones = new ArrayList<>();
    List<Genre> genres = new ArrayList<>();
    List<Category> categories = new ArrayList<>();
    List<Menu> menus = new ArrayList<>();
    List<Cafe> cafes = new ArrayList<>();
    List<User> users = new ArrayList<>();
    List<Post> posts = new ArrayList<>();
    List<Like> likes = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<Follow> follows = new ArrayList<>();
    List<Favorite> favorites = new ArrayList<>();
    List<Official> officials = new ArrayList<>();
    List<Article> articles = new ArrayList<>();

    transient List<Notice> notices = new ArrayList<>();
    transient Map<String, Image> images = new HashMap<>();
    transient Map<String, Integer> tagIds = new LinkedHashMap<>();
    transient Map<List<?>, Integer> lastIds = new IdentityHashMap<>();
    transient String base;

    static State load(String base) {
        State s;
        try (InputStream in = State.class.getResourceAsStream("/stubapi/seed.json")) {
            s = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), State.class);
            s.images.put(PLACEHOLDER, new Image(read(State.class.getResourceAsStream("/stubapi/placeholder.png")), "image/png"));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("stubapi/seed.json or placeholder.png missing from the classpath", e);
        }
        s.base = base;
        long now = System.currentTimeMillis();
        for (Cafe c : s.cafes) c.createdAt = c.updatedAt = now - c.minutesAgo * 60000L;
        for (Post p : s.posts) {
            p.at = now - p.minutesAgo * 60000L;
            for (String t : hashTagNames(p.message)) s.tagId(t);
        }
        for (Official o : s.officials) o.at = now - o.minutesAgo * 60000L;
        for (Like l : s.likes) {
            l.at = now - l.minutesAgo * 60000L;
            s.addNotice(1, l.userId, s.post(l.postId).userId, l.postId, 0, "", l.at);
        }
        for (Comment c : s.comments) {
            c.at = now - c.minutesAgo * 60000L;
            s.addNotice(2, c.userId, s.post(c.postId).userId, c.postId, c.id, c.text, c.at);
        }
        for (Follow f : s.follows) {
            f.at = now - f.minutesAgo * 60000L;
            s.addNotice(3, f.userId, f.targetId, 0, 0, "", f.at);
        }
        s.notices.sort(Comparator.comparingLong(n -> n.at));
        for (int i = 0; i < s.notices.size(); i++) s.notices.get(i).id = i + 1;
        return s;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Lookups

    static <T extends Rec> T byId(List<T> list, int id) {
        for (T t : list) if (t.id == id) return t;
        return null;
    }

    /** A new id for the list: above every id it has ever held, so a deleted record's id is never reused. */
    <T extends Rec> int nextId(List<T> list) {
        int max = lastIds.getOrDefault(list, 0);
        for (T t : list) max = Math.max(max, t.id);
        lastIds.put(list, max + 1);
        return max + 1;
    }

    /** Items matching the filter, newest (highest id) first. */
    static <T extends Rec> List<T> newest(List<T> list, Predicate<T> filter) {
        List<T> out = new ArrayList<>();
        for (T t : list) if (filter.test(t)) out.add(t);
        out.sort((a, b) -> b.id - a.id);
        return out;
    }

    /** The user with that id (as sent: a decimal string); null for absent, empty or unknown. */
    User user(String id) {
        int n = ApiServer.toInt(id, -1);
        return n < 0 ? null : byId(users, n);
    }

    User user(int id) {
        return byId(users, id);
    }

    Cafe cafe(int id) {
        return byId(cafes, id);
    }

    Post post(int id) {
        return byId(posts, id);
    }

    Zone zone(Cafe c) {
        return byId(zones, c.zoneId);
    }

    String areaName(Cafe c) {
        if (c.areaName != null && !c.areaName.isEmpty()) return c.areaName;
        Zone z = zone(c);
        return z == null ? "" : z.name;
    }

    String regionName(Cafe c) {
        Zone z = zone(c);
        Region r = z == null ? null : byId(regions, z.regionId);
        return r == null ? "" : r.name;
    }

    List<Cafe> openCafes() {
        List<Cafe> out = new ArrayList<>();
        for (Cafe c : cafes) if (c.state.equals("open")) out.add(c);
        return out;
    }

    boolean follows(User from, User to) {
        if (from == null || to == null) return false;
        for (Follow f : follows) if (f.userId == from.id && f.targetId == to.id) return true;
        return false;
    }

    /** Follow status of the viewer towards u: 1 following, 0 not (or logged out). */
    int followStatus(User viewer, User u) {
        return follows(viewer, u) ? 1 : 0;
    }

    Favorite favorite(User u, Cafe c) {
        if (u == null || c == null) return null;
        for (Favorite f : favorites) if (f.userId == u.id && f.cafeId == c.id) return f;
        return null;
    }

    int favoriteStatus(User u, Cafe c) {
        Favorite f = favorite(u, c);
        return f == null ? 0 : f.status;
    }

    int favoriteCount(Cafe c) {
        int n = 0;
        for (Favorite f : favorites) if (f.cafeId == c.id) n++;
        return n;
    }

    Like like(User u, Post p) {
        if (u == null) return null;
        for (Like l : likes) if (l.userId == u.id && l.postId == p.id) return l;
        return null;
    }

    int likeCount(Post p) {
        int n = 0;
        for (Like l : likes) if (l.postId == p.id) n++;
        return n;
    }

    List<Comment> commentsOf(Post p) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments) if (c.postId == p.id) out.add(c);
        out.sort((a, b) -> a.id - b.id);
        return out;
    }

    int postCount(User u) {
        int n = 0;
        for (Post p : posts) if (p.userId == u.id) n++;
        return n;
    }

    // ---------------------------------------------------------------------------------------
    // Hashtags: "#name" or "＃name" in a post's message, up to the next space or '#'.

    private static final Pattern HASHTAG = Pattern.compile("[#＃]([^\\s#＃]+)");

    static List<String> hashTagNames(String message) {
        List<String> out = new ArrayList<>();
        Matcher m = HASHTAG.matcher(message == null ? "" : message);
        while (m.find()) if (!out.contains(m.group(1))) out.add(m.group(1));
        return out;
    }

    int tagId(String name) {
        return tagIds.computeIfAbsent(name, n -> tagIds.size() + 1);
    }

    /** Tag names with at least one post, most used first. */
    List<String> usedTags() {
        Map<String, Integer> counts = new HashMap<>();
        for (Post p : posts) for (String t : hashTagNames(p.message)) counts.merge(t, 1, Integer::sum);
        List<String> out = new ArrayList<>(counts.keySet());
        out.sort((a, b) -> counts.get(b) - counts.get(a) != 0 ? counts.get(b) - counts.get(a) : tagId(a) - tagId(b));
        return out;
    }

    Map<String, Object> hashTag(String name, boolean withImages) {
        Map<String, Object> m = J.o("id", tagId(name), "name", name);
        if (withImages) {
            List<Object> images = new ArrayList<>();
            for (Post p : newest(posts, p -> hashTagNames(p.message).contains(name))) {
                if (images.size() < 3) images.add(url(p.image));
            }
            m.put("contributionImages", images);
        }
        return m;
    }

    // ---------------------------------------------------------------------------------------
    // Images and times

    /** Absolute URL of a stored image path; "" for none (the app shows its placeholder). */
    String url(String path) {
        if (path == null || path.isEmpty()) return "";
        return path.startsWith("http") ? path : base + path;
    }

    String addImage(byte[] data) {
        String type = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' ? "image/png"
                : data.length > 3 && data[0] == 'G' && data[1] == 'I' ? "image/gif" : "image/jpeg";
        String path = "/images/up/" + images.size();
        images.put(path, new Image(data, type));
        return path;
    }

    static String time(long at) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.JAPAN).format(new Date(at));
    }

    static String day(long at) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).format(new Date(at));
    }

    // ---------------------------------------------------------------------------------------
    // Personal notices

    void addNotice(int type, int fromUserId, int toUserId, int postId, int commentId, String body, long at) {
        if (fromUserId == toUserId) return;
        Notice n = new Notice();
        n.id = nextId(notices);
        n.type = type;
        n.fromUserId = fromUserId;
        n.userId = toUserId;
        n.postId = postId;
        n.commentId = commentId;
        n.body = body;
        n.at = at;
        notices.add(n);
    }

    void unnotify(Predicate<Notice> which) {
        notices.removeIf(which);
    }

    // ---------------------------------------------------------------------------------------
    // JSON shapes (key names as the app's parsers read them)

    /** Contributor: author / commenter. */
    Map<String, Object> contributor(User u) {
        return J.o("userID", String.valueOf(u.id), "name", u.name, "nickname", u.nickname,
                "image", url(u.image), "awardTitle", u.awardTitle);
    }

    /** Contribution: one post as seen by viewer (null = logged out). */
    Map<String, Object> contribution(Post p, User viewer) {
        Cafe c = cafe(p.cafeId);
        return J.o("contributionID", p.id, "cafeID", c.id, "cafeName", c.name, "image", url(p.image),
                "areaName", areaName(c), "regionName", regionName(c), "genre", p.genre,
                "likeCount", likeCount(p), "likeStatus", like(viewer, p) != null ? 1 : 0,
                "contributor", contributor(user(p.userId)), "comment", p.message, "time", time(p.at),
                "minutes", (int) ((System.currentTimeMillis() - p.at) / 60000),
                "hashTags", J.list(hashTagNames(p.message), t -> hashTag(t, false)),
                "commentCount", commentsOf(p).size());
    }

    /** CafeComment. */
    Map<String, Object> comment(Comment c) {
        return J.o("id", c.id, "comment", c.text, "time", time(c.at), "commentedUserInfo", contributor(user(c.userId)));
    }

    /** {id, image} of a user's newest posts (the "contributions" array inside user records). */
    List<Object> recentPosts(User u, int max) {
        List<Object> out = new ArrayList<>();
        for (Post p : newest(posts, p -> p.userId == u.id)) {
            if (out.size() < max) out.add(J.o("id", p.id, "image", url(p.image)));
        }
        return out;
    }

    /** A user record for model.UserProfile, UserDetailListPage, UserSearchPage and UserListResponse. */
    Map<String, Object> userRecord(User u, User viewer) {
        return J.o("userID", String.valueOf(u.id), "nickname", u.nickname, "name", u.name, "image", url(u.image),
                "userImage", url(u.image), "area", u.area, "introduction", u.introduction,
                "status", followStatus(viewer, u), "awardTitle", u.awardTitle, "contributions", recentPosts(u, 3));
    }

    /** CafeSummary (store search result); length = metres from (lat, lng) when given. */
    Map<String, Object> cafeSummary(Cafe c, User viewer, Double lat, Double lng) {
        List<Object> images = new ArrayList<>();
        for (Post p : newest(posts, p -> p.cafeId == c.id)) if (images.size() < 5) images.add(url(p.image));
        if (images.isEmpty()) images.add("null");
        return J.o("id", c.id, "name", c.name, "areaName", areaName(c), "openinghours", c.openinghours,
                "holiday", c.holiday, "favoriteStatus", favoriteStatus(viewer, c),
                "length", lat == null ? null : (int) distance(c, lat, lng), "lat", c.lat, "lng", c.lng,
                "tags", c.tags, "images", images, "favoriteCount", favoriteCount(c));
    }

    /** Cafe (a favorites list / map row). */
    Map<String, Object> favoriteCafe(Favorite f) {
        Cafe c = cafe(f.cafeId);
        return J.o("favoriteID", f.id, "cafeID", c.id, "name", c.name, "areaName", areaName(c),
                "image", cafeImage(c), "openinghours", c.openinghours,
                "holiday", c.holiday, "lat", c.lat, "lng", c.lng, "status", String.valueOf(f.status), "tags", c.tags);
    }

    /** URL of the cafe's newest post picture, "" when it has none. */
    String cafeImage(Cafe c) {
        List<Post> list = newest(posts, p -> p.cafeId == c.id);
        return list.isEmpty() ? "" : url(list.get(0).image);
    }

    /** CafeDetail (registered-cafe list row). */
    Map<String, Object> cafeRow(Cafe c) {
        User u = user(c.registeredBy);
        return J.o("cafeID", c.state.equals("open") ? c.id : 0, "tmpCafeID", c.id, "cafeName", c.name, "areaName", areaName(c),
                "date", day(c.createdAt), "createdDate", day(c.createdAt), "updatedDate", day(c.updatedAt),
                "registeredUser", u == null ? null : J.o("id", String.valueOf(u.id), "name", u.name,
                        "nickname", u.nickname, "image", url(u.image)));
    }

    /** UserRanking records of a cafe: users by number of posts there (ties share a rank). */
    List<Object> postRanking(Cafe c, User viewer) {
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (Post p : newest(posts, p -> p.cafeId == c.id)) counts.merge(p.userId, 1, Integer::sum);
        List<Integer> ids = new ArrayList<>(counts.keySet());
        ids.sort((a, b) -> counts.get(b) - counts.get(a));
        List<Object> out = new ArrayList<>();
        int rank = 0;
        for (int i = 0; i < ids.size(); i++) {
            if (i == 0 || !counts.get(ids.get(i)).equals(counts.get(ids.get(i - 1)))) rank = i + 1;
            User u = user(ids.get(i));
            out.add(J.o("rank", rank, "contributionCount", counts.get(u.id), "userID", String.valueOf(u.id),
                    "nickname", u.nickname, "userImage", url(u.image), "followStatus", followStatus(viewer, u)));
        }
        return out;
    }

    /** ActivityItem of a personal notice, seen by its owner. */
    Map<String, Object> notice(Notice n) {
        User from = user(n.fromUserId);
        String title = n.type == 1 ? from.nickname + "さんがあなたの投稿にいいねしました"
                : n.type == 2 ? from.nickname + "さんがあなたの投稿にコメントしました"
                : from.nickname + "さんがあなたをフォローしました";
        Map<String, Object> m = J.o("id", "p" + n.id, "type", n.type, "title", title, "body", n.body,
                "time", time(n.at), "userID", String.valueOf(from.id), "nickname", from.nickname,
                "userImage", url(from.image));
        Post p = post(n.postId);
        if (p != null) {
            m.put("contributionID", p.id);
            m.put("image", url(p.image));
        } else {
            m.put("status", followStatus(user(n.userId), from));
        }
        return m;
    }

    /** ActivityItem of an official notice (its id is the read-status key). */
    Map<String, Object> official(Official o) {
        return J.o("id", String.valueOf(o.id), "notificationID", o.id, "title", o.title, "time", time(o.at),
                "body", o.body, "image", url(o.image));
    }

    /** Metres between a cafe and a position (equirectangular; fine at city scale). */
    static double distance(Cafe c, double lat, double lng) {
        if (c.lat == null || c.lng == null) return Double.MAX_VALUE;
        double x = Math.toRadians(c.lng - lng) * Math.cos(Math.toRadians((c.lat + lat) / 2));
        double y = Math.toRadians(c.lat - lat);
        return Math.sqrt(x * x + y * y) * 6371000;
    }
}
