// Part of the backend stand-in (see Backend), written for this project: home tab, news and search routes.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Home tab, news and search: the home page's sections from stubs/data/home.json, with products, news and notices
 * from the shared stores (Backend.products, news, notices); news lists by category and search filter those stores.
 */
final class HomeRoutes {

    private final Backend b;
    /** Banners, menus, rank, section titles, news types and the activity pop-up (stubs/data/home.json). */
    private final JsonObject home;

    private HomeRoutes(Backend b) {
        this.b = b;
        this.home = b.load("home.json", JsonObject.class);
    }

    static void register(Backend b) {
        HomeRoutes r = new HomeRoutes(b);
        b.on("/main/allData", r::allData);
        b.on("/activity/avtivityTip", r::activityTip);
        b.on("/main/infoTypes", r::infoTypes);
        b.on("/main/postList", r::postList);
        b.on("/main/searchInfo", r::searchInfo);
    }

    private Object allData(Backend.Req req) {
        JsonObject product = new JsonObject();
        product.addProperty("name", home.get("productTitle").toString());
        JsonArray shown = new JsonArray();
        for (JsonObject p : sorted(b.products, "sort", false)) {
            if ("1".equals(str(p, "isHomePageView")) && "1".equals(str(p, "state"))) {
                shown.add(p);
            }
        }
        product.add("productList", shown);

        JsonObject post = new JsonObject();
        post.addProperty("name", home.get("postTitle").toString());
        JsonArray top = new JsonArray();
        JsonArray normal = new JsonArray();
        JsonArray topIds = home.getAsJsonArray("topPostIds");
        for (JsonObject n : sorted(b.news, "publishedAt", true)) {
            if (topIds.contains(n.get("id"))) {
                top.add(n);
            } else if (normal.size() < 3) {
                normal.add(n);
            }
        }
        post.add("toPostList", top);
        post.add("postList", normal);

        JsonObject data = new JsonObject();
        data.addProperty("AppSelectRank", home.get("rank").toString());
        data.addProperty("AppProjectShow", home.get("projectShow").toString());
        data.addProperty("AppServer", home.get("server").toString());
        data.add("AppProjectItem", home.get("menus"));
        data.add("AppItemMore", home.get("moreMenus"));
        data.add("AppNotice", b.gson.toJsonTree(sorted(b.notices, "publishTime", true)));
        data.add("AppTopAd", home.get("topAds"));
        data.add("AppCenterAd", home.get("centerAds"));
        data.add("APPHomePageFunctionAreaBackground", home.get("homeBg"));
        data.add("APPFunctionAreaBackground", home.get("functionBg"));
        data.add("AppProduct", product);
        data.add("AppPost", post);
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    private Object activityTip(Backend.Req req) throws Backend.Fail {
        req.user();
        return home.get("activityTip");
    }

    private Object infoTypes(Backend.Req req) {
        return home.get("newsTypes");
    }

    /** News of category CODE (all when blank) whose title, subtitle or summary holds KEYWORD, newest first. */
    private Object postList(Backend.Req req) {
        String code = trim(req.param("CODE"));
        String word = trim(req.param("KEYWORD"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject n : sorted(b.news, "publishedAt", true)) {
            if ((code.isEmpty() || code.equals(str(n, "code"))) && holds(n, word, "title", "subTitle", "summary")) {
                found.add(n);
            }
        }
        return Backend.page(found, req);
    }

    /** Products, news and notices holding KEYWORD; a blank keyword finds nothing. */
    private Object searchInfo(Backend.Req req) {
        String word = trim(req.param("KEYWORD"));
        List<JsonObject> products = new ArrayList<>();
        List<JsonObject> posts = new ArrayList<>();
        List<JsonObject> notices = new ArrayList<>();
        if (!word.isEmpty()) {
            for (JsonObject p : sorted(b.products, "sort", false)) {
                if ("1".equals(str(p, "state")) && holds(p, word, "name", "summary", "indexTag", "warningTag")) {
                    products.add(p);
                }
            }
            for (JsonObject n : sorted(b.news, "publishedAt", true)) {
                if (holds(n, word, "title", "subTitle", "summary")) {
                    posts.add(n);
                }
            }
            for (JsonObject n : sorted(b.notices, "publishTime", true)) {
                if (holds(n, word, "title", "subject")) {
                    notices.add(n);
                }
            }
        }
        return Backend.obj("proList", products, "postList", posts, "noticeList", notices);
    }

    private static boolean holds(JsonObject o, String word, String... fields) {
        if (word.isEmpty()) {
            return true;
        }
        for (String f : fields) {
            if (str(o, f).contains(word)) {
                return true;
            }
        }
        return false;
    }

    private static List<JsonObject> sorted(List<JsonObject> list, String field, boolean descending) {
        List<JsonObject> copy;
        synchronized (list) {
            copy = new ArrayList<>(list);
        }
        Comparator<JsonObject> by = Comparator.comparing(o -> str(o, field));
        copy.sort(descending ? by.reversed() : by);
        return copy;
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
