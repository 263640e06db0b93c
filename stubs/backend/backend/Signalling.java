// Stand-in for the live-video signalling server (ws://HOST:8443/one2many), written for this
// project's tests and run. It keeps one presenter and its viewers per room and relays signalling;
// the media server behind it is not rebuilt: an offer is answered with an SDP made from it, and no
// media flows.
package backend;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class Signalling extends WebSocketServer {
    public final Map<String, WebSocket> presenters = new HashMap<>();
    public final Map<String, Set<WebSocket>> viewers = new HashMap<>();
    private final Map<WebSocket, String> rooms = new HashMap<>();

    public Signalling(String host) {
        super(new InetSocketAddress(host, 8443));
        setReuseAddr(true);
    }

    /** The answer turns the offer's direction round: what the peer sends, this side receives. */
    static String answer(String offer) {
        return offer.replace("a=sendonly", "a=TMP").replace("a=recvonly", "a=sendonly").replace("a=TMP", "a=recvonly");
    }

    final CountDownLatch started = new CountDownLatch(1);

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        try {
            handle(conn, new JSONObject(text));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handle(WebSocket conn, JSONObject m) throws JSONException {
        String id = m.getString("id");
        String room = m.optString("roomId", rooms.get(conn));
        JSONObject reply = new JSONObject();
        switch (id) {
            case "presenter":
                reply.put("id", "presenterResponse");
                WebSocket current = presenters.get(room);
                if (current != null && current != conn) {
                    reply.put("response", "rejected").put("message", "Another user is presenting in this room");
                } else {
                    presenters.put(room, conn);
                    rooms.put(conn, room);
                    reply.put("response", "accepted").put("sdpAnswer", answer(m.getString("sdpOffer")));
                }
                break;
            case "viewer":
                reply.put("id", "viewerResponse");
                if (!presenters.containsKey(room)) {
                    reply.put("response", "rejected").put("message", "No active presenter in this room");
                } else {
                    viewers.computeIfAbsent(room, r -> new LinkedHashSet<>()).add(conn);
                    rooms.put(conn, room);
                    reply.put("response", "accepted").put("sdpAnswer", answer(m.getString("sdpOffer")));
                }
                break;
            case "onIceCandidate":
                JSONObject candidate = new JSONObject().put("id", "iceCandidate").put("candidate", m.getJSONObject("candidate"));
                // A candidate is passed straight to the other side of the room (every viewer when
                // the presenter sends it, the presenter when a viewer does) instead of to a media
                // server, so a client here gets only its peers' candidates and none from a server
                // endpoint.
                for (WebSocket peer : peers(conn, room)) {
                    peer.send(candidate.toString());
                }
                return;
            case "stop":
                leave(conn);
                return;
            case "roomLive":
                reply.put("id", "roomLive").put("status", presenters.containsKey(room) ? "live" : "offline");
                break;
            case "roomList":
                reply.put("id", "roomList").put("rooms", new JSONArray(presenters.keySet()));
                break;
            default:
                return;
        }
        conn.send(reply.toString());
    }

    private Set<WebSocket> peers(WebSocket conn, String room) {
        Set<WebSocket> out = new LinkedHashSet<>();
        if (room == null) return out;
        if (presenters.get(room) == conn) {
            out.addAll(viewers.getOrDefault(room, new LinkedHashSet<WebSocket>()));
        } else if (presenters.containsKey(room)) {
            out.add(presenters.get(room));
        }
        return out;
    }

    private void leave(WebSocket conn) {
        String room = rooms.remove(conn);
        if (room == null) return;
        if (presenters.get(room) == conn) {
            presenters.remove(room);
            Set<WebSocket> gone = viewers.remove(room);
            if (gone != null) {
                for (WebSocket v : gone) {
                    rooms.remove(v);
                    if (v.isOpen()) v.send("{\"id\":\"stopCommunication\"}");
                }
            }
        } else if (viewers.containsKey(room)) {
            viewers.get(room).remove(conn);
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    /** Set by a test: a new connection's handshake waits until it is counted down, as on a slow network. */
    public volatile CountDownLatch slowNetwork;

    @Override
    public org.java_websocket.handshake.ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn,
            org.java_websocket.drafts.Draft draft, ClientHandshake request) throws org.java_websocket.exceptions.InvalidDataException {
        Backend.slow(slowNetwork);
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
