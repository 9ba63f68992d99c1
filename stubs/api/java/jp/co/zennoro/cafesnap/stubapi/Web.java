package jp.co.zennoro.cafesnap.stubapi;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal HTML pages for the web paths the app opens with the web base URL: /rules,
 * /privacy, /legal, /contest (links to /p/{id} and /c/{id}, which the app intercepts), /p/{id},
 * /c/{id}, /articles/{id}; any other path gets a plain page naming it.
 */
class Web {

    /** {status ("200", "404" or "410"), title, body HTML} for a path. */
    static String[] page(State s, String path) {
        Matcher m = Pattern.compile("/(p|c|articles)/(\\d+)/?").matcher(path);
        if (m.matches()) {
            int id = Integer.parseInt(m.group(2));
            if (m.group(1).equals("p")) {
                State.Post p = s.post(id);
                if (p == null) return new String[]{"404", "投稿が見つかりません", ""};
                State.Cafe c = s.cafe(p.cafeId);
                return new String[]{"200", c.name + "の投稿", "<p><img src=\"" + esc(s.url(p.image)) + "\" width=\"320\"></p><p>"
                        + esc(p.message) + "</p><p>" + esc(s.user(p.userId).nickname) + "</p><p><a href=\"/c/" + c.id + "\">"
                        + esc(c.name) + "</a></p>"};
            }
            if (m.group(1).equals("c")) {
                State.Cafe c = s.cafe(id);
                if (c == null) return new String[]{"404", "店舗が見つかりません", ""};
                if (c.state.equals("removed")) return new String[]{"410", "閉店した店舗か削除済みの店舗です", ""};
                return new String[]{"200", c.name, "<p>" + esc(s.areaName(c)) + "</p><p>" + esc(c.address) + "</p><p>"
                        + esc(c.introduction) + "</p>"};
            }
            State.Article a = State.byId(s.articles, id);
            if (a == null) return new String[]{"404", "記事が見つかりません", ""};
            return new String[]{"200", a.title, "<p><img src=\"" + esc(s.url(a.image)) + "\" width=\"320\"></p><p>"
                    + esc(a.title) + "</p>"};
        }
        switch (path.replaceAll("/+$", "")) {
            case "/rules":
                return new String[]{"200", "利用規約", "<p>このページは利用規約です。</p>"};
            case "/privacy":
                return new String[]{"200", "プライバシーポリシー", "<p>このページはプライバシーポリシーです。</p>"};
            case "/legal":
                return new String[]{"200", "特定商取引法に基づく表記", "<p>このページは特定商取引法に基づく表記です。</p>"};
            case "/contest":
                StringBuilder b = new StringBuilder("<p>フォトコンテスト応募作品</p><ul>");
                List<State.Post> posts = State.newest(s.posts, p -> true);
                for (int i = 0; i < posts.size() && i < 10; i++) {
                    State.Post p = posts.get(i);
                    State.Cafe c = s.cafe(p.cafeId);
                    b.append("<li><a href=\"/p/").append(p.id).append("\">").append(esc(s.user(p.userId).nickname))
                            .append("さんの投稿</a> <a href=\"/c/").append(c.id).append("\">").append(esc(c.name)).append("</a></li>");
                }
                return new String[]{"200", "フォトコンテスト", b.append("</ul>").toString()};
            default:
                return new String[]{"200", "ページ", "<p>" + esc(path) + "</p>"};
        }
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
