/*
 * Registers HTTP handlers on the given ApiServer that read and change its shared in-memory State:
 * cafe details, search and name suggestions, favorites, cafe registration and edits, menus, and
 * regions and zones. Handlers look cafes up through existing, which throws ApiError 404 for an
 * unknown id and 410 for a removed cafe, and the write handlers first call api.auth. Search keeps
 * open cafes that pass every filter, then sorts them by distance when both lat and lng are sent,
 * and otherwise by newest post id. Edits copy each non-empty form field onto the Cafe field of the
 * same name by reflection.
 */
package jp.co.zennoro.cafesnap.stubapi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.co.zennoro.cafesnap.stubapi.ApiServer.ApiError;
import jp.co.zennoro.cafesnap.stubapi.ApiServer.J;
import jp.co.zennoro.cafesnap.stubapi.ApiServer.Req;
import jp.co.zennoro.cafesnap.stubapi.State.Cafe;
import jp.co.zennoro.cafesnap.stubapi.State.Favorite;
import jp.co.zennoro.cafesnap.stubapi.State.Menu;
import jp.co.zennoro.cafesnap.stubapi.State.Post;
import jp.co.zennoro.cafesnap.stubapi.State.User;

/** Cafes, their registration and edits, favorites, menus and regions. */
class Stores {

    /** Radius of a search near a position, in metres. */
    static final double NEAR = 5000;

    static void register(ApiServer api) {
        State s = api.state;

        // every key is required by ShopDetail; a removed cafe answers 410.
        api.get("/store/info/(\\d+)", r -> {
            Cafe c = existing(s, r.pathInt(1));
            User viewer = api.viewer(r);
            List<Object> menus = new ArrayList<>();
            for (Menu m : menusOf(s, c)) menus.add(menuItem(s, m));
            List<Favorite> favs = State.newest(s.favorites, f -> f.cafeId == c.id);
            List<Object> favUsers = new ArrayList<>();
            for (Favorite f : favs) if (favUsers.size() < ApiServer.PAGE) favUsers.add(favoriteUser(s, f, viewer));
            List<Object> ranking = s.postRanking(c, viewer);
            User reg = s.user(c.registeredBy);
            return J.o("cafeID", c.id, "introduction", nz(c.introduction), "areaName", s.areaName(c),
                    "lat", c.lat == null ? 0.0 : c.lat, "lng", c.lng == null ? 0.0 : c.lng,
                    "favoriteStatus", s.favoriteStatus(viewer, c), "info", info(s, c), "tags", c.tags,
                    "images", J.o("atmosphere", photos(s, c, "atmosphere"), "food", photos(s, c, "food")),
                    "favoriteUsers", J.o("userCount", favs.size(), "users", favUsers), "menus", menus,
                    "rankingRecords", ranking.size() > 10 ? ranking.subList(0, 10) : ranking,
                    "registeredUser", reg == null ? J.o("id", "0", "nickname", "", "image", "", "status", 0, "awardTitle", "")
                            : J.o("id", String.valueOf(reg.id), "nickname", reg.nickname, "image", s.url(reg.image),
                            "status", s.followStatus(viewer, reg), "awardTitle", reg.awardTitle));
        });

        api.get("/store/menus/(\\d+)", r -> {
            Cafe c = existing(s, r.pathInt(1));
            return J.o("records", J.list(menusOf(s, c), m -> menuItem(s, m)));
        });

        api.get("/ranking/store/contribution", r ->
                J.o("records", s.postRanking(existing(s, r.integer("cafeID", 0)), api.viewer(r))));

        // users who put the cafe in their favorites; cursor = favoriteID.
        api.get("/store/favorite/get", r -> {
            Cafe c = existing(s, r.integer("cafeID", 0));
            User viewer = api.viewer(r);
            return ApiServer.after(State.newest(s.favorites, f -> f.cafeId == c.id), r.integer("lastFavoriteID", 0),
                    f -> favoriteUser(s, f, viewer));
        });

        // status 0 removes, 1 wish, 2 visited; a changed status is a new (newest) favorite.
        api.post("/store/favorite", r -> {
            User me = api.auth(r, "userID");
            Cafe c = existing(s, r.integer("cafeID", 0));
            int status = r.integer("status", -1);
            if (status < 0 || status > 2) throw new ApiError(400, "お気に入りの種類が正しくありません");
            Favorite old = s.favorite(me, c);
            if (old == null || old.status != status) {
                s.favorites.remove(old);
                if (status > 0) {
                    Favorite f = new Favorite();
                    f.id = s.nextId(s.favorites);
                    f.userId = me.id;
                    f.cafeId = c.id;
                    f.status = status;
                    s.favorites.add(f);
                }
            }
            return J.o("status", status, "cafeID", c.id, "favoriteCount", s.favoriteCount(c));
        });

        // free word, all feature/equipment tags, any of the menus, any of the zones, category and
        // near a position.
        api.get("/store/search/(with_posts|word)", r -> {
            User viewer = api.viewer(r);
            String q = r.opt("q") == null ? null : r.opt("q").toLowerCase();
            List<String> tags = r.list("tags");
            List<String> menus = r.list("menus"), zones = r.list("zones");
            Double lat = r.dbl("lat"), lng = r.dbl("lng");
            boolean near = lat != null && lng != null;
            String category = r.opt("category");
            List<Cafe> found = new ArrayList<>();
            for (Cafe c : s.openCafes()) {
                String words = (c.name + " " + c.furigana + " " + s.areaName(c) + " " + c.address + " " + c.station
                        + " " + s.regionName(c)).toLowerCase();
                boolean menusOk = menus.isEmpty(); // any of the menus (one item, or "<category>全て")
                for (String m : menus) menusOk |= c.menus.contains(ApiServer.toInt(m, -1));
                if ((q == null || words.contains(q)) && c.tags.containsAll(tags) && menusOk
                        && (zones.isEmpty() || zones.contains(String.valueOf(c.zoneId)))
                        && (category == null || category.equals(c.category))
                        && (!near || State.distance(c, lat, lng) <= NEAR)) {
                    found.add(c);
                }
            }
            if (near) {
                found.sort(Comparator.comparingDouble(c -> State.distance(c, lat, lng)));
            } else {
                found.sort((a, b) -> latestPost(s, b) != latestPost(s, a) ? latestPost(s, b) - latestPost(s, a) : a.id - b.id);
            }
            return ApiServer.page(found, r.integer("page", 1), c -> s.cafeSummary(c, viewer, near ? lat : null, lng));
        });

        // cafe names containing q.
        api.get("/store/search/suggest", r -> {
            String q = r.opt("q") == null ? null : r.opt("q").toLowerCase();
            List<Object> names = new ArrayList<>();
            for (Cafe c : s.openCafes()) {
                if (q != null && names.size() < 10 && (c.name + " " + c.furigana).toLowerCase().contains(q)) names.add(c.name);
            }
            return J.o("records", names);
        });

        // the cafes of the app's local history, in the order sent.
        api.get("/store/histories", r -> {
            User u = s.user(r.str("userID"));
            List<Object> records = new ArrayList<>();
            for (String id : r.list("cafeIDs")) {
                Cafe c = s.cafe(ApiServer.toInt(id, -1));
                if (c == null || c.state.equals("removed")) continue;
                records.add(J.o("cafeID", c.id, "favoriteStatus", s.favoriteStatus(u, c), "cafeName", c.name,
                        "areaName", s.areaName(c), "image", s.cafeImage(c)));
            }
            return J.o("total", records.size(), "records", records);
        });

        // newest public cafes.
        api.get("/store/get", r -> ApiServer.page(State.newest(s.cafes, c -> c.state.equals("open")),
                r.integer("page", 1), s::cafeRow));

        // a user's public ("登録済") and under-review ("申請中") cafes.
        api.get("/user/profile/(registeredCafes|reviewingCafes)/([^/]+)", r -> {
            User u = s.user(r.path(2));
            String state = r.path(1).equals("registeredCafes") ? "open" : "reviewing";
            return ApiServer.page(State.newest(s.cafes, c -> u != null && c.registeredBy == u.id && c.state.equals(state)),
                    r.integer("page", 1), s::cafeRow);
        });

        // a new cafe starts under review; its id is the tmpID of the next steps.
        api.post("/store/register", r -> {
            User me = api.auth(r, "userID");
            if (r.opt("name") == null) throw new ApiError(400, "店舗名を入力してください");
            Cafe c = new Cafe();
            c.id = s.nextId(s.cafes);
            c.state = "reviewing";
            c.registeredBy = me.id;
            c.furigana = "";
            c.createdAt = c.updatedAt = System.currentTimeMillis();
            set(c, r, "name", "introduction", "tel", "areaName", "address", "category");
            if (c.introduction == null) c.introduction = "";
            c.lat = r.dbl("lat");
            c.lng = r.dbl("long") != null ? r.dbl("long") : r.dbl("lng");
            for (State.Zone z : s.zones) {
                if ((nz(c.areaName) + nz(c.address)).contains(z.name)) c.zoneId = z.id;
            }
            s.cafes.add(c);
            return J.o("id", c.id);
        });

        // details of a cafe from /store/register (tmpID); equipmentIDs = feature tags then equipment keys.
        api.post("/store/info/register", r -> {
            User me = api.auth(r, "userID");
            Cafe c = s.cafe(r.integer("tmpID", 0));
            if (c == null) throw new ApiError(404, "登録中の店舗が見つかりません");
            if (c.registeredBy != me.id) throw new ApiError(403, "この店舗の情報は登録できません");
            set(c, r, "openinghours", "holiday", "recommendMenu", "station", "breakPrice", "dayPrice", "nightPrice",
                    "recommendTime", "seat", "homepage", "onlineShop", "note", "furigana");
            if (!r.list("equipmentIDs").isEmpty()) c.tags = r.list("equipmentIDs");
            c.updatedAt = System.currentTimeMillis();
            return J.o("result", "ok", "id", c.id);
        });

        // fields left empty or "未選択" are not sent and stay as they are; "long" is longitude.
        api.post("/store/info/update", r -> {
            api.auth(r, "userID");
            Cafe c = existing(s, r.integer("cafeID", 0));
            set(c, r, "name", "introduction", "tel", "areaName", "address", "recommendMenu", "station", "breakPrice",
                    "dayPrice", "nightPrice", "openinghours", "holiday", "category", "recommendTime", "homepage",
                    "onlineShop", "seat", "note", "furigana");
            if (r.dbl("lat") != null) c.lat = r.dbl("lat");
            if (r.dbl("long") != null) c.lng = r.dbl("long");
            c.updatedAt = System.currentTimeMillis();
            return J.o("result", "ok", "id", c.id);
        });

        api.get("/store/equipments-for-edit/(\\d+)", r -> J.o("records", existing(s, r.pathInt(1)).tags));
        api.post("/store/equipment/update", r -> {
            api.auth(r, "userID");
            Cafe c = existing(s, r.integer("cafeID", 0));
            c.tags = r.list("equipmentIDs");
            c.updatedAt = System.currentTimeMillis();
            return J.o("result", "ok", "id", c.id);
        });

        // the cafe's menu becomes the selected items (cafeID, or tmpID in the new-cafe flow).
        api.post("/store/menu/register", r -> {
            api.auth(r, "userID");
            Cafe c = s.cafe(r.integer("cafeID", 0) > 0 ? r.integer("cafeID", 0) : r.integer("tmpID", 0));
            if (c == null) throw new ApiError(404, "店舗が見つかりません");
            List<Integer> ids = new ArrayList<>();
            for (String id : r.list("menuIDs")) {
                Menu m = State.byId(s.menus, ApiServer.toInt(id, -1));
                if (m == null) throw new ApiError(400, "メニューの指定が正しくありません");
                if (!ids.contains(m.id)) ids.add(m.id);
            }
            c.menus = ids;
            c.updatedAt = System.currentTimeMillis();
            return J.o("result", "ok", "id", c.id);
        });

        // counts are numbers of public cafes serving a menu of the genre / category / item.
        api.get("/menu/genre", r -> J.o("records", J.list(s.genres, g -> J.o("id", g.id, "name", g.name,
                "count", countCafes(s, m -> State.byId(s.categories, m.categoryId).genreId == g.id)))));
        api.get("/menu/category/(\\d+)", r -> {
            List<State.Category> list = new ArrayList<>();
            for (State.Category c : s.categories) if (c.genreId == r.pathInt(1)) list.add(c);
            return J.o("records", J.list(list, c -> J.o("id", c.id, "name", c.name,
                    "count", countCafes(s, m -> m.categoryId == c.id))));
        });
        api.get("/menu/get/(\\d+)", r -> {
            List<Menu> list = new ArrayList<>();
            for (Menu m : s.menus) if (m.categoryId == r.pathInt(1)) list.add(m);
            return J.o("records", J.list(list, m -> menuItem(s, m)));
        });
        api.get("/menu/genre_category", r -> J.o("records", J.list(s.genres, g -> {
            List<Object> cats = new ArrayList<>();
            for (State.Category c : s.categories) if (c.genreId == g.id) cats.add(J.o("id", c.id, "name", c.name));
            return J.o("genre", J.o("id", g.id, "name", g.name), "categories", cats);
        })));

        api.get("/region", r -> J.o("records", J.list(s.regions, g -> J.o("id", g.id, "name", g.name,
                "count", countIn(s, z -> z.regionId == g.id), "groupName", g.groupName))));
        api.get("/zones/(\\d+)", r -> {
            List<State.Zone> list = new ArrayList<>();
            for (State.Zone z : s.zones) if (z.regionId == r.pathInt(1)) list.add(z);
            return J.o("records", J.list(list, z -> J.o("id", z.id, "name", z.name, "count", countIn(s, x -> x.id == z.id))));
        });

        // the user's favorites of one status, nearest to the camera target first.
        api.get("/favorite/map", r -> {
            User u = s.user(r.str("loginUserID"));
            int status = r.integer("status", 0);
            Double lat = r.dbl("lat"), lng = r.dbl("lng");
            List<Favorite> list = new ArrayList<>();
            for (Favorite f : s.favorites) {
                Cafe c = s.cafe(f.cafeId);
                if (u != null && f.userId == u.id && (status == 0 || f.status == status) && c.state.equals("open")
                        && c.lat != null && c.lng != null) list.add(f);
            }
            if (lat != null && lng != null) list.sort(Comparator.comparingDouble(f -> State.distance(s.cafe(f.cafeId), lat, lng)));
            return J.o("total", list.size(), "records", J.list(list, s::favoriteCafe));
        });

        // userID = the list's owner, token = the viewer's (any signed-in user may look).
        api.post("/favorite/(wish|visited|get)", r -> {
            User owner = Users.existing(s, r.str("userID"));
            boolean signedIn = false;
            for (User u : s.users) signedIn |= u.token != null && u.token.equals(r.str("token"));
            if (!signedIn) throw new ApiError(401, "ログインが必要です。ログインしてからもう一度お試しください。");
            int status = r.path(1).equals("wish") ? 1 : r.path(1).equals("visited") ? 2 : 0;
            return ApiServer.after(State.newest(s.favorites, f -> f.userId == owner.id
                            && (status == 0 || f.status == status) && s.cafe(f.cafeId).state.equals("open")),
                    r.integer("lastID", 0), s::favoriteCafe);
        });
    }

    /** The cafe with that id; 404 when unknown, 410 when removed. */
    static Cafe existing(State s, int id) {
        Cafe c = s.cafe(id);
        if (c == null) throw new ApiError(404, "店舗が見つかりません");
        if (c.state.equals("removed")) throw new ApiError(410, "閉店した店舗か削除済みの店舗です");
        return c;
    }

    /** StoreDetail: the "info" object of the cafe detail. */
    private static Map<String, Object> info(State s, Cafe c) {
        StringBuilder menu = new StringBuilder();
        for (Menu m : menusOf(s, c)) menu.append(menu.length() == 0 ? "" : "、").append(m.name);
        return J.o("name", c.name, "furigana", nz(c.furigana), "address", c.address, "category", c.category,
                "recommendMenu", c.recommendMenu, "station", c.station, "tel", c.tel, "breakPrice", c.breakPrice,
                "dayPrice", c.dayPrice, "nightPrice", c.nightPrice, "openinghours", c.openinghours,
                "holiday", c.holiday, "recommendTime", c.recommendTime, "seat", c.seat, "homepage", c.homepage,
                "onlineShop", c.onlineShop, "note", c.note, "menu", menu.toString(), "displayTags", c.displayTags,
                "isRecruiting", c.isRecruiting, "recruitPageUrl", nz(c.recruitPageUrl));
    }

    /** CafePhoto records of one kind of the cafe's posts, newest first. */
    private static List<Object> photos(State s, Cafe c, String genre) {
        return J.list(State.newest(s.posts, p -> p.cafeId == c.id && genre.equals(p.genre)),
                p -> J.o("id", p.id, "imagePath", s.url(p.image)));
    }

    /** FavoriteUserInfo. */
    private static Map<String, Object> favoriteUser(State s, Favorite f, User viewer) {
        User u = s.user(f.userId);
        return J.o("favoriteID", f.id, "userID", String.valueOf(u.id), "nickname", u.nickname,
                "imagePath", s.url(u.image), "status", s.followStatus(viewer, u), "favoriteStatus", f.status);
    }

    /** Menu items of a cafe, grouped by category. */
    private static List<Menu> menusOf(State s, Cafe c) {
        List<Menu> out = new ArrayList<>();
        for (Menu m : s.menus) if (c.menus.contains(m.id)) out.add(m);
        out.sort((a, b) -> a.categoryId != b.categoryId ? a.categoryId - b.categoryId : a.id - b.id);
        return out;
    }

    /** CountedItem and CategoryItem in one (both parsers read /menu/get/{id}). */
    private static Map<String, Object> menuItem(State s, Menu m) {
        return J.o("id", m.id, "name", m.name, "count", countCafes(s, x -> x.id == m.id),
                "categoryName", State.byId(s.categories, m.categoryId).name);
    }

    private static int countCafes(State s, java.util.function.Predicate<Menu> menu) {
        int n = 0;
        for (Cafe c : s.openCafes()) {
            boolean has = false;
            for (Menu m : s.menus) has |= c.menus.contains(m.id) && menu.test(m);
            if (has) n++;
        }
        return n;
    }

    private static int countIn(State s, java.util.function.Predicate<State.Zone> zone) {
        int n = 0;
        for (Cafe c : s.openCafes()) if (s.zone(c) != null && zone.test(s.zone(c))) n++;
        return n;
    }

    private static int latestPost(State s, Cafe c) {
        int max = 0;
        for (Post p : s.posts) if (p.cafeId == c.id) max = Math.max(max, p.id);
        return max;
    }

    /** Copies the non-empty (and not "未選択") form fields of those names onto the cafe's text fields. */
    private static void set(Cafe c, Req r, String... names) {
        for (String name : names) {
            String v = r.opt(name);
            if (v == null) continue;
            try {
                Cafe.class.getDeclaredField(name).set(c, v);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String nz(String v) {
        return v == null ? "" : v;
    }
}
