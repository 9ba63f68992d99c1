package jp.co.zennoro.cafesnap.stubapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import jp.co.zennoro.cafesnap.stubapi.ApiServer.ApiError;
import jp.co.zennoro.cafesnap.stubapi.ApiServer.J;
import jp.co.zennoro.cafesnap.stubapi.ApiServer.Req;
import jp.co.zennoro.cafesnap.stubapi.ApiServer.Upload;
import jp.co.zennoro.cafesnap.stubapi.State.Cafe;
import jp.co.zennoro.cafesnap.stubapi.State.Comment;
import jp.co.zennoro.cafesnap.stubapi.State.Like;
import jp.co.zennoro.cafesnap.stubapi.State.Post;
import jp.co.zennoro.cafesnap.stubapi.State.User;

/** Posts (contributions), likes, comments, rankings and hashtags. */
class Posts {

    static void register(ApiServer api) {
        State s = api.state;

        // the latest feed as Notification cards; the first page starts with the newest official
        // notice (no contributionID, so it never becomes the cursor: it is never last on a page).
        api.get("/contribution/home/latest", r -> {
            int lastId = r.integer("lastID", 0);
            Map<String, Object> page = ApiServer.after(State.newest(s.posts, p -> true), lastId, p -> latestCard(s, p));
            List<State.Official> officials = State.newest(s.officials, o -> true);
            if (!officials.isEmpty()) {
                State.Official o = officials.get(0);
                page.put("total", (Integer) page.get("total") + 1);
                if (lastId <= 0) {
                    @SuppressWarnings("unchecked")
                    List<Object> records = (List<Object>) page.get("records");
                    records.add(0, J.o("title", o.title, "subTitle", "お知らせ", "body", o.body,
                            "image", s.url(o.image), "notificationID", o.id));
                }
            }
            return page;
        });

        // posts of the users the viewer follows, and the viewer's own.
        api.post("/contribution/home/follow", r -> {
            User me = api.auth(r, "userID");
            Map<String, Object> page = ApiServer.after(State.newest(s.posts,
                    p -> p.userId == me.id || s.follows(me, s.user(p.userId))), r.integer("lastID", 0),
                    p -> s.contribution(p, me));
            List<User> watched = new ArrayList<>(), suggested = new ArrayList<>(), sameCafe = new ArrayList<>(),
                    awarded = new ArrayList<>();
            for (String id : r.list("historyUserIDs")) {
                User u = s.user(id);
                if (u != null && u.id != me.id && !watched.contains(u)) watched.add(u);
            }
            Set<Integer> myCafes = new LinkedHashSet<>();
            for (Post p : s.posts) if (p.userId == me.id) myCafes.add(p.cafeId);
            for (State.Favorite f : s.favorites) if (f.userId == me.id && f.status == 2) myCafes.add(f.cafeId);
            List<User> others = new ArrayList<>();
            for (User u : s.users) if (u.id != me.id && !u.nickname.isEmpty()) others.add(u);
            others.sort((a, b) -> s.postCount(b) - s.postCount(a));
            for (User u : others) {
                if (!s.follows(me, u)) suggested.add(u);
                if (!u.awardTitle.isEmpty()) awarded.add(u);
                for (Post p : s.posts) {
                    if (p.userId == u.id && myCafes.contains(p.cafeId) && !sameCafe.contains(u)) sameCafe.add(u);
                }
            }
            page.put("options", J.o("watchedUsers", users(s, watched, me), "suggestions", users(s, suggested, me),
                    "sameCafeVisitedUsers", users(s, sameCafe, me), "awardedUsers", users(s, awarded, me)));
            return page;
        });

        // one request class, three variants (user / region / cafe), all optional filters.
        api.get("/contribution/get", r -> {
            User viewer = api.viewer(r);
            String userId = r.opt("userID");
            int cafeId = r.integer("cafeID", 0), regionId = r.integer("regionID", 0);
            String genre = r.opt("genre");
            Predicate<Post> filter = p -> (userId == null || String.valueOf(p.userId).equals(userId))
                    && (cafeId <= 0 || p.cafeId == cafeId)
                    && (regionId <= 0 || (s.zone(s.cafe(p.cafeId)) != null && s.zone(s.cafe(p.cafeId)).regionId == regionId))
                    && (genre == null || genre.equals(p.genre));
            return ApiServer.fromCursor(State.newest(s.posts, filter), r.integer("lastID", 0), p -> s.contribution(p, viewer));
        });

        api.get("/contribution/get/hashtag/filtered", r -> {
            User viewer = api.viewer(r);
            String tag = r.opt("hashTag") == null ? null : r.opt("hashTag").replaceFirst("^[#＃]", "");
            return ApiServer.fromCursor(State.newest(s.posts, p -> tag == null || State.hashTagNames(p.message).contains(tag)),
                    r.integer("lastID", 0), p -> s.contribution(p, viewer));
        });

        api.get("/contribution/detail/(\\d+)", r -> s.contribution(existing(s, r.pathInt(1)), api.viewer(r)));

        // the user's likes, newest first; the cursor is likeID.
        api.get("/contribution/liked", r -> {
            User u = s.user(r.str("userID"));
            return ApiServer.after(State.newest(s.likes, l -> u != null && l.userId == u.id), r.integer("lastID", 0), l -> {
                Map<String, Object> m = s.contribution(s.post(l.postId), u);
                m.put("likeID", l.id);
                return m;
            });
        });

        api.get("/contribution/images", r -> {
            int cafeId = r.integer("cafeID", 0);
            return ApiServer.after(State.newest(s.posts, p -> p.cafeId == cafeId), r.integer("lastID", 0),
                    p -> J.o("id", p.id, "contributionID", p.id, "image", s.url(p.image)));
        });

        // posts with likes, most liked first (ties share a rank, newer first).
        api.get("/ranking/contribution/like", r -> {
            List<Post> list = State.newest(s.posts, p -> s.likeCount(p) > 0);
            list.sort((a, b) -> s.likeCount(b) - s.likeCount(a));
            List<Object> records = new ArrayList<>();
            int rank = 0;
            for (int i = 0; i < list.size() && i < 20; i++) {
                Post p = list.get(i);
                if (i == 0 || s.likeCount(p) != s.likeCount(list.get(i - 1))) rank = i + 1;
                User u = s.user(p.userId);
                records.add(J.o("rank", rank, "likeCount", s.likeCount(p), "contributionID", p.id,
                        "contributionImage", s.url(p.image), "userID", String.valueOf(u.id), "nickname", u.nickname,
                        "userImage", s.url(u.image), "awardTitle", u.awardTitle));
            }
            return J.o("total", records.size(), "records", records);
        });

        // multipart, file part "picture"
        api.post("/contribution/register", r -> {
            User me = api.auth(r, "userID");
            Cafe c = s.cafe(r.integer("cafeID", 0));
            if (c == null || !c.state.equals("open")) throw new ApiError(400, "カフェを選択してください");
            String genre = r.opt("genre");
            if (!"atmosphere".equals(genre) && !"food".equals(genre)) throw new ApiError(400, "写真の種類（雰囲気／フード）を選択してください");
            Upload picture = r.files.get("picture");
            if (picture == null || picture.data.length == 0) throw new ApiError(400, "写真を選択してください");
            Post p = new Post();
            p.id = s.nextId(s.posts);
            p.userId = me.id;
            p.cafeId = c.id;
            p.genre = genre;
            p.message = r.str("message") == null ? "" : r.str("message").trim();
            p.image = s.addImage(picture.data);
            p.at = System.currentTimeMillis();
            s.posts.add(p);
            for (String t : State.hashTagNames(p.message)) s.tagId(t);
            List<Object> visited = new ArrayList<>();
            for (User u : s.users) {
                if (u.id == me.id || visited.size() >= 10) continue;
                boolean been = s.favoriteStatus(u, c) == 2;
                for (Post q : s.posts) been |= q.userId == u.id && q.cafeId == c.id;
                if (been) visited.add(J.o("userID", String.valueOf(u.id), "nickname", u.nickname,
                        "imagePath", s.url(u.image), "status", s.followStatus(me, u)));
            }
            return J.o("contributionID", p.id, "imagePath", s.url(p.image), "favoriteStatus", s.favoriteStatus(me, c),
                    "visitedUserRecords", visited);
        });

        // replies with the new message and the hashtags found in it.
        api.post("/contribution/edit", r -> {
            User me = api.auth(r, "userID");
            Post p = own(s, me, r, "この投稿は編集できません");
            p.message = r.str("message") == null ? "" : r.str("message").trim();
            return J.o("contributionID", p.id, "message", p.message,
                    "hashTags", J.list(State.hashTagNames(p.message), t -> s.hashTag(t, false)));
        });

        api.post("/contribution/delete", r -> {
            User me = api.auth(r, "userID");
            Post p = own(s, me, r, "この投稿は削除できません");
            s.posts.remove(p);
            s.likes.removeIf(l -> l.postId == p.id);
            s.comments.removeIf(c -> c.postId == p.id);
            s.unnotify(n -> n.postId == p.id);
            return J.o("result", "ok", "contributionID", p.id);
        });

        // status "1" like, "0" unlike; replies with the new likeCount.
        api.post("/contribution/like", r -> {
            User me = api.auth(r, "userID");
            Post p = existing(s, r.integer("contributionID", 0));
            String status = r.str("status");
            if ("1".equals(status) && s.like(me, p) == null) {
                Like l = new Like();
                l.id = s.nextId(s.likes);
                l.userId = me.id;
                l.postId = p.id;
                l.at = System.currentTimeMillis();
                s.likes.add(l);
                s.addNotice(1, me.id, p.userId, p.id, 0, "", l.at);
            } else if ("0".equals(status)) {
                s.likes.removeIf(l -> l.userId == me.id && l.postId == p.id);
                s.unnotify(n -> n.type == 1 && n.fromUserId == me.id && n.postId == p.id);
            } else if (!"1".equals(status)) {
                throw new ApiError(400, "いいねの状態が正しくありません");
            }
            return J.o("contributionID", p.id, "likeStatus", s.like(me, p) != null ? 1 : 0, "likeCount", s.likeCount(p));
        });

        // cursor = id of the like record.
        api.get("/like/users/get/(\\d+)", r -> {
            Post p = existing(s, r.pathInt(1));
            User viewer = api.viewer(r);
            return ApiServer.after(State.newest(s.likes, l -> l.postId == p.id), r.integer("lastID", 0), l -> {
                User u = s.user(l.userId);
                return J.o("id", l.id, "userID", String.valueOf(u.id), "nickname", u.nickname, "image", s.url(u.image),
                        "status", s.followStatus(viewer, u), "awardTitle", u.awardTitle);
            });
        });

        // comments oldest first; register and delete reply with the whole updated list.
        api.get("/comment/get/(\\d+)", r -> comments(s, existing(s, r.pathInt(1)), r.integer("lastID", 0)));
        api.post("/comment/register", r -> {
            User me = api.auth(r, "userID");
            Post p = existing(s, r.integer("contributionID", 0));
            String text = r.opt("comment");
            if (text == null) throw new ApiError(400, "コメントを入力してください");
            Comment c = new Comment();
            c.id = s.nextId(s.comments);
            c.userId = me.id;
            c.postId = p.id;
            c.text = text;
            c.at = System.currentTimeMillis();
            s.comments.add(c);
            s.addNotice(2, me.id, p.userId, p.id, c.id, text, c.at);
            return comments(s, p, 0);
        });
        api.post("/comment/delete", r -> {
            User me = api.auth(r, "userID");
            Comment c = State.byId(s.comments, r.integer("commentID", 0));
            if (c == null) throw new ApiError(404, "コメントが見つかりません");
            Post p = s.post(c.postId);
            if (c.userId != me.id && p.userId != me.id) throw new ApiError(403, "このコメントは削除できません");
            s.comments.remove(c);
            s.unnotify(n -> n.type == 2 && n.commentId == c.id);
            return comments(s, p, 0);
        });

        api.get("/hashtag/recommend", r -> tags(s, s.usedTags()));
        api.get("/hashtag/search", r -> {
            String q = r.opt("q") == null ? "" : r.opt("q").replaceFirst("^[#＃]", "").toLowerCase();
            List<String> found = new ArrayList<>();
            for (String t : s.usedTags()) if (t.toLowerCase().contains(q)) found.add(t);
            return tags(s, found);
        });
        api.get("/hashtag/get/random", r -> {
            List<String> all = s.usedTags();
            Collections.shuffle(all);
            return tags(s, all);
        });
    }

    /** Notification card of the latest feed for a post. */
    private static Map<String, Object> latestCard(State s, Post p) {
        Cafe c = s.cafe(p.cafeId);
        boolean first = true;
        for (Post q : s.posts) first &= !(q.cafeId == c.id && q.id < p.id);
        return J.o("title", c.name, "subTitle", s.areaName(c), "body", p.message, "image", s.url(p.image),
                "contributionID", p.id, "cafeID", c.id, "contributor", s.contributor(s.user(p.userId)),
                "isFirstCafeContribution", first);
    }

    /** model.UserProfile records for the follow timeline's options (at most 5). */
    private static List<Object> users(State s, List<User> list, User me) {
        List<Object> out = new ArrayList<>();
        for (User u : list) if (out.size() < 5) out.add(s.userRecord(u, me));
        return out;
    }

    private static Map<String, Object> comments(State s, Post p, int lastId) {
        List<Comment> all = s.commentsOf(p);
        List<Object> records = new ArrayList<>();
        for (Comment c : all) if (lastId <= 0 || c.id < lastId) records.add(s.comment(c));
        return J.o("total", all.size(), "records", records);
    }

    private static Map<String, Object> tags(State s, List<String> names) {
        List<Object> records = new ArrayList<>();
        for (String t : names) if (records.size() < 20) records.add(s.hashTag(t, true));
        return J.o("total", records.size(), "records", records);
    }

    static Post existing(State s, int id) {
        Post p = s.post(id);
        if (p == null) throw new ApiError(404, "投稿が見つかりません。削除された可能性があります。");
        return p;
    }

    /** The post named by contributionID, which must be the user's own. */
    private static Post own(State s, User me, Req r, String refusal) {
        Post p = existing(s, r.integer("contributionID", 0));
        if (p.userId != me.id) throw new ApiError(403, refusal);
        return p;
    }
}
