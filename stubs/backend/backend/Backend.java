// Stand-in for the app's own backend, which can't be had: a small HTTP server that answers every
// call StreetViewApi makes, from the encrypted posts it decrypts, the data file beside it and the
// users, tokens, favourites and history it keeps while it runs. Its pictures (panos, tiles,
// thumbnails, views, map tiles) are made from each pano's data.
// Start: mvn -q test-compile exec:java   (listens on port 80, where the code's fixed host names
// lead through the hosts file target/hosts; tests start it with Backend.startOnce()).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Backend {
    static final String KEY = "YOUR_KEY";
    static final String DATA = "stubs/backend/data.json";
    static final int PORT = 80;

    /** A refusal: the answer carries err_code and err_msg. */
    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class User {
        int uid;
        String nickName;
        String avatar;
        String remark = "";
        byte[] avatarJpeg;
    }

    static class Record {
        int id;
        int uid;
        String panoId;
        String address;
        double lat;
        double lng;
        long time;
    }

    final JsonObject data;
    final Pictures pictures;
    final Map<String, User> accounts = new HashMap<>();
    final Map<Integer, User> users = new HashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final List<Record> favourites = new ArrayList<>();
    final List<Record> history = new ArrayList<>();
    int nextId = 1;

    Backend(JsonObject data) {
        this.data = data;
        this.pictures = new Pictures(data.getAsJsonArray("panos"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, Paths.get(args.length > 1 ? args[1] : DATA));
        System.out.println("Backend listening on http://127.0.0.1:" + port);
    }

    /** Starts the server on port 80 once per JVM, for the tests and the app's start. */
    public static synchronized void startOnce() throws IOException {
        if (System.getProperty("backend.running") == null) {
            start(PORT, Paths.get(DATA));
            System.setProperty("backend.running", "true");
        }
    }

    static HttpServer start(int port, Path dataFile) throws IOException {
        JsonObject data = new Gson().fromJson(Files.readString(dataFile), JsonObject.class);
        Backend backend = new Backend(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/");
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.startsWith("/api/pano_thumb.php")) {
                send(exchange, "image/jpeg", pictures.thumbnail(findPano(query)));
            } else if (path.startsWith("/tiles/")) {
                String[] parts = path.split("/");
                JsonObject pano = panoById(parts[2]);
                send(exchange, "image/jpeg", pictures.tile(pano, Integer.parseInt(parts[3]),
                        Integer.parseInt(parts[4]), Integer.parseInt(parts[5].replace(".jpg", ""))));
            } else if (path.equals("/japi/panoImage/getPanoImage")) {
                send(exchange, "image/jpeg", pictures.view(panoById(query.get("panoId")),
                        Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height")),
                        Double.parseDouble(query.get("heading")), Double.parseDouble(query.get("pitch")),
                        Double.parseDouble(query.get("fov"))));
            } else if (path.equals("/maps/vt")) {
                send(exchange, "image/jpeg", pictures.mapTile(exchange.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/avatar/")) {
                send(exchange, "image/jpeg", avatar(Integer.parseInt(path.replaceAll("\\D", ""))));
            } else if (path.equals("/activity.html") || path.equals("/share.html")) {
                send(exchange, "text/html; charset=utf-8", htmlPage(path, query).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/")) {
                String name = path.substring(5).replace(".php", "");
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                answer.add("data", api(name, query, exchange, base));
                sendJson(exchange, answer);
            } else {
                throw new Refusal(404, "no such path");
            }
        } catch (Refusal refusal) {
            JsonObject answer = new JsonObject();
            answer.addProperty("success", false);
            answer.addProperty("err_code", refusal.code);
            answer.addProperty("err_msg", refusal.getMessage());
            sendJson(exchange, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    synchronized JsonElement api(String name, Map<String, String> query, HttpExchange exchange, String base)
            throws IOException, Refusal {
        switch (name) {
            case "config_android_street":
                return config(base);
            case "map_layers_android":
                return layers(base);
            case "poi_list":
                return pois(base, intOf(query.get("page")), intOf(query.get("size")));
            case "search_poi":
                return searchPlaces(query.get("keyword"));
            case "get_pano_by_latlng":
                return panosNear(base, Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")),
                        intOf(query.get("zoom")));
            case "get_pano_by_pano_id":
                return panoJson(base, findPano(query), true);
            case "streetview_auth":
                return userJson(base, userOf(query.get("token")));
            case "streetview_update_avatar":
                return updateAvatar(base, parseForm(readBody(exchange)));
            default:
                return encryptedApi(name, decrypt(exchange), base);
        }
    }

    JsonElement encryptedApi(String name, String text, String base) throws Refusal {
        if (name.equals("streetview_share_info")) {
            return shareInfo(base, parseJson(text));
        }
        if (name.equals("test")) {
            return bool(true);
        }
        if (name.equals("activity_streetview")) {
            JsonObject activity = new JsonObject();
            activity.addProperty("url", base + "/activity.html");
            return activity;
        }
        JsonObject request = parseJson(text);
        switch (name) {
            case "streetview_user_login":
                return login("platform-" + str(request, "user_type") + ":" + str(request, "user_id"),
                        str(request, "nick_name"), str(request, "avatar"));
            case "mobile_onekey_login":
                return login("mobile:" + str(request, "operator") + ":" + str(request, "token"), null, null);
            default:
                return userApi(name, request, userOf(str(request, "token")));
        }
    }

    JsonElement userApi(String name, JsonObject request, User user) throws Refusal {
        switch (name) {
            case "streetview_logout":
                tokens.values().removeIf(u -> u == user);
                return new JsonObject();
            case "streetview_unregister":
                tokens.values().removeIf(u -> u == user);
                users.remove(user.uid);
                accounts.values().remove(user);
                favourites.removeIf(r -> r.uid == user.uid);
                history.removeIf(r -> r.uid == user.uid);
                return new JsonObject();
            case "streetview_update_info":
                user.nickName = str(request, "nickName");
                user.remark = str(request, "remark");
                return bool(true);
            case "streetview_save_fav":
                if (find(favourites, user, str(request, "panoId")) == null) {
                    favourites.add(record(user, request, null));
                }
                return bool(true);
            case "streetview_check_fav":
                return bool(find(favourites, user, str(request, "panoId")) != null);
            case "streetview_cancel_fav":
                return bool(favourites.remove(find(favourites, user, str(request, "panoId"))));
            case "streetview_save_history":
                history.add(record(user, request, str(request, "address")));
                return bool(true);
            case "streetview_fav_list":
                return page(favourites, user, request, "create_time");
            case "streetview_history_list":
                return page(history, user, request, "visit_time");
            case "streetview_delete_fav":
                return deleteRecord(favourites, user, request);
            case "streetview_delete_history":
                return deleteRecord(history, user, request);
            default:
                throw new Refusal(404, "no such call: " + name);
        }
    }

    JsonElement login(String account, String nickName, String avatar) {
        User user = accounts.get(account);
        if (user == null) {
            user = new User();
            user.uid = nextId++;
            user.nickName = nickName != null && !nickName.isEmpty() ? nickName : "街景用户" + user.uid;
            user.avatar = avatar;
            accounts.put(account, user);
            users.put(user.uid, user);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return new Gson().toJsonTree(token);
    }

    User userOf(String token) throws Refusal {
        User user = token == null ? null : tokens.get(token);
        if (user == null) {
            throw new Refusal(1001, "登录已失效，请重新登录");
        }
        return user;
    }

    JsonObject userJson(String base, User user) {
        JsonObject json = new JsonObject();
        json.addProperty("uid", user.uid);
        json.addProperty("nick_name", user.nickName);
        json.addProperty("avatar", avatarUrl(base, user));
        json.addProperty("remark", user.remark);
        json.addProperty("fav_count", favourites.stream().filter(r -> r.uid == user.uid).count());
        json.addProperty("history_count", history.stream().filter(r -> r.uid == user.uid).count());
        json.addProperty("follow_count", 0);
        json.addProperty("follower_count", 0);
        json.addProperty("submit_count", 0);
        json.addProperty("vip_expire_time", 0);
        return json;
    }

    String avatarUrl(String base, User user) {
        if (user.avatarJpeg == null && user.avatar != null && !user.avatar.isEmpty()) {
            return user.avatar;
        }
        return base + "/avatar/" + user.uid + ".jpg";
    }

    synchronized byte[] avatar(int uid) throws Refusal {
        User user = users.get(uid);
        if (user == null) {
            throw new Refusal(404, "no such user");
        }
        return user.avatarJpeg != null ? user.avatarJpeg : pictures.avatar(uid);
    }

    JsonElement updateAvatar(String base, Map<String, String> form) throws Refusal {
        User user = userOf(form.get("token"));
        byte[] jpeg = Base64.getDecoder().decode(form.get("avatar"));
        if (!pictures.isImage(jpeg)) {
            throw new Refusal(400, "头像不是图片");
        }
        user.avatarJpeg = jpeg;
        return new Gson().toJsonTree(avatarUrl(base, user));
    }

    Record record(User user, JsonObject request, String address) throws Refusal {
        Record record = new Record();
        record.id = nextId++;
        record.uid = user.uid;
        record.panoId = str(request, "panoId");
        record.lat = request.get("lat").getAsDouble();
        record.lng = request.get("lng").getAsDouble();
        JsonObject pano = pictures.byId(record.panoId);
        record.address = address != null ? address : pano != null ? str(pano, "address") : null;
        record.time = System.currentTimeMillis() / 1000;
        return record;
    }

    static Record find(List<Record> records, User user, String panoId) {
        for (Record record : records) {
            if (record.uid == user.uid && record.panoId.equals(panoId)) {
                return record;
            }
        }
        return null;
    }

    JsonElement deleteRecord(List<Record> records, User user, JsonObject request) throws Refusal {
        int id = request.get("id").getAsInt();
        if (!records.removeIf(r -> r.id == id && r.uid == user.uid)) {
            throw new Refusal(404, "没有这条纪录");
        }
        return bool(true);
    }

    /** Newest first; page counts from 1. */
    JsonElement page(List<Record> records, User user, JsonObject request, String timeName) {
        List<Record> own = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).uid == user.uid) {
                own.add(records.get(i));
            }
        }
        int size = request.get("size").getAsInt();
        int from = Math.max(0, (request.get("page").getAsInt() - 1) * size);
        JsonArray list = new JsonArray();
        for (Record record : own.subList(Math.min(from, own.size()), Math.min(from + size, own.size()))) {
            JsonObject item = new JsonObject();
            item.addProperty("id", record.id);
            item.addProperty("uid", record.uid);
            item.addProperty("pano_id", record.panoId);
            item.addProperty("address", String.valueOf(record.address));
            item.addProperty("lat", record.lat);
            item.addProperty("lng", record.lng);
            item.addProperty(timeName, record.time);
            list.add(item);
        }
        JsonObject page = new JsonObject();
        page.addProperty("total", own.size());
        page.add("list", list);
        return page;
    }

    JsonElement config(String base) {
        JsonObject config = data.getAsJsonObject("config").deepCopy();
        config.addProperty("apiUrl", base);
        config.addProperty("googleMapApiUrl", base);
        config.addProperty("googlePanoUrl", base);
        config.addProperty("googleUrl", base);
        config.addProperty("googleStreetTileUrl", base + "/maps/vt?pb=!1m4!1i{z}!2i{x}!3i{y}!2ssvv");
        config.addProperty("qqStreetTileUrl", base + "/maps/vt?lyrs=qqsv&x={x}&y={y}&z={z}");
        return config;
    }

    JsonElement layers(String base) {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("layers")) {
            JsonObject layer = element.getAsJsonObject().deepCopy();
            layer.addProperty("tiles", layer.get("tiles").toString().replace("{base}", base));
            List<String> overTiles = new ArrayList<>();
            for (JsonElement url : layer.getAsJsonArray("over_tiles")) {
                overTiles.add(url.getAsString().replace("{base}", base));
            }
            layer.addProperty("over_tiles", String.join(",", overTiles));
            list.add(layer);
        }
        JsonObject answer = new JsonObject();
        answer.add("list", list);
        return answer;
    }

    JsonElement pois(String base, int page, int size) {
        JsonArray all = data.getAsJsonArray("pois");
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, (page - 1) * size); i < Math.min(page * size, all.size()); i++) {
            JsonObject poi = all.get(i).getAsJsonObject().deepCopy();
            poi.addProperty("poi_thumb", thumbUrl(base, str(poi, "poi_pano_id")));
            list.add(poi);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", all.size());
        answer.add("list", list);
        return answer;
    }

    JsonElement searchPlaces(String keyword) throws Refusal {
        if (keyword == null || keyword.isEmpty()) {
            throw new Refusal(400, "请输入查找内容");
        }
        String wanted = keyword.toLowerCase();
        JsonArray found = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            if (str(place, "name").toLowerCase().contains(wanted) || str(place, "address").toLowerCase().contains(wanted)) {
                JsonObject item = new JsonObject();
                item.addProperty("place_id", str(place, "place_id"));
                item.addProperty("address", str(place, "address"));
                item.addProperty("country", str(place, "country"));
                JsonObject location = new JsonObject();
                location.add("lat", place.get("lat"));
                location.add("lng", place.get("lng"));
                item.add("location", location);
                found.add(item);
            }
        }
        return found;
    }

    /** The nearest pano of each kind within a reach that halves with every zoom step. */
    JsonElement panosNear(String base, double lat, double lng, int zoom) {
        double reachKm = 5000 / Math.pow(2, zoom);
        JsonObject answer = new JsonObject();
        for (String kind : new String[] {"google", "qq"}) {
            JsonObject pano = pictures.nearest(lat, lng, kind);
            if (pano != null && Pictures.distanceKm(lat, lng, pano) <= reachKm) {
                answer.add(kind, panoJson(base, pano, false));
            }
        }
        return answer;
    }

    /** By id; by location (the nearest pano) when lat and lng are given. */
    JsonObject findPano(Map<String, String> query) throws Refusal {
        if (query.containsKey("lat") && query.containsKey("lng")) {
            return pictures.nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")), null);
        }
        return panoById(query.get("panoId"));
    }

    JsonObject panoById(String panoId) throws Refusal {
        JsonObject pano = pictures.byId(panoId);
        if (pano == null) {
            throw new Refusal(404, "没有找到街景: " + panoId);
        }
        return pano;
    }

    JsonObject panoJson(String base, JsonObject pano, boolean withTiles) {
        JsonObject json = new JsonObject();
        json.addProperty("panoId", str(pano, "id"));
        json.addProperty("address", str(pano, "address"));
        json.add("lat", pano.get("lat"));
        json.add("lng", pano.get("lng"));
        json.add("yaw", pano.get("yaw"));
        json.addProperty("thumbUrl", thumbUrl(base, str(pano, "id")));
        JsonArray sizes = new JsonArray();
        int[][] levels = Pictures.levels(pano);
        for (int level = 0; level < levels.length; level++) {
            JsonObject size = new JsonObject();
            size.addProperty("level", level);
            size.addProperty("width", levels[level][0]);
            size.addProperty("height", levels[level][1]);
            sizes.add(size);
        }
        json.add("sizes", sizes);
        if (withTiles) {
            json.addProperty("type", Pictures.isGoogle(pano) ? 1 : 2);
            json.addProperty("tileUrl", base + "/tiles/{id}/{z}/{x}/{y}.jpg");
        }
        return json;
    }

    JsonElement shareInfo(String base, JsonObject current) throws Refusal {
        JsonObject pano = panoById(current.has("panoId") ? str(current, "panoId") : null);
        double heading = current.has("heading") ? current.get("heading").getAsDouble() : 0;
        JsonObject info = new JsonObject();
        info.addProperty("title", "街景分享：" + str(pano, "address"));
        info.addProperty("url", base + "/share.html?panoId=" + str(pano, "id") + "&heading=" + heading);
        info.addProperty("thumb", thumbUrl(base, str(pano, "id")));
        info.addProperty("content", "我在世界街景看到了" + str(pano, "country") + str(pano, "address")
                + "（" + str(pano, "lat") + "," + str(pano, "lng") + "）");
        return info;
    }

    String htmlPage(String path, Map<String, String> query) throws Refusal {
        if (path.equals("/share.html")) {
            JsonObject pano = panoById(query.get("panoId"));
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>街景分享</title></head><body><h3>"
                    + str(pano, "address") + "</h3><p>" + str(pano, "lat") + "," + str(pano, "lng")
                    + "</p><img src=\"/api/pano_thumb.php?panoId=" + str(pano, "id") + "\"></body></html>";
        }
        StringBuilder list = new StringBuilder();
        for (JsonElement poi : data.getAsJsonArray("pois")) {
            list.append("<li>").append(str(poi.getAsJsonObject(), "poi_name")).append("</li>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>推荐街景</title>"
                + "<script>function getWinSize() { return '300,400'; }</script></head><body>"
                + "<h3>本周推荐街景</h3><ul>" + list + "</ul><a href=\"close://activity\">关闭</a></body></html>";
    }

    static String thumbUrl(String base, String panoId) {
        return base + "/api/pano_thumb.php?panoId=" + panoId;
    }

    static String decrypt(HttpExchange exchange) throws IOException, Refusal {
        if (exchange.getRequestHeaders().getFirst("device_id") == null) {
            throw new Refusal(400, "缺少设备标识");
        }
        String cipherText = parseForm(readBody(exchange)).get("data");
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Refusal(400, "无法解密请求");
        }
    }

    static JsonObject parseJson(String text) throws Refusal {
        try {
            return new Gson().fromJson(text, JsonObject.class);
        } catch (RuntimeException e) {
            throw new Refusal(400, "请求不是JSON");
        }
    }

    static String str(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    static JsonElement bool(boolean value) {
        return new Gson().toJsonTree(value);
    }

    static int intOf(String text) {
        return text == null ? 1 : Integer.parseInt(text);
    }

    static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }

    static void sendJson(HttpExchange exchange, JsonObject answer) throws IOException {
        send(exchange, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
