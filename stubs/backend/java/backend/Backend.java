// Stand-in for the product's own servers, which can't be had here: the JSON backend under /api/
// (every endpoint of the app's NetworkService, answered in the BaseResponseData shape), its media
// host under /media/ (a tiny MP4, an MPEG-TS segment and HLS playlists made on the fly, posters) and
// the terms page, all on this machine's loopback; the watch-room chat server is Chat.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import static backend.Store.num;
import static backend.Store.obj;
import static backend.Store.str;

public final class Backend {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final Store store = new Store();
    private final String host = InetAddress.getLoopbackAddress().getHostAddress();
    private final byte[] mp4 = resource("video.mp4"), ts = resource("video.ts"), png = resource("poster.png");
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Chat chat;
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();

    private Backend(int httpPort, int chatPort) throws IOException {
        if (chatPort == 0)
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                chatPort = s.getLocalPort();
            }
        store.chatPort = chatPort;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        chat = new Chat(store, host, chatPort, "http://" + host + ":" + port() + "/");
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the HTTP server and the chat server; a port of 0 takes a free one. */
    public static Backend start(int httpPort, int chatPort) {
        try {
            return new Backend(httpPort, chatPort);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String apiUrl() {
        return "http://" + host + ":" + port() + "/api/";
    }

    /** The last SMS code sent to a phone ("998" and 9 digits), or null. */
    public String lastCode(String phone) {
        synchronized (store) {
            return store.lastCodes.get(phone);
        }
    }

    /** The device token last sent for a phone's user, or null. */
    public String deviceToken(String phone) {
        synchronized (store) {
            Store.User u = store.byPhone(phone);
            return u == null ? null : u.deviceToken;
        }
    }

    /** After `skip` more calls of an API endpoint (e.g. "filter") succeed, the next one fails with status 500, as an overloaded server's would. */
    public void failAfter(String endpoint, int skip) {
        failures.put(endpoint, skip);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        chat.stop();
    }

    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? Integer.parseInt(args[1]) : 8091);
        System.out.println("Backend stand-in: " + b.apiUrl() + " (chat on port " + b.store.chatPort + ")");
    }

    private static byte[] resource(String name) {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/" + name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            // Links go back to the address the client used, so the app never leaves this machine.
            String hostHeader = x.getRequestHeaders().getFirst("Host");
            if (hostHeader == null) hostHeader = host + ":" + port();
            String base = "http://" + hostHeader + "/";
            if (path.startsWith("/api/")) api(x, path.substring(5), base, hostHeader);
            else if (path.startsWith("/media/")) media(x, path);
            else if (path.equals("/terms")) send(x, 200, "text/html; charset=utf-8", str(store.data, "terms").getBytes(StandardCharsets.UTF_8));
            else send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Vary", "Auth");
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    private void media(HttpExchange x, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1), ext = name.substring(name.lastIndexOf('.') + 1);
        byte[] body = switch (ext) {
            case "png" -> png;
            case "mp4" -> mp4;
            case "ts" -> ts;
            case "m3u8" -> playlist(path.startsWith("/media/live/")).getBytes(StandardCharsets.UTF_8);
            default -> null;
        };
        if (path.startsWith("/media/avatars/"))
            synchronized (store) {
                Store.User u = store.users.get(Long.parseLong(name.replaceAll("-.*", "")));
                body = u == null ? null : u.avatar;
            }
        if (body == null) send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else send(x, 200, switch (ext) {
            case "png" -> "image/png";
            case "mp4" -> "video/mp4";
            case "ts" -> "video/mp2t";
            default -> "application/vnd.apple.mpegurl";
        }, body);
    }

    /**
     * A live playlist slides with the clock; any other is one closed segment. Every segment is the
     * shipped TS file, whose timestamps restart, hence a discontinuity between segments.
     */
    private static String playlist(boolean live) {
        long seq = live ? System.currentTimeMillis() / 2000 : 0;
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + seq
                + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + seq + "\n");
        for (long i = seq; i < seq + (live ? 3 : 1); i++)
            s.append(i > seq ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:2.0,\nseg").append(i).append(".ts\n");
        return live ? s.toString() : s.append("#EXT-X-ENDLIST\n").toString();
    }

    private void api(HttpExchange x, String endpoint, String base, String hostHeader) throws IOException {
        int code = 200;
        JsonObject out;
        try {
            String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            // BaseRequestData carries its payload under "params" ("data" is read too).
            JsonElement pe = body.has("params") ? body.get("params") : body.get("data");
            JsonObject p = pe != null && pe.isJsonObject() ? pe.getAsJsonObject() : new JsonObject();
            String token = x.getRequestHeaders().getFirst("Auth");
            String lang = x.getRequestHeaders().getFirst("lang");
            Integer left = failures.computeIfPresent(endpoint, (e, n) -> n - 1);
            if (left != null && left < 0) {
                failures.remove(endpoint);
                throw new Store.Fail(500, "Сервер перегружен, попробуйте позже");
            }
            String chatHost = hostHeader.startsWith("[") ? hostHeader.substring(0, hostHeader.indexOf(']') + 1) : hostHeader.split(":")[0];
            synchronized (store) {
                Store.User user = store.user(token);
                Store.Req r = new Store.Req(user, base, chatHost, lang == null ? "ru" : lang);
                // A stale token is refused; no token at all reads as a guest without a profile.
                if (endpoint.equals("profile") && token != null) r.need();
                out = obj("status", 200, "message", "OK", "data", call(endpoint, p, r));
            }
        } catch (Store.Fail f) {
            out = obj("status", f.status, "message", f.getMessage(), "data", new JsonObject());
        } catch (UnknownEndpoint e) {
            code = 404;
            out = obj("status", 404, "message", "Unknown endpoint " + endpoint, "data", new JsonObject());
        } catch (RuntimeException e) {
            code = 400;
            out = obj("status", 400, "message", "Bad request: " + e.getMessage(), "data", new JsonObject());
        }
        send(x, code, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static final class UnknownEndpoint extends RuntimeException {}

    private JsonElement call(String endpoint, JsonObject p, Store.Req r) {
        Store s = store;
        String base = r.base();
        return switch (endpoint) {
            case "page/main" -> s.mainPage(r);
            case "profile/termslink" -> obj("link", base + "terms");
            case "filter/default" -> obj("filter", s.filter(Map.of()));
            case "filter" -> s.page(s.search(str(p, "key"), array(p, "filter")), integer(p, "page"), base);
            case "filter/hints" -> obj("list", s.search(str(p, "key"), array(p, "filter")).stream().limit(10).map(m -> str(m, "name")).toList());
            case "collection/movies" -> {
                JsonObject c = s.collections.get(need(num(p, "collection_id")));
                if (c == null) throw new Store.Fail(404, "Подборка не найдена");
                List<JsonObject> list = new ArrayList<>();
                c.getAsJsonArray("movies").forEach(m -> list.add(s.movies.get(m.getAsLong())));
                yield s.page(list, integer(p, "page"), base);
            }
            case "movie" -> obj("movie_detail", s.details(s.movie(need(num(p, "id"))), r.user(), base),
                    "progress_save_period", s.data.get("progress_save_period"));
            case "auth/code" -> s.sendCode(str(p, "phone"));
            case "auth/confirm" -> s.confirm(str(p, "code"), str(p, "hash"));
            case "tv" -> {
                JsonObject tv = s.data.getAsJsonObject("tv"), service = s.services.get(tv.get("service").getAsLong());
                String image = base + "media/services/" + Store.id(service) + ".png";
                yield obj("banner", obj("id", Store.id(service), "name", str(service, "name"), "bg_image", image, "image", image),
                        "is_subscribed", r.user() != null ? 1 : 0, "subscribe_btn_text", str(service, "subscribe_btn_text"),
                        "all_channels_tab_text", str(tv, "all_channels_tab_text"), "favorites_tab_text", str(tv, "favorites_tab_text"));
            }
            case "tv/categories" -> obj("categories", s.tvCategories(r));
            case "tv/channels" -> s.tvChannels(r, str(p, "category_id"), integer(p, "page"), str(p, "order_by"));
            case "tv/view" -> {
                JsonObject c = s.channel(num(p, "channel_id"));
                yield obj("channel_data", obj("channel", s.channelJson(c, r.user(), base), "watch_data", obj("link", Store.liveLink(c, base))));
            }
            case "tv/programs" -> s.tvPrograms(r, num(p, "channel_id"), str(p, "from_date"));
            case "tv/seek" -> s.seek(r, num(p, "cid"), num(p, "pid"), num(p, "time"));
            case "tv/addtofavorites", "tv/removefromfavorites" ->
                    favourite(endpoint, r.need().channels, Store.id(s.channel(num(p, "channel_id"))));
            case "movie/addtofavorites", "movie/removefromfavorites" ->
                    favourite(endpoint, r.need().movies, Store.id(s.movie(need(num(p, "movie_id")))));
            case "movie/favorites" -> obj("movies", r.need().movies.stream().map(id -> s.movieJson(s.movies.get(id), base)).toList());
            case "movie/addcomment" -> s.addComment(r, need(num(p, "movie_id")), str(p, "text"));
            case "movie/comments" -> {
                List<Store.Comment> all = s.comments(Store.id(s.movie(need(num(p, "movie_id")))));
                int page = Math.max(1, integer(p, "page") == null ? 1 : integer(p, "page"));
                yield obj("page", page, "page_size", s.pageSize, "all_count", all.size(), "comments",
                        all.stream().skip((long) (page - 1) * s.pageSize).limit(s.pageSize).map(c -> s.commentJson(c, base)).toList());
            }
            case "movie/history" -> s.history(r);
            case "movie/progress" -> {
                s.progress(r, need(num(p, "episode_id")), need(num(p, "progress_time")), need(num(p, "movie_length")));
                yield null;
            }
            case "profile" -> s.profile(r.user(), base);
            case "profile/update" -> s.rename(r, str(p, "name"));
            case "profile/changeavatar" -> {
                s.avatar(r, str(p, "avatar_base_64"));
                yield null;
            }
            case "profile/changedevicetoken" -> {
                Store.User u = r.need();
                String token = str(p, "device_token");
                if (token == null || token.isBlank()) throw new Store.Fail(400, "Пустой токен устройства");
                u.deviceToken = token;
                yield null;
            }
            case "watchroom/create" -> s.createRoom(r, need(num(p, "movie_id")), num(p, "episode_id"), str(p, "type"), ids(p, "watchers"));
            case "watchroom/changeepisode" -> s.changeRoom(r, need(num(p, "watchroom_id")), num(p, "episode_id"), str(p, "type"));
            case "watchroom/cowatchers" -> s.cowatchers(r);
            case "watchroom/view" -> {
                r.need();
                yield obj("watchroom", s.roomJson(s.room(need(num(p, "watchroom_id"))), r));
            }
            case "watchroom/addwatchers" -> {
                s.addWatchers(s.own(r, need(num(p, "watchroom_id"))), ids(p, "watchers"));
                yield null;
            }
            case "watchroom/removewatchers" -> {
                s.own(r, need(num(p, "watchroom_id"))).watchers.removeAll(ids(p, "watchers"));
                yield null;
            }
            case "watchroom/finduser" -> {
                r.need();
                String phone = String.valueOf(str(p, "phone")).replaceAll("\\D", "");
                Store.User u = s.byPhone(phone);
                if (u == null) throw new Store.Fail(404, "Пользователь не найден");
                yield obj("user", s.userJson(u, base));
            }
            case "watchroom/finduserbyname" -> {
                long me = r.need().id;
                String name = str(p, "user_name");
                if (name == null || name.isBlank()) throw new Store.Fail(400, "Введите имя");
                yield obj("users", s.users.values().stream().filter(u -> u.id != me && u.name != null
                        && u.name.toLowerCase().contains(name.trim().toLowerCase())).map(u -> s.userJson(u, base)).toList());
            }
            case "service/view" -> s.service(r, need(num(p, "service_id")));
            case "service/movieblocks" -> obj("movie_blocks", s.typeBlocks(r, need(num(p, "service_id")), need(num(p, "movie_type_id"))));
            case "translation" -> {
                JsonObject lang = s.data.getAsJsonObject("translations").getAsJsonObject(r.lang());
                JsonElement page = lang == null ? null : lang.get(String.valueOf(str(p, "page")));
                yield page == null ? new JsonObject() : page;
            }
            default -> throw new UnknownEndpoint();
        };
    }

    private static JsonObject favourite(String endpoint, Set<Long> set, long id) {
        boolean add = endpoint.contains("/add"), changed = add ? set.add(id) : set.remove(id);
        return obj("favorite_added", add && changed ? 1 : 0, "favorite_removed", !add && changed ? 1 : 0);
    }

    private static long need(Long v) {
        if (v == null) throw new Store.Fail(400, "Не хватает параметров запроса");
        return v;
    }

    private static Integer integer(JsonObject p, String key) {
        Long v = Store.num(p, key);
        return v == null ? null : v.intValue();
    }

    private static JsonArray array(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    private static List<Long> ids(JsonObject p, String key) {
        List<Long> out = new ArrayList<>();
        JsonArray a = array(p, key);
        if (a != null) a.forEach(e -> out.add(e.getAsLong()));
        return out;
    }
}
