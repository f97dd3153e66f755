/*
 * One handler serves every request by splitting the path on slashes and routing on the segment
 * count and names. Avatar fetches skip the Authorization check. Groups and users sit in concurrent
 * maps that tests fill through addUser and addGroup, and the owner is listed first among the
 * members.
 */
package app.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the chat server, which is not part of this library: a small HTTP server on a
 * free loopback port that holds groups and users and answers the library's requests from them.
 * <ul>
 * <li>{@link #groupsBase()} + gid: the group, with its avatar address and members</li>
 * <li>{@link #membersBase()} + gid: the group's member list</li>
 * <li>either base + "users?ids=1,2": the known users among those ids</li>
 * <li>/avatars/gid.png: the avatar bytes</li>
 * </ul>
 * An unknown group gets 404; a request without an Authorization header gets 401.
 */
public final class ChatServer {

    private static final class Group {
        byte[] avatar;
        final Map<Long, String> memberTypes = new LinkedHashMap<>();
    }

    private final Gson gson = new Gson();
    private final Map<Long, Group> groups = new ConcurrentHashMap<>();
    private final Set<Long> users = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public ChatServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void addUser(long uid) {
        users.add(uid);
    }

    /** Adds or replaces a group; avatar may be null. */
    public void addGroup(long gid, byte[] avatar, long ownerUid, long... memberUids) {
        Group group = new Group();
        group.avatar = avatar;
        group.memberTypes.put(ownerUid, "group_owner");
        for (long uid : memberUids) {
            group.memberTypes.put(uid, "group_member");
        }
        groups.put(gid, group);
    }

    public String groupsBase() {
        return address() + "/groups/";
    }

    public String membersBase() {
        return address() + "/members/";
    }

    public void stop() {
        server.stop(0);
    }

    private String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = exchange.getRequestURI().getQuery();
        if (path.length == 3 && path[1].equals("avatars")) {
            Group group = groups.get(Long.parseLong(path[2].replace(".png", "")));
            send(exchange, group == null || group.avatar == null ? 404 : 200, group == null ? new byte[0] : group.avatar);
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.isEmpty()) {
            send(exchange, 401, "{\"error\":\"missing signature\"}");
        } else if (path.length == 3 && path[2].equals("users") && query != null && query.startsWith("ids=")) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (String id : query.substring(4).split(",")) {
                if (users.contains(Long.parseLong(id))) found.add(Map.of("userID", Long.parseLong(id)));
            }
            send(exchange, 200, gson.toJson(found));
        } else if (path.length == 3 && groups.containsKey(Long.parseLong(path[2]))) {
            long gid = Long.parseLong(path[2]);
            Group group = groups.get(gid);
            List<Map<String, Object>> members = new ArrayList<>();
            for (Map.Entry<Long, String> member : group.memberTypes.entrySet()) {
                members.add(Map.of("uid", member.getKey(), "type", member.getValue()));
            }
            if (path[1].equals("members")) {
                send(exchange, 200, gson.toJson(members));
            } else {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("groupID", gid);
                if (group.avatar != null) info.put("avatar", address() + "/avatars/" + gid + ".png");
                info.put("members", members);
                send(exchange, 200, gson.toJson(info));
            }
        } else {
            send(exchange, 404, "{\"error\":\"no such group\"}");
        }
    }

    private void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
