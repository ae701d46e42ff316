// Stand-in for the state of the product's backend (catalogue, users, sessions, favourites, comments,
// watch progress, watch rooms, TV guide): seeded from /backend/data.json, then kept in memory and
// shaped into the JSON keys the app's Gson models read. Callers hold the lock on this object.
package backend;

import com.google.gson.*;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;

final class Store {
    /** An answer with a status other than 200; the app reads status and message from the body. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class User {
        final long id;
        final String phone;
        String name, deviceToken;
        byte[] avatar;
        int avatarVersion;
        final Set<Long> movies = new LinkedHashSet<>(), channels = new LinkedHashSet<>();
        /** Movie or episode id -> {seconds watched, length in seconds, when}. */
        final Map<Long, long[]> progress = new LinkedHashMap<>();

        User(long id, String phone, String name) {
            this.id = id;
            this.phone = phone;
            this.name = name;
        }
    }

    record Comment(long id, long movie, long user, String text, long time) {}

    static final class Room {
        long id, movie, author, start;
        Long episode;
        String type;
        final Set<Long> watchers = new LinkedHashSet<>();
        final List<Map<String, Object>> history = new ArrayList<>();
    }

    /** What one request sees: its user (null when anonymous), and the address it came in on. */
    record Req(User user, String base, String host, String lang) {
        User need() {
            if (user == null) throw new Fail(403, "Нужно авторизоваться");
            return user;
        }
    }

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    final JsonObject data;
    final int pageSize;
    final Map<Long, JsonObject> movies, services, categories, collections, channels;
    final Map<String, JsonObject> filterDefs = new LinkedHashMap<>();
    final Map<Long, Long> episodeMovie = new HashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    /** Hash -> {phone, code} of codes sent and not yet confirmed. */
    final Map<String, String[]> pending = new HashMap<>();
    final Map<String, String> lastCodes = new HashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<Long, Room> rooms = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();
    long nextId = 1000;
    int chatPort;

    Store() {
        data = JsonParser.parseReader(new InputStreamReader(
                Store.class.getResourceAsStream("/backend/data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        pageSize = data.get("page_size").getAsInt();
        movies = index(data.getAsJsonArray("movies"));
        services = index(data.getAsJsonArray("services"));
        categories = index(data.getAsJsonArray("categories"));
        collections = index(data.getAsJsonArray("collections"));
        channels = index(data.getAsJsonObject("tv").getAsJsonArray("channels"));
        data.getAsJsonArray("filter").forEach(f -> filterDefs.put(str(f.getAsJsonObject(), "alias"), f.getAsJsonObject()));
        for (JsonObject m : movies.values())
            for (JsonObject e : episodes(m)) episodeMovie.put(e.get("id").getAsLong(), m.get("id").getAsLong());
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(u.get("id").getAsLong(), new User(u.get("id").getAsLong(), str(u, "phone"), str(u, "name")));
        }
        long now = now();
        for (JsonElement e : data.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            comments.add(new Comment(nextId++, c.get("movie").getAsLong(), c.get("user").getAsLong(), str(c, "text"),
                    now - 3600L * (comments.size() + 1)));
        }
    }

    // Sessions

    User user(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    JsonObject sendCode(String phone) {
        if (phone == null || !phone.matches("998\\d{9}")) throw new Fail(400, "Неверный номер телефона");
        String code = String.format("%04d", random.nextInt(10000)), hash = hex(16);
        pending.values().removeIf(p -> p[0].equals(phone));
        pending.put(hash, new String[]{phone, code});
        lastCodes.put(phone, code);
        System.out.println("[backend] SMS to " + phone + ": code " + code);
        return obj("hash", hash, "resend_time", data.get("resend_time").getAsInt());
    }

    JsonObject confirm(String code, String hash) {
        String[] p = hash == null ? null : pending.get(hash);
        if (p == null) throw new Fail(400, "Код устарел, запросите новый");
        if (!p[1].equals(code)) throw new Fail(400, "Неверный код");
        pending.remove(hash);
        User u = byPhone(p[0]);
        if (u == null) users.put(nextId, u = new User(nextId++, p[0], null));
        String token = hex(20);
        tokens.put(token, u.id);
        return obj("auth_token", token);
    }

    // Users

    User byPhone(String phone) {
        return users.values().stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null);
    }

    String avatarUrl(User u, String base) {
        return u.avatar == null ? null : base + "media/avatars/" + u.id + "-" + u.avatarVersion + ".png";
    }

    JsonObject userJson(User u, String base) {
        return obj("id", u.id, "name", u.name, "image", avatarUrl(u, base));
    }

    JsonObject profile(User u, String base) {
        return obj("profile", u == null ? null : obj("id", u.id, "phone", u.phone, "name", u.name, "image", avatarUrl(u, base)));
    }

    JsonObject rename(Req r, String name) {
        User u = r.need();
        if (name == null || name.isBlank()) throw new Fail(400, "Введите имя");
        u.name = name.trim();
        return profile(u, r.base());
    }

    void avatar(Req r, String image) {
        User u = r.need();
        byte[] bytes;
        try {
            bytes = image == null ? new byte[0] : Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1));
        } catch (RuntimeException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) throw new Fail(400, "Не удалось прочитать изображение");
        u.avatar = bytes;
        u.avatarVersion++;
    }

    // Catalogue

    JsonObject serviceJson(long id, String base) {
        JsonObject s = services.get(id);
        return obj("id", id, "image", base + "media/services/" + id + ".png", "name", str(s, "name"),
                "url_key", str(s, "url_key"), "is_tv", s.get("is_tv").getAsInt());
    }

    JsonObject categoryJson(long id) {
        JsonObject c = categories.get(id);
        return obj("id", id, "name", str(c, "name"), "url_key", str(c, "url_key"));
    }

    JsonObject movie(long id) {
        JsonObject m = movies.get(id);
        if (m == null) throw new Fail(404, "Фильм не найден");
        return m;
    }

    static long id(JsonObject o) {
        return o.get("id").getAsLong();
    }

    static String movieLink(long id, String base) {
        return base + "media/movies/" + id + ".mp4";
    }

    static String episodeLink(long id, String base) {
        return base + "media/episodes/" + id + ".mp4";
    }

    JsonObject movieJson(JsonObject m, String base) {
        long id = id(m);
        return obj("id", id, "image", base + "media/movies/" + id + ".png", "name", str(m, "name"),
                "url_key", str(m, "url_key"), "age_limit", m.get("age_limit"), "year", m.get("year"),
                "is_free", m.get("is_free"), "is_new", m.get("is_new"), "description", str(m, "description"),
                "service", serviceJson(m.getAsJsonArray("services").get(0).getAsLong(), base),
                "category", categoryJson(m.get("category").getAsLong()));
    }

    List<JsonObject> episodes(JsonObject m) {
        List<JsonObject> out = new ArrayList<>();
        if (m.has("seasons"))
            for (JsonElement s : m.getAsJsonArray("seasons"))
                for (JsonElement e : s.getAsJsonObject().getAsJsonArray("episodes")) out.add(e.getAsJsonObject());
        return out;
    }

    static int percent(User u, long id) {
        long[] p = u == null ? null : u.progress.get(id);
        return p == null || p[1] <= 0 ? 0 : (int) Math.min(100, p[0] * 100 / p[1]);
    }

    JsonObject episodeJson(long id, Integer number, String name, String link, User u, String base) {
        int percent = percent(u, id);
        return obj("id", id, "number", number, "image", base + "media/episodes/" + id + ".png", "name", name,
                "link", link, "is_watched", percent >= 90 ? 1 : 0, "watched_percent", percent);
    }

    JsonObject details(JsonObject m, User u, String base) {
        long id = id(m);
        JsonObject d = movieJson(m, base);
        d.addProperty("is_favorite", u != null && u.movies.contains(id) ? 1 : 0);
        d.addProperty("movie_type", str(m, "movie_type"));
        String link = movieLink(id, base);
        JsonArray seasons = new JsonArray();
        if (m.has("seasons")) {
            // The season holding the episode watched last is the open tab, else the first one.
            Long last = u == null ? null : u.progress.entrySet().stream()
                    .filter(e -> episodeMovie.getOrDefault(e.getKey(), -1L) == id)
                    .max(Comparator.comparingLong(e -> e.getValue()[2])).map(Map.Entry::getKey).orElse(null);
            for (JsonElement se : m.getAsJsonArray("seasons")) {
                JsonObject s = se.getAsJsonObject();
                JsonArray eps = new JsonArray();
                boolean active = false;
                for (JsonElement ee : s.getAsJsonArray("episodes")) {
                    JsonObject e = ee.getAsJsonObject();
                    eps.add(episodeJson(id(e), e.get("number").getAsInt(), str(e, "name"), episodeLink(id(e), base), u, base));
                    active |= last != null && last == id(e);
                }
                active |= last == null && seasons.size() == 0;
                if (active) link = eps.get(0).getAsJsonObject().get("link").getAsString();
                seasons.add(obj("season_number", s.get("season_number"), "active_tab", active ? 1 : 0,
                        "episodes", eps, "name", str(s, "name")));
            }
        }
        d.add("serial_data", seasons);
        d.add("watch", obj("link", link));
        for (String k : List.of("kinopoisk_rate", "imdb_rate", "source_name")) d.add(k, m.get(k));
        JsonArray list = new JsonArray();
        for (JsonElement c : m.getAsJsonArray("countries")) list.add(obj("id", list.size() + 1, "name", c));
        d.add("countries", list);
        for (String k : List.of("audio_langs", "subtitre_langs")) {
            list = new JsonArray();
            for (JsonElement l : m.getAsJsonArray(k)) list.add(obj("name", l));
            d.add(k, list);
        }
        list = new JsonArray();
        for (JsonElement pe : m.getAsJsonArray("persons")) {
            JsonObject p = pe.getAsJsonObject();
            long pid = id * 100 + list.size() + 1;
            list.add(obj("id", pid, "name", str(p, "name"), "image", base + "media/persons/" + pid + ".png", "post", str(p, "post")));
        }
        d.add("persons", list);
        list = new JsonArray();
        for (JsonElement t : m.getAsJsonArray("trailers")) {
            long tid = id * 100 + list.size() + 1;
            list.add(obj("id", tid, "name", str(t.getAsJsonObject(), "name"), "image", base + "media/trailers/" + tid + ".png",
                    "watchlink", base + "media/trailers/" + tid + ".mp4"));
        }
        d.add("trailers", list);
        List<Comment> cs = comments(id);
        d.add("comments", obj("all_count", cs.size(), "items", cs.stream().limit(4).map(c -> commentJson(c, base)).toList()));
        list = new JsonArray();
        JsonArray own = m.getAsJsonArray("services");
        for (int i = 1; i < own.size(); i++) list.add(serviceJson(own.get(i).getAsLong(), base));
        d.add("on_other_services", list);
        d.add("similar_movies", tree(movies.values().stream()
                .filter(o -> o != m && o.get("category").equals(m.get("category"))).map(o -> movieJson(o, base)).toList()));
        return d;
    }

    // Comments

    List<Comment> comments(long movie) {
        return comments.stream().filter(c -> c.movie() == movie).sorted(Comparator.comparingLong(Comment::time).thenComparingLong(Comment::id).reversed()).toList();
    }

    JsonObject commentJson(Comment c, String base) {
        return obj("id", c.id(), "text", c.text(), "text_time", c.time(), "user", userJson(users.get(c.user()), base));
    }

    JsonObject addComment(Req r, long movie, String text) {
        User u = r.need();
        movie(movie);
        if (text == null || text.isBlank()) throw new Fail(400, "Напишите комментарий");
        Comment c = new Comment(nextId++, movie, u.id, text.trim(), now());
        comments.add(c);
        return obj("comments", commentJson(c, r.base()));
    }

    // Progress

    void progress(Req r, long id, long time, long length) {
        User u = r.need();
        if (!movies.containsKey(id) && !episodeMovie.containsKey(id)) throw new Fail(404, "Фильм не найден");
        if (length <= 0) return; // says nothing of progress: what was saved stays
        u.progress.remove(id);
        u.progress.put(id, new long[]{time, length, System.currentTimeMillis()});
    }

    /** What the user watched, latest first (progress keeps the order of the last report). */
    JsonObject history(Req r) {
        User u = r.need();
        List<JsonObject> items = new ArrayList<>();
        u.progress.forEach((id, p) -> {
            JsonObject m = movies.get(episodeMovie.getOrDefault(id, id)), e = episodes(m).stream().filter(x -> id(x) == id).findFirst().orElse(null);
            items.add(0, obj("id", id, "create_time", p[2] / 1000, "movie", details(m, u, r.base()), "episode", e == null
                    ? episodeJson(id, 1, str(m, "name"), movieLink(id, r.base()), u, r.base())
                    : episodeJson(id, e.get("number").getAsInt(), str(e, "name"), episodeLink(id, r.base()), u, r.base())));
        });
        return obj("page", 1, "page_size", items.size(), "all_count", items.size(), "history", items);
    }

    // Filter and search

    /** The filter of data.json with the given item values (or slider bounds) chosen per alias. */
    JsonArray filter(Map<String, List<String>> chosen) {
        JsonArray out = new JsonArray();
        for (JsonObject def : filterDefs.values()) {
            JsonObject f = obj("name", str(def, "name"), "type", str(def, "type"), "alias", str(def, "alias"));
            List<String> c = chosen.get(str(def, "alias"));
            if (def.has("items")) {
                JsonArray items = new JsonArray();
                for (JsonElement ie : def.getAsJsonArray("items")) {
                    JsonObject i = ie.getAsJsonObject();
                    boolean on = c != null ? c.contains(value(i)) : "radio".equals(str(def, "type")) && items.size() == 0;
                    items.add(obj("name", str(i, "name"), "icon", str(i, "icon"), "checked", on ? 1 : 0));
                }
                f.add("items", items);
            } else {
                f.add("min_val", def.get("min_val"));
                f.add("max_val", def.get("max_val"));
                f.add("step", def.get("step"));
                f.add("selected_from", c != null ? new JsonPrimitive(Integer.parseInt(c.get(0))) : def.get("min_val"));
                f.add("selected_to", c != null ? new JsonPrimitive(Integer.parseInt(c.get(1))) : def.get("max_val"));
            }
            out.add(f);
        }
        return out;
    }

    static String value(JsonObject item) {
        return item.has("value") ? str(item, "value") : str(item, "name");
    }

    List<String> attr(JsonObject m, String alias) {
        List<String> out = new ArrayList<>();
        switch (alias) {
            case "category" -> out.add(str(categories.get(m.get("category").getAsLong()), "name"));
            case "service" -> m.getAsJsonArray("services").forEach(s -> out.add(str(services.get(s.getAsLong()), "name")));
            default -> {
                if (m.has(alias)) out.add(m.get(alias).getAsString());
            }
        }
        return out;
    }

    boolean matches(JsonObject m, JsonArray filter) {
        if (filter == null) return true;
        for (JsonElement fe : filter) {
            JsonObject f = fe.getAsJsonObject(), def = filterDefs.get(str(f, "alias"));
            if (def == null) continue;
            List<String> values = attr(m, str(f, "alias"));
            if (!def.has("items")) {
                long v = values.isEmpty() ? Long.MIN_VALUE : Long.parseLong(values.get(0));
                Long from = num(f, "selected_from"), to = num(f, "selected_to");
                if (from != null && v < from || to != null && v > to) return false;
                continue;
            }
            // Items are matched by name against data.json, since the app sends back only name and checked.
            Set<String> on = new LinkedHashSet<>();
            if (f.has("items") && f.get("items").isJsonArray())
                for (JsonElement ie : f.getAsJsonArray("items")) {
                    JsonObject i = ie.getAsJsonObject();
                    if (Objects.equals(num(i, "checked"), 1L))
                        for (JsonElement de : def.getAsJsonArray("items"))
                            if (str(de.getAsJsonObject(), "name").equals(str(i, "name"))) on.add(value(de.getAsJsonObject()));
                }
            if (!on.isEmpty() && !on.contains("") && values.stream().noneMatch(on::contains)) return false;
        }
        return true;
    }

    List<JsonObject> search(String key, JsonArray filter) {
        String k = key == null ? "" : key.trim().toLowerCase();
        return movies.values().stream().filter(m -> (str(m, "name") + " " + str(m, "source_name")).toLowerCase().contains(k)
                && matches(m, filter)).toList();
    }

    JsonObject page(List<JsonObject> found, Integer page, String base) {
        int from = Math.max(0, (page == null ? 1 : page) - 1) * pageSize;
        return obj("movies", found.stream().skip(from).limit(pageSize).map(m -> movieJson(m, base)).toList(), "all_count", found.size());
    }

    // Blocks

    JsonObject block(String type, String name, String target, Collection<?> items, JsonArray filter) {
        return obj("type", type, "name", name, "target", target, "items", items, "filter", filter == null ? new JsonArray() : filter);
    }

    JsonObject moviesBlock(String name, Map<String, List<String>> chosen, String base) {
        JsonArray filter = filter(chosen);
        return block("movies", name, "filter", search(null, filter).stream().limit(10).map(m -> movieJson(m, base)).toList(), filter);
    }

    JsonObject collectionJson(JsonObject c, String base) {
        return obj("id", id(c), "image", base + "media/collections/" + id(c) + ".png", "name", str(c, "name"));
    }

    JsonObject mainPage(Req r) {
        String base = r.base();
        List<JsonObject> banners = new ArrayList<>();
        for (JsonElement be : data.getAsJsonArray("banners")) {
            JsonObject b = be.getAsJsonObject(), m = b.has("movie") ? movie(b.get("movie").getAsLong()) : null;
            String image = base + "media/banners/" + id(b) + ".png", link = str(b, "link");
            banners.add(obj("id", id(b), "type", str(b, "type"), "image", image, "name", m != null ? str(m, "name") : str(b, "name"),
                    "movie", m == null ? null : movieJson(m, base), "bg_image", image,
                    "link", link == null || link.startsWith("http") ? link : base + link));
        }
        List<JsonObject> blocks = new ArrayList<>();
        for (JsonElement be : data.getAsJsonArray("main_blocks")) {
            JsonObject b = be.getAsJsonObject();
            String name = str(b, "name");
            switch (str(b, "type")) {
                case "movies" -> {
                    Map<String, List<String>> chosen = new HashMap<>();
                    b.getAsJsonObject("filter").entrySet().forEach(e -> chosen.put(e.getKey(), strings(e.getValue())));
                    blocks.add(moviesBlock(name, chosen, base));
                }
                case "watchroom" -> blocks.add(block("watchroom", name, "none", rooms.values().stream()
                        .filter(w -> !"private".equals(w.type) || r.user() != null && (w.author == r.user().id || w.watchers.contains(r.user().id)))
                        .sorted(Comparator.comparingLong((Room w) -> w.start).reversed()).map(w -> roomJson(w, r)).toList(), null));
                case "collection" -> blocks.add(block("collection", name, "none",
                        collections.values().stream().map(c -> obj("collection", collectionJson(c, base))).toList(), null));
                default -> { }
            }
        }
        return obj("page_data", obj("banners", banners, "services", services.keySet().stream().map(id -> serviceJson(id, base)).toList(),
                "movie_blocks", blocks));
    }

    JsonObject service(Req r, long id) {
        JsonObject s = services.get(id);
        if (s == null) throw new Fail(404, "Сервис не найден");
        String image = r.base() + "media/services/" + id + ".png";
        JsonArray types = new JsonArray();
        for (JsonElement t : s.getAsJsonArray("movie_types")) types.add(obj("id", id(t.getAsJsonObject()), "name", str(t.getAsJsonObject(), "name")));
        return obj("service", serviceJson(id, r.base()), "banner", obj("id", id, "image", image, "name", str(s, "name"), "bg_image", image),
                "is_subscribed", r.user() != null ? 1 : 0, "subscribe_btn_text", str(s, "subscribe_btn_text"), "movie_types", types,
                "movie_blicks", types.isEmpty() ? new JsonArray() : typeBlocks(r, id, id(types.get(0).getAsJsonObject())));
    }

    /** A service's blocks for one movie type: one per category of its movies. */
    List<JsonObject> typeBlocks(Req r, long serviceId, long typeId) {
        JsonObject s = services.get(serviceId), type = null;
        if (s != null)
            for (JsonElement t : s.getAsJsonArray("movie_types")) if (id(t.getAsJsonObject()) == typeId) type = t.getAsJsonObject();
        if (type == null) throw new Fail(404, "Раздел не найден");
        String serviceName = str(s, "name"), movieType = str(type, "movie_type");
        List<JsonObject> blocks = new ArrayList<>();
        for (JsonObject c : categories.values()) {
            JsonObject block = moviesBlock(str(c, "name"), Map.of("service", List.of(serviceName), "movie_type", List.of(movieType),
                    "category", List.of(str(c, "name"))), r.base());
            if (!block.getAsJsonArray("items").isEmpty()) blocks.add(block);
        }
        return blocks;
    }

    // Watch rooms

    Room room(long id) {
        Room w = rooms.get(id);
        if (w == null) throw new Fail(404, "Комната не найдена");
        return w;
    }

    Room own(Req r, long id) {
        Room w = room(id);
        if (w.author != r.need().id) throw new Fail(403, "Только автор комнаты может её менять");
        return w;
    }

    long episodeOf(JsonObject m, Long episode) {
        List<JsonObject> eps = episodes(m);
        if (episode == null || episode < 0) {
            if (eps.isEmpty()) return -1;
            return id(eps.get(0));
        }
        if (eps.stream().noneMatch(e -> id(e) == episode)) throw new Fail(404, "Серия не найдена");
        return episode;
    }

    JsonObject roomJson(Room w, Req r) {
        String base = r.base();
        return obj("id", w.id, "image", base + "media/movies/" + w.movie + ".png", "start_time", w.start, "status", "active",
                "author", userJson(users.get(w.author), base), "movie", details(movies.get(w.movie), r.user(), base),
                "socket_link", obj("chat_server", obj("host", r.host(), "port", chatPort, "type", "socket.io")),
                "watchers", w.watchers.stream().map(id -> userJson(users.get(id), base)).toList(),
                "watch_link", w.episode != null ? episodeLink(w.episode, base) : movieLink(w.movie, base),
                "room_link", base + "watchroom/" + w.id, "episode_id", w.episode != null ? w.episode : -1);
    }

    JsonObject createRoom(Req r, long movie, Long episode, String type, List<Long> watchers) {
        User u = r.need();
        JsonObject m = movie(movie);
        Room w = new Room();
        long e = episodeOf(m, episode);
        w.episode = e < 0 ? null : e;
        w.movie = movie;
        w.type = type == null || type.isEmpty() ? "private" : type;
        w.author = u.id;
        w.start = now();
        addWatchers(w, watchers);
        w.id = nextId++;
        rooms.put(w.id, w);
        return obj("watchroom", roomJson(w, r));
    }

    JsonObject changeRoom(Req r, long id, Long episode, String type) {
        Room w = own(r, id);
        long e = episodeOf(movies.get(w.movie), episode);
        w.episode = e < 0 ? null : e;
        if (type != null && !type.isEmpty()) w.type = type;
        return obj("watchroom", roomJson(w, r));
    }

    void addWatchers(Room w, List<Long> ids) {
        for (Long id : ids) if (!users.containsKey(id)) throw new Fail(404, "Пользователь не найден");
        ids.stream().filter(id -> id != w.author).forEach(w.watchers::add);
    }

    JsonObject cowatchers(Req r) {
        long me = r.need().id;
        Set<Long> ids = new LinkedHashSet<>();
        for (Room w : rooms.values())
            if (w.author == me || w.watchers.contains(me)) {
                ids.add(w.author);
                ids.addAll(w.watchers);
            }
        ids.remove(me);
        return obj("cowatchers", ids.stream().map(id -> userJson(users.get(id), r.base())).toList());
    }

    // TV

    JsonObject channel(Long id) {
        JsonObject c = id == null ? null : channels.get(id);
        if (c == null) throw new Fail(404, "Канал не найден");
        return c;
    }

    /** Programs of one local day, generated from the channel's slot length and names. */
    List<JsonObject> programs(JsonObject c, LocalDate day, String base) {
        long cid = id(c), step = c.get("program_minutes").getAsLong() * 60, now = now();
        long from = day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        long to = day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        JsonArray names = c.getAsJsonArray("programs");
        List<JsonObject> out = new ArrayList<>();
        for (long begin = from; begin < to; begin += step) {
            long end = Math.min(begin + step, to);
            String archive = base + "media/archive/" + cid + "/" + begin + ".m3u8";
            out.add(obj("pid", begin * 1000 + cid, "cid", cid, "program_begin_time", begin, "program_end_time", end,
                    "datetime_begin", begin, "datetime_end", end, "program_name", names.get((int) (begin / step % names.size())).getAsString(),
                    "url", archive, "url_android", archive, "begin_time", begin, "end_time", end, "has_record", begin <= now ? 1 : 0));
        }
        return out;
    }

    JsonObject channelJson(JsonObject c, User u, String base) {
        long now = now();
        JsonObject current = programs(c, LocalDate.now(), base).stream()
                .filter(p -> p.get("begin_time").getAsLong() <= now && now < p.get("end_time").getAsLong()).findFirst().orElse(null);
        return obj("id", id(c), "image", base + "media/channels/" + id(c) + ".png", "name", str(c, "name"), "is_free", c.get("is_free"),
                "current_program", current, "is_favorite", u != null && u.channels.contains(id(c)) ? 1 : 0,
                "max_archive_duration", 5, "watchData", obj("link", liveLink(c, base)));
    }

    static String liveLink(JsonObject c, String base) {
        return base + "media/live/" + id(c) + ".m3u8";
    }

    JsonArray tvCategories(Req r) {
        JsonObject tv = data.getAsJsonObject("tv");
        JsonArray out = new JsonArray();
        out.add(obj("id", "all", "name", str(tv, "all_channels_tab_text")));
        out.addAll(tv.getAsJsonArray("categories"));
        if (r.user() != null) out.add(obj("id", "favorites", "name", str(tv, "favorites_tab_text")));
        return out;
    }

    JsonObject tvChannels(Req r, String category, Integer page, String order) {
        JsonObject cat = null;
        for (JsonElement e : tvCategories(r)) if (str(e.getAsJsonObject(), "id").equals(category == null ? "all" : category)) cat = e.getAsJsonObject();
        if (cat == null) throw new Fail(404, "Категория не найдена");
        String catId = str(cat, "id");
        Set<Long> favs = r.user() == null ? Set.of() : r.user().channels;
        List<JsonObject> list = new ArrayList<>(channels.values().stream().filter(c -> switch (catId) {
            case "all" -> true;
            case "favorites" -> favs.contains(id(c));
            default -> str(c, "category").equals(catId);
        }).toList());
        if ("favorites".equals(order)) list.sort(Comparator.comparing(c -> !favs.contains(id(c))));
        int p = page == null || page < 1 ? 1 : page;
        return obj("page", p, "all_count", list.size(), "category", cat,
                "channels", list.stream().skip((long) (p - 1) * pageSize).limit(pageSize).map(c -> channelJson(c, r.user(), r.base())).toList());
    }

    JsonObject tvPrograms(Req r, Long id, String date) {
        JsonObject c = channel(id);
        LocalDate day;
        try {
            day = date == null || date.isEmpty() ? LocalDate.now() : LocalDate.parse(date, DAY);
        } catch (RuntimeException e) {
            throw new Fail(400, "Неверная дата");
        }
        boolean kept = !day.isAfter(LocalDate.now()) && !day.isBefore(LocalDate.now().minusDays(4));
        return obj("channel", channelJson(c, r.user(), r.base()), "program_archive", kept ? programs(c, day, r.base()) : List.of());
    }

    JsonObject seek(Req r, Long cid, Long pid, Long time) {
        JsonObject c = channel(cid);
        if (pid == null || pid % 1000 != cid) throw new Fail(404, "Передача не найдена");
        long t = time == null ? pid / 1000 : time;
        if (t > now()) throw new Fail(400, "Передача ещё не началась");
        if (t < now() - 5 * 86400L) throw new Fail(400, "Запись уже недоступна");
        String url = r.base() + "media/archive/" + cid + "/" + t;
        return obj("program_archive_url", obj("cid", cid, "pid", pid, "time", t, "url", url + ".m3u8",
                "url_android", url + ".m3u8", "url_android_ts", url + ".ts"));
    }

    // JSON helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static Map<Long, JsonObject> index(JsonArray a) {
        Map<Long, JsonObject> out = new LinkedHashMap<>();
        for (JsonElement e : a) out.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        return out;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A number that may come as a number or a string; null when absent or empty. */
    static Long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : (long) Double.parseDouble(e.getAsString());
    }

    static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        return out;
    }

    /** Builds an object from key/value pairs, leaving out null values. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], tree(kv[i + 1]));
        return o;
    }

    static JsonElement tree(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Collection<?> c) {
            JsonArray a = new JsonArray();
            c.forEach(x -> a.add(tree(x)));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }
}
