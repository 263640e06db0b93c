// Stand-in for the app's socket.io chat server (port 9005), part of the server stand-in: each
// connection is the user named in its query; messages, acknowledgements and the other events are
// relayed between the users' connections, and a user who is not connected gets a push instead; messages
// for that user are kept and sent when the user's app connects.
package backend;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class Chat {
    private final Backend backend;
    private final SocketIOServer server;
    /** The connection of each user who is in the app. */
    public final Map<String, SocketIOClient> connected = new ConcurrentHashMap<>();
    /** The messages kept for each user who was not connected, sent when the user's app connects. */
    private final Map<String, java.util.List<JSONObject>> kept = new ConcurrentHashMap<>();
    /** The call waiting for each callee's answer. */
    public final Map<String, JSONObject> pendingCalls = new ConcurrentHashMap<>();
    /** Every event the apps sent, by event name, for the host to look at. */
    public final Map<String, java.util.List<Map<String, Object>>> received = new ConcurrentHashMap<>();

    Chat(Backend backend) {
        this.backend = backend;
        Configuration config = new Configuration();
        config.setHostname(Backend.HOST);
        config.setPort(9005);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> {
            String user = client.getHandshakeData().getSingleUrlParam("msisdn");
            if (user != null && !user.isEmpty()) {
                connected.put(user, client);
                java.util.List<JSONObject> waiting = kept.remove(user);
                try {
                    for (int i = 0; waiting != null && i < waiting.size(); i++) send(user, "GetMessages", waiting.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        server.addDisconnectListener(client -> {
            String user = client.getHandshakeData().getSingleUrlParam("msisdn");
            if (user != null && connected.get(user) == client) {
                connected.remove(user);
                setOnline(user, false);
            }
        });
        for (String event : new String[]{"Message", "MessageAck", "giveToFav", "GetFavorite", "ChangeOnlineStatus", "getCurrentTimeStatus",
                "reduceCredit", "broadcastRequest", "CallInit2", "getCallStatus", "CallEvent2", "callEnd"}) {
            server.addEventListener(event, Map.class, (client, data, ack) -> {
                received.computeIfAbsent(event, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(data);
                try {
                    on(event, client, new JSONObject(data), ack);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    void start() {
        server.start();
        // netty-socketio answers a client's websocket probe with one noop on its poll; a client that has begun its
        // next poll by then waits on that poll and holds back what it emits until the upgrade times out (10 s).
        // As a node server does while a client upgrades, polls get a noop until the client is on websocket.
        java.util.concurrent.ScheduledExecutorService noops = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "chat-noops");
            t.setDaemon(true);
            return t;
        });
        noops.scheduleWithFixedDelay(() -> {
            for (SocketIOClient client : server.getAllClients()) {
                if (client.getTransport() == Transport.POLLING) client.send(new Packet(PacketType.NOOP));
            }
        }, 100, 100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The JSON as plain maps and lists, which the socket.io server serialises. */
    static Object plain(Object v) throws JSONException {
        if (v instanceof JSONObject) return map((JSONObject) v);
        if (v instanceof org.json.JSONArray) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (int i = 0; i < ((org.json.JSONArray) v).length(); i++) list.add(plain(((org.json.JSONArray) v).get(i)));
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    static Map<String, Object> map(JSONObject o) throws JSONException {
        Map<String, Object> m = new HashMap<>();
        for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
            String key = k.next();
            m.put(key, plain(o.get(key)));
        }
        return m;
    }

    /** Sends an event to a user who is in the app; false when the user is not. */
    public boolean send(String user, String event, JSONObject data) throws JSONException {
        SocketIOClient client = user == null ? null : connected.get(user);
        if (client == null) return false;
        client.sendEvent(event, map(data));
        return true;
    }

    static String gmt(Date when) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(when);
    }

    void setOnline(String user, boolean online) {
        Backend.User u = backend.user(user);
        if (u == null) return;
        u.online = online;
        u.lastSeen = gmt(new Date());
    }

    /** Tells every app that an agent was added (1) or removed (0). */
    void agentChanged(Backend.User u, int active) {
        try {
            JSONObject data = new JSONObject().put("active", active).put("msisdn", u.msisdn)
                    .put("data", new JSONObject().put("nameValuePairs", backend.agentJson(u)));
            for (String user : connected.keySet()) send(user, "makeAgent", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void on(String event, SocketIOClient client, JSONObject data, AckRequest ack) throws JSONException {
        String from = data.optString("from", client.getHandshakeData().getSingleUrlParam("msisdn"));
        switch (event) {
            case "Message": {
                String to = data.getString("to");
                if (backend.user(to) == null) {
                    client.sendEvent("MessageRes", map(new JSONObject().put("err", 1).put("msg", "unknown receiver")));
                    return;
                }
                backend.sent.add(new Backend.Sent(from, to, data.optString("type")));
                if (!send(to, "GetMessages", data)) {
                    kept.computeIfAbsent(to, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(data);
                    Map<String, String> push = new HashMap<>();
                    String text = "0".equals(data.optString("type")) ? new String(java.util.Base64.getDecoder().decode(data.getString("payload")), java.nio.charset.StandardCharsets.UTF_8) : "New message";
                    push.put("message", new JSONObject().put("payload", data.optString("Name", from) + "::" + Backend.b64(text)).put("from", from)
                            .put("type", data.optString("type")).toString());
                    backend.push(to, push);
                }
                // the server has the message: one tick at the sender
                client.sendEvent("MessageAck", map(new JSONObject().put("from", to).put("to", from)
                        .put("msgIds", new org.json.JSONArray().put(data.getString("id"))).put("status", "1")));
                break;
            }
            case "MessageAck":
                send(data.getString("to"), "MessageAck", data);
                break;
            case "reduceCredit": {
                String payer = data.getString("to"), msgId = data.getString("msgIds");
                if (backend.charged.add(payer + "/" + msgId)) backend.charge(payer, Backend.price(data.getString("type")));
                break;
            }
            case "broadcastRequest": {
                String to = data.getString("to");
                data.put("err", 0);
                Backend.User agent = backend.user(to);
                // the request rings the agent's phone as a push, the app open or not; its later steps go over the socket
                if (agent != null && agent.token != null && "calling".equals(data.optString("action"))) {
                    Map<String, String> push = new HashMap<>();
                    Backend.User u = backend.user(from);
                    push.put("broadcast", new JSONObject().put("broadcastRequest", true).put("from", from)
                            .put("fromName", Backend.b64(u == null ? from : u.name)).toString());
                    backend.push(to, push);
                } else if (!send(to, "broadcastRequest", data) && (agent == null || agent.token == null)) {
                    client.sendEvent("broadcastRequest", map(new JSONObject().put("err", 1).put("from", to).put("to", from)));
                }
                if ("accept".equals(data.optString("action"))) backend.sent.add(new Backend.Sent(from, to, "broadCast"));
                break;
            }
            case "CallInit2": {
                String to = data.getString("to");
                pendingCalls.put(to, data);
                Map<String, String> push = new HashMap<>();
                push.put("call", new JSONObject().put("alert", "Incoming call").put("call_id", data.getString("call_id"))
                        .put("callType", data.getString("callType")).put("call_from", from).put("userNameFrom", data.optString("userNameFrom"))
                        .put("imageurl", data.optString("imageurl")).put("videourl", data.optString("videourl")).toString());
                backend.push(to, push);
                break;
            }
            case "getCallStatus": {
                JSONObject call = pendingCalls.get(from);
                JSONObject answer = call == null ? new JSONObject().put("err", "1") : new JSONObject().put("err", "0")
                        .put("call_id", call.getString("call_id")).put("callType", call.getString("callType")).put("call_from", call.getString("from"))
                        .put("userNameFrom", call.optString("userNameFrom")).put("imageurl", call.optString("imageurl")).put("videourl", call.optString("videourl"));
                client.sendEvent("getCallStatus", map(answer));
                break;
            }
            case "CallEvent2":
                pendingCalls.remove(from);
                send(data.getString("to"), "CallEvent2", data);
                break;
            case "callEnd":
                pendingCalls.remove(from);
                pendingCalls.remove(data.getString("to"));
                send(data.getString("to"), "callEnd", data);
                break;
            case "ChangeOnlineStatus":
                setOnline(from, "1".equals(data.optString("status")));
                break;
            case "getCurrentTimeStatus": {
                Backend.User u = backend.user(data.getString("to"));
                JSONObject answer = new JSONObject().put("to", data.getString("to"));
                if (u != null) answer.put("OnlineStatus", u.online ? "1" : "0").put("Status", u.online ? "1" : "0").put("DateTime", u.lastSeen);
                client.sendEvent("getCurrentTimeStatus", map(answer));
                break;
            }
            case "GetFavorite": {
                org.json.JSONArray favorites = new org.json.JSONArray();
                for (String number : data.optString("Contacts").split(",")) {
                    if (number.isEmpty()) continue;
                    for (Backend.User u : backend.users.values()) {
                        if (u.msisdn.replaceAll("\\D", "").endsWith(number) || number.endsWith(u.msisdn.substring(u.countryCode.length()))) {
                            if (!u.msisdn.equals(data.optString("msisdn"))) {
                                favorites.put(new JSONObject().put("msisdn", u.msisdn).put("CountryCode", u.countryCode)
                                        .put("ProfilePic", u.pic).put("Status", Backend.b64(u.status)));
                            }
                        }
                    }
                }
                client.sendEvent("GetContacts", map(new JSONObject().put("Favorites", favorites)));
                break;
            }
            default:
                break;
        }
        if (ack.isAckRequested()) ack.sendAckData("ok");
    }
}
