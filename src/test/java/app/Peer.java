/*
 * Acts as another chat user: a bare socket.io client that joins the chat server under its msisdn
 * and records chosen incoming events. The constructor registers the listeners, connects and waits
 * until connected. The send methods emit "Message" objects with a Base64 payload, ack emits
 * "MessageAck", and tests read replies through received and last. close disconnects.
 */
package app;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.util.Base64;

import io.socket.client.IO;
import io.socket.client.Socket;

/** Another user's app on the chat server, as a bare socket.io connection. */
public class Peer {
    public final String msisdn, name;
    public final Socket socket;
    /**
     * Socket callbacks add to this list on the client's own threads while the test thread reads
     * it, so it is a copy-on-write list.
     */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public Peer(String msisdn, String name) throws Exception {
        this.msisdn = msisdn;
        this.name = name;
        IO.Options options = new IO.Options();
        // The msisdn is URL-encoded in the handshake query, so "+31600" is sent as "%2B31600".
        options.query = "msisdn=" + java.net.URLEncoder.encode(msisdn, "UTF-8");
        socket = IO.socket(com.zalvavik.fudtime.utils.Common.CHATSERVERURL, options);
        // Only these events are recorded; any other event the server emits is ignored.
        for (String event : new String[]{"GetMessages", "MessageAck", "MessageRes", "makeAgent", "broadcastRequest", "CallInit2", "CallEvent2", "callEnd", "getCurrentTimeStatus"}) {
            socket.on(event, args -> {
                try {
                    // The event name is put into the received object itself, so one list holds
                    // every event and last can filter on it.
                    received.add(((JSONObject) args[0]).put("event", event));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        socket.connect();
        // The constructor returns only once connected, or fails after Host's 15-second wait.
        Host.waitFor("peer connected", socket::connected);
    }

    public void send(String to, String id, String text) throws Exception {
        // Type "0" is plain text; the text is encoded as UTF-8 before Base64, and the timestamp is
        // in milliseconds.
        socket.emit("Message", new JSONObject().put("id", id).put("to", to).put("from", msisdn).put("type", "0")
                .put("payload", Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP))
                .put("timestamp", String.valueOf(System.currentTimeMillis())).put("Name", name).put("fromImage", ""));
    }

    /** Sends a file the server already holds (type 1 image, 2 video, 5 audio) as its address. */
    public void sendMedia(String to, String id, String type, String url, int size) throws Exception {
        // dataSize goes as a string and the sender is marked with isAgent "1".
        socket.emit("Message", new JSONObject().put("id", id).put("to", to).put("from", msisdn).put("type", type)
                .put("payload", Base64.encodeToString(url.getBytes("UTF-8"), Base64.NO_WRAP)).put("dataSize", String.valueOf(size))
                .put("timestamp", String.valueOf(System.currentTimeMillis())).put("Name", name).put("fromImage", "").put("isAgent", "1"));
    }

    /** The text or address that a received message carries. */
    public static String payload(JSONObject message) {
        // The Base64 payload is decoded into a String with the platform's default charset.
        return new String(Base64.decode(message.optString("payload"), Base64.DEFAULT));
    }

    public JSONObject last(String event) {
        // Scans from the newest entry and returns the latest match, or null if that event never
        // arrived.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (event.equals(received.get(i).optString("event"))) return received.get(i);
        }
        return null;
    }

    public void ack(String to, String msgId, String status) throws Exception {
        // Acknowledges one message id; status is passed through as given.
        socket.emit("MessageAck", new JSONObject().put("from", msisdn).put("to", to).put("msgIds", msgId).put("status", status).put("doc_id", ""));
    }

    public void emit(String event, JSONObject data) {
        socket.emit(event, data);
    }

    public void close() {
        socket.disconnect();
    }
}
