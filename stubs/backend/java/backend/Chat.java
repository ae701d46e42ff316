// Stand-in for the product's watch-room chat server: socket.io (Engine.IO 3, as the app's
// socket.io-client 1.0.1 speaks) on netty-socketio. A client names its room and user by the
// watch_room_id and auth_key headers; "message" events carry chat lines (relayed to the room, the
// sender's own copy marked, history sent on join) and the host's start/pause/current actions.
package backend;

import com.corundumstudio.socketio.*;
import com.google.gson.*;
import java.util.*;

final class Chat {
    private final Store store;
    private final SocketIOServer server;
    /** The HTTP server's address, which serves the avatars. */
    private final String apiBase;

    Chat(Store store, String host, int port, String apiBase) {
        this.store = store;
        this.apiBase = apiBase;
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        // Long polling only: netty-socketio could leave a client's last poll open while it upgraded
        // to a websocket, holding back the first messages until its upgrade timeout.
        config.setTransports(Transport.POLLING);
        config.setAuthorizationListener(d -> {
            synchronized (store) {
                return user(d) != null && room(d) != null;
            }
        });
        server = new SocketIOServer(config);
        server.addConnectListener(this::joined);
        server.addEventListener("message", Object.class, (client, data, ack) -> message(client, data));
        server.start();
    }

    /** netty's graceful shutdown waits seconds per event loop group, so it finishes in the background. */
    void stop() {
        Thread t = new Thread(server::stop, "chat-stop");
        t.setDaemon(true);
        t.start();
    }

    private Store.User user(HandshakeData d) {
        return store.user(d.getHttpHeaders().get("auth_key"));
    }

    private Store.Room room(HandshakeData d) {
        try {
            return store.rooms.get(Long.parseLong(d.getHttpHeaders().get("watch_room_id")));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private List<SocketIOClient> clients(Store.Room w) {
        return new ArrayList<>(server.getRoomOperations(String.valueOf(w.id)).getClients());
    }

    private Map<String, Object> chat(Store.Room w, String message, boolean system, boolean mine, Map<String, Object> from,
                                     List<Map<String, Object>> history) {
        return map("chat", map("watchroomId", w.id, "message", message, "user_name", from == null ? null : from.get("user_name"),
                "avatar_url", from == null ? null : from.get("avatar_url"), "is_my_message", mine, "system_event", system,
                "is_admin", from != null && Boolean.TRUE.equals(from.get("is_admin")), "last_messages", history,
                "users_count", clients(w).size()));
    }

    /** To everyone in the room but the client that caused it. */
    private void notice(SocketIOClient client, Store.Room w, String text) {
        for (SocketIOClient c : clients(w))
            if (c != client) c.sendEvent("message", chat(w, text, true, false, null, List.of()));
    }

    private void joined(SocketIOClient client) {
        synchronized (store) {
            Store.User u = user(client.getHandshakeData());
            Store.Room w = room(client.getHandshakeData());
            if (u == null || w == null) {
                client.disconnect();
                return;
            }
            client.set("user", u.id);
            client.set("room", w.id);
            client.set("admin", w.author == u.id && "True".equalsIgnoreCase(client.getHandshakeData().getHttpHeaders().get("is_admin")));
            client.joinRoom(String.valueOf(w.id));
            if (!w.history.isEmpty()) {
                List<Map<String, Object>> history = new ArrayList<>();
                for (Map<String, Object> h : w.history) {
                    Map<String, Object> m = new LinkedHashMap<>(h);
                    m.put("is_my_message", u.id == (long) m.remove("user_id"));
                    history.add(m);
                }
                client.sendEvent("message", chat(w, null, false, false, null, history));
            }
            notice(client, w, name(u) + " присоединился к просмотру");
        }
    }

    private static String name(Store.User u) {
        return u.name == null ? u.phone : u.name;
    }

    private void message(SocketIOClient client, Object data) {
        JsonObject m = data instanceof String s ? JsonParser.parseString(s).getAsJsonObject() : new Gson().toJsonTree(data).getAsJsonObject();
        String type = Store.str(m, "type"), text = Store.str(m, "message");
        Long t = Store.num(m, "time");
        synchronized (store) {
            Store.Room w = store.rooms.get((Long) client.get("room"));
            Store.User u = store.users.get((Long) client.get("user"));
            if (w == null || u == null) return;
            boolean admin = Boolean.TRUE.equals(client.get("admin"));
            Map<String, Object> id = map("watch_room_id", w.id);
            switch (String.valueOf(type)) {
                case "chat" -> {
                    if (text == null || text.isBlank()) return;
                    Map<String, Object> line = map("message", text, "user_name", name(u), "avatar_url", store.avatarUrl(u, apiBase),
                            "system_event", false, "is_admin", admin, "user_id", u.id);
                    w.history.add(line);
                    for (SocketIOClient c : clients(w))
                        c.sendEvent("message", chat(w, text, false, u.id == (long) (Long) c.get("user"), line, List.of()));
                }
                // Only the host steers playback.
                case "action" -> {
                    if (!admin) return;
                    id.putAll(map("message", text, "action", text, "time", t));
                    for (SocketIOClient c : clients(w)) if (c != client) c.sendEvent("message", map("action", id));
                }
                // A guest's "time" asks the host where it is; the host's answer goes to the guests.
                case "current" -> {
                    boolean ask = "time".equals(text);
                    if (!ask && !admin) return;
                    id.putAll(ask ? map("message", "time") : map("time", t));
                    for (SocketIOClient c : clients(w))
                        if (c != client && Boolean.TRUE.equals(c.get("admin")) == ask) c.sendEvent("message", map("current", id));
                }
                default -> { }
            }
        }
    }
}
