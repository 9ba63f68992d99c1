/*
 * Registers HTTP handlers on the ApiServer for social sign-in, device tokens, profiles, follows,
 * user search and recommendations, notices and articles, all over the shared in-memory State. A
 * sign-in whose provider token matches no user creates a new user with a random UUID token. A
 * follow that does not exist yet adds a Follow and a type-3 notice, and unfollowing removes both.
 * Unknown user ids in paths raise ApiError 404 through existing.
 */
package jp.co.zennoro.cafesnap.stubapi;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.zennoro.cafesnap.stubapi.ApiServer.ApiError;
import jp.co.zennoro.cafesnap.stubapi.ApiServer.J;
import jp.co.zennoro.cafesnap.stubapi.ApiServer.Upload;
import jp.co.zennoro.cafesnap.stubapi.State.Follow;
import jp.co.zennoro.cafesnap.stubapi.State.User;

/** Sign-in, device tokens, profiles, follows, user lists, notices and articles. */
class Users {

    static void register(ApiServer api) {
        State s = api.state;

        // the sign-in's token (Facebook/LINE access_token, Twitter oauth_token) names the user;
        // an unknown one creates a new user, who then fills in the profile.
        api.post("/auth/(facebook|twitter|line)", r -> {
            String provider = r.path(1);
            String key = r.opt(provider.equals("twitter") ? "oauth_token" : "access_token");
            if (key == null || (provider.equals("twitter") && r.opt("oauth_token_secret") == null)) {
                throw new ApiError(400, "ログインに失敗しました。もう一度お試しください。");
            }
            User u = null;
            for (User x : s.users) if (key.equals(x.sns.get(provider))) u = x;
            if (u == null) {
                u = new User();
                u.id = s.nextId(s.users);
                u.token = UUID.randomUUID().toString();
                u.sns.put(provider, key);
                s.users.add(u);
            }
            return J.o("userID", String.valueOf(u.id), "token", u.token, "snsProfileImage", s.url(State.PLACEHOLDER),
                    "snsUserName", u.name.isEmpty() ? "cafe_user" + u.id : u.name);
        });

        api.post("/notification/register/android", r -> {
            User u = api.auth(r, "userID");
            if (r.opt("deviceToken") == null) throw new ApiError(400, "端末の登録に失敗しました");
            u.deviceToken = r.opt("deviceToken");
            return J.o("result", "ok");
        });

        // status = viewer follows this user, followedStatus = this user follows the viewer;
        // totals.follower = users this user follows ("フォロー"), followed = its followers ("フォロワー").
        api.get("/user/profile/show/([^/]+)", r -> {
            User u = existing(s, r.path(1));
            User viewer = api.viewer(r);
            int following = 0, followers = 0, favorites = 0;
            for (Follow f : s.follows) {
                if (f.userId == u.id) following++;
                if (f.targetId == u.id) followers++;
            }
            for (State.Favorite f : s.favorites) if (f.userId == u.id) favorites++;
            return J.o("userID", String.valueOf(u.id), "nickname", u.nickname, "name", u.name,
                    "introduction", u.introduction, "url", u.url, "genre", u.genre, "menu", u.menu, "area", u.area,
                    "status", s.followStatus(viewer, u), "followedStatus", s.followStatus(u, viewer),
                    "awardTitle", u.awardTitle, "image", u.image == null ? "null" : s.url(u.image),
                    "totals", J.o("posts", s.postCount(u), "follower", following, "followed", followers,
                            "favorites", favorites));
        });

        // multipart: the profile text is sent as "intro", read back as "introduction".
        api.post("/user/profile/edit", r -> {
            User u = api.auth(r, "userID");
            String nickname = r.opt("nickname");
            if (nickname == null || nickname.trim().isEmpty()) throw new ApiError(400, "ニックネームを入力してください");
            u.nickname = nickname;
            u.name = text(r, "name", u.name);
            u.introduction = text(r, "intro", u.introduction);
            u.area = text(r, "area", u.area);
            u.genre = text(r, "genre", u.genre);
            u.url = text(r, "url", u.url);
            u.menu = text(r, "menu", u.menu);
            Upload picture = r.files.get("picture");
            if (picture != null && picture.data.length > 0) u.image = s.addImage(picture.data);
            return J.o("userID", String.valueOf(u.id), "nickname", u.nickname,
                    "imagePath", u.image == null ? "null" : s.url(u.image));
        });

        api.get("/user/favorite/counts/([^/]+)", r -> {
            User u = existing(s, r.path(1));
            int wish = 0, visited = 0;
            for (State.Favorite f : s.favorites) {
                if (f.userId == u.id && f.status == 1) wish++;
                if (f.userId == u.id && f.status == 2) visited++;
            }
            return J.o("name", u.name, "nickname", u.nickname, "image", s.url(u.image),
                    "totals", J.o("wish", wish, "visited", visited));
        });

        api.get("/user/profile/contributions/([^/]+)", r -> {
            User u = existing(s, r.path(1));
            return ApiServer.after(State.newest(s.posts, p -> p.userId == u.id), r.integer("lastID", 0),
                    p -> J.o("contributionID", p.id, "image", s.url(p.image)));
        });

        // followUsers = whom this user follows, followedUsers = its followers; newest first.
        api.post("/user/profile/(followUsers|followedUsers)/([^/]+)", r -> {
            User u = existing(s, r.path(2));
            boolean following = r.path(1).equals("followUsers");
            User viewer = api.viewer(r);
            List<User> list = new ArrayList<>();
            for (Follow f : State.newest(s.follows, f -> (following ? f.userId : f.targetId) == u.id)) {
                list.add(s.user(following ? f.targetId : f.userId));
            }
            return ApiServer.page(list, r.integer("page", 1), x -> s.userRecord(x, viewer));
        });

        api.post("/follower/(register|delete)", r -> {
            User me = api.auth(r, "loginUserID");
            boolean follow = r.path(1).equals("register");
            User target = existing(s, r.str(follow ? "followUserID" : "releaseUserID"));
            if (target.id == me.id) throw new ApiError(400, "自分自身をフォローすることはできません");
            if (follow && !s.follows(me, target)) {
                Follow f = new Follow();
                f.id = s.nextId(s.follows);
                f.userId = me.id;
                f.targetId = target.id;
                f.at = System.currentTimeMillis();
                s.follows.add(f);
                s.addNotice(3, me.id, target.id, 0, 0, "", f.at);
            } else if (!follow) {
                s.follows.removeIf(f -> f.userId == me.id && f.targetId == target.id);
                s.unnotify(n -> n.type == 3 && n.fromUserId == me.id && n.userId == target.id);
            }
            return J.o("userID", String.valueOf(target.id), "status", s.followStatus(me, target));
        });

        // users with the most posts, except the viewer.
        api.get("/user/recommend", r -> {
            User viewer = api.viewer(r);
            List<User> list = registered(s, viewer, "");
            list.sort((a, b) -> s.postCount(b) - s.postCount(a));
            List<Object> records = new ArrayList<>();
            for (User u : list) if (records.size() < ApiServer.PAGE) records.add(s.userRecord(u, viewer));
            return J.o("total", records.size(), "records", records);
        });

        api.get("/user/search", r -> {
            User viewer = api.viewer(r);
            return ApiServer.page(registered(s, viewer, r.str("q")), r.integer("page", 1), u -> s.userRecord(u, viewer));
        });

        api.get("/notification/get/official", r -> {
            List<State.Official> list = State.newest(s.officials, o -> true);
            return J.o("total", list.size(), "records", J.list(list, s::official));
        });
        api.get("/notification/get/official/(\\d+)", r -> {
            State.Official o = State.byId(s.officials, r.pathInt(1));
            if (o == null) throw new ApiError(404, "お知らせが見つかりません");
            return s.official(o);
        });
        api.get("/notification/get/personal/([^/]+)", r -> {
            User u = s.user(r.path(1));
            List<State.Notice> list = State.newest(s.notices, n -> u != null && n.userId == u.id);
            if (list.size() > 50) list = list.subList(0, 50);
            return J.o("total", list.size(), "records", J.list(list, s::notice));
        });
        api.get("/article/latest", r -> {
            List<State.Article> list = State.newest(s.articles, a -> true);
            return J.o("total", list.size(), "records", J.list(list,
                    a -> J.o("title", a.title, "link", s.url(a.link), "image", s.url(a.image))));
        });
    }

    /** The user with that id, else 404. */
    static User existing(State s, String id) {
        User u = s.user(id);
        if (u == null) throw new ApiError(404, "ユーザーが見つかりません");
        return u;
    }

    /** Users who finished their profile (have a nickname), other than the viewer, matching q. */
    private static List<User> registered(State s, User viewer, String q) {
        String needle = q == null ? "" : q.trim().toLowerCase();
        List<User> out = new ArrayList<>();
        for (User u : s.users) {
            if (u.nickname.isEmpty() || (viewer != null && u.id == viewer.id)) continue;
            if ((u.nickname + " " + u.name).toLowerCase().contains(needle)) out.add(u);
        }
        return out;
    }

    /** A text part as sent (may be ""), or the old value when the part is absent. */
    private static String text(ApiServer.Req r, String key, String old) {
        String v = r.str(key);
        return v == null ? old : v.trim();
    }
}
