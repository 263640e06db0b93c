/*
 * Holds process-wide state for the chat app and routes chat server traffic. getConnection lazily
 * opens a socket.io connection for the signed-in user and reopens it when that number changes,
 * registering the listeners each time. Chat events go through received, which first writes
 * incoming messages and acknowledgements to the CouchDbController store and then gives the event
 * to every installed SocketResponseHandler on the main thread. Call events are tagged with their
 * name and posted on the Otto bus. A started-activity counter kept by lifecycle callbacks drives
 * isForeground and starts ChangeStatus at each change.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.zalvavik.fudtime.AudioVideoCall.CallingApis;
import com.zalvavik.fudtime.paymentModule.Agents_pojo;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * The application: the chat server connection made as the signed-in user, the local document
 * store, the Volley queue, the Otto bus, and the screens' socket handlers. A chat message
 * that arrives is stored in its chat before any screen is told.
 */
public class AppController extends Application {
    private static final String TAG = "AppController";

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static AppController mInstance;
    /** One socket handler slot for each place that installs one: a new install there replaces the old. */
    private static final Map<Class<?>, SocketResponseHandler> socketHandlers = new java.util.concurrent.ConcurrentHashMap<>();

    public static String userIdSession;
    public static Intent broadcastservice;
    public static ArrayList<Agents_pojo> mAgentData = new ArrayList<>();
    public static ArrayList<Agents_pojo> mAgentDataAll = new ArrayList<>();
    public static ArrayList<Agents_pojo> mAgentDataAllNew = new ArrayList<>();

    /** One bus for the process; screens keep it from when they load. */
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);
    /**
     * Moves socket callbacks, which socket.io delivers on its own thread, onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RequestQueue mRequestQueue;
    private CouchDbController dbController;
    private Socket mSocket;
    /**
     * The user the current socket was opened for; getConnection compares it with the signed-in
     * user to decide whether to reopen.
     */
    private String socketUser;
    /**
     * Number of activities started and not yet stopped; only the lifecycle callbacks change it.
     */
    private int startedActivities;
    /**
     * Uid of the chat that is open, or empty; storeIncoming uses it to decide whether a new
     * message is unread.
     */
    private String activeReceiverId = "";

    /** The events whose answers go to the screen's socket handler. */
    private static final String[] HANDLED = {ServerEvents.chatHistory.value, ServerEvents.getMessageResponseFromServer.value,
            ServerEvents.messageAck.value, ServerEvents.getCurrentTimeStatus.value, ServerEvents.makeAgent.value};

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        dbController = new CouchDbController(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                // Only the step from 0 to 1 reports a change. When moving between screens, Android
                // starts the next activity before stopping the previous one, so the count stays
                // above zero.
                if (startedActivities++ == 0) onlineStateChanged();
            }

            public void onActivityStopped(Activity activity) {
                // Likewise, only the drop to zero reports that the app has gone to the background.
                if (--startedActivities == 0) onlineStateChanged();
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** ChangeStatus tells the chat server whether the app is in front. */
    private void onlineStateChanged() {
        // Nothing is sent while no user is logged in.
        if (SessionMgr.getInstance(this).getlogin()) startService(new Intent(this, ChangeStatus.class));
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public Bus getBus() {
        return bus;
    }

    public CouchDbController getDbController() {
        return dbController;
    }

    public static void initSocketHandlerInstance(SocketResponseHandler handler) {
        socketHandlers.put(handler.getClass(), handler);
    }

    // region requests
    public RequestQueue getRequestQueue() {
        // Created on first use with the application context, so the queue holds no activity.
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to TAG, so every request carries a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /** A form POST to the server whose answer only goes to the log. */
    private void post(String api, final Map<String, String> params) {
        // The URL is Common.MAIN_LINK1 followed by the api name, and the api name also becomes the
        // request tag.
        addToRequestQueue(new StringRequest(Request.Method.POST, Common.MAIN_LINK1 + api, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.d(TAG, response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "request failed", error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body.
                return params;
            }
        }, api);
    }

    public void RegisterAgent(String email, String country, String age, String langCode, String genderCode) {
        Map<String, String> params = new HashMap<>();
        // The agent being registered is the signed-in user, identified by phone number.
        params.put("msisdn", getCurrentUserId());
        params.put("email", email);
        params.put("country", country);
        params.put("age", age);
        params.put("language", langCode);
        params.put("gender", genderCode);
        post("RegisterAgent", params);
    }

    public void rateAgent(String from, String agent, String rating) {
        Map<String, String> params = new HashMap<>();
        params.put("from", from);
        // Here msisdn is the rated agent and from is the user giving the rating.
        params.put("msisdn", agent);
        params.put("rating", rating);
        post("rateAgent", params);
    }

    public void setPushToken(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("msisdn", getCurrentUserId());
        params.put("token", token);
        post("setPushToken", params);
    }
    // endregion

    // region app state
    public boolean isForeground() {
        return startedActivities > 0;
    }

    public String getActiveReceiverId() {
        return activeReceiverId;
    }

    public void setActiveReceiverId(String receiverUid) {
        // Null is stored as empty so the equals check in storeIncoming never compares against
        // null.
        activeReceiverId = receiverUid == null ? "" : receiverUid;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    public String getCurrentUserId() {
        return SessionMgr.getInstance(this).getPhoneNumberOfCurrentUser();
    }

    public int getAgentIdxByID(String msisdn) {
        // Linear search of mAgentDataAll; -1 means not found, and a null msisdn always gives -1.
        for (int i = 0; i < mAgentDataAll.size(); i++) {
            if (msisdn != null && msisdn.equals(mAgentDataAll.get(i).getMsisdn())) return i;
        }
        return -1;
    }
    // endregion

    // region documents
    public String getChatDocId() {
        SessionMgr session = SessionMgr.getInstance(this);
        // The chat list id is defaulted to "chatlist" and saved the first time it is requested, so
        // later calls return the stored value.
        if (TextUtils.isEmpty(session.getChatdoc())) session.setChatdoc("chatlist");
        return session.getChatdoc();
    }

    public String getContactsDocId() {
        return "contacts";
    }

    public String getIsPaidDoc() {
        return "ispaid";
    }

    public String getMiscallDocId() {
        return "calllog";
    }

    public String findDocumentIdOfReceiver(String receiverUid) {
        return dbController.findChat(getChatDocId(), receiverUid);
    }

    public String findDocumentIdOfReceiver(String receiverUid, String timestamp, String name, String imageUrl) {
        return dbController.createChat(getChatDocId(), receiverUid, name, imageUrl);
    }

    /** The chat of a peer not yet listed, named as the contacts know the peer, else as given. */
    public String searchReceiverUidInContacts(String receiverUid, String name, String imageUrl) {
        String contactName = dbController.getContactName(getContactsDocId(), receiverUid);
        String contactImage = dbController.getContactImageUrl(getContactsDocId(), receiverUid);
        // Contact data wins over the passed values: a uid saved in contacts as "Ann" gets a chat
        // named Ann whatever name says, and the passed name is used only when the contact name is
        // empty. The image follows the same rule.
        return dbController.createChat(getChatDocId(), receiverUid, contactName.isEmpty() ? name : contactName,
                contactImage.isEmpty() ? imageUrl : contactImage);
    }
    // endregion

    // region chat server
    public synchronized Socket getConnection() {
        String user = getCurrentUserId();
        // The socket is reopened when none exists yet or the signed-in user differs from
        // socketUser; otherwise the existing socket is returned even if it is disconnected.
        if (mSocket == null || !user.equals(socketUser)) {
            // The old connection is closed first, so sockets for two different users are not both
            // left open.
            if (mSocket != null) mSocket.disconnect();
            try {
                IO.Options options = new IO.Options();
                // The user goes into the handshake query as msisdn, URL-encoded so that characters
                // such as + in a phone number survive.
                options.query = "msisdn=" + java.net.URLEncoder.encode(user, "UTF-8");
                mSocket = IO.socket(Common.CHATSERVERURL, options);
            } catch (java.net.URISyntaxException | java.io.UnsupportedEncodingException e) {
                // Either failure is rethrown unchecked, so callers of getConnection only see
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
            // Listeners are attached only when a socket is created, so each new socket gets
            // exactly one of each.
            socketUser = user;
            for (final String event : HANDLED) {
                mSocket.on(event, new Emitter.Listener() {
                    public void call(Object... args) {
                        // Each listener captures its own event name, so received knows which event
                        // fired.
                        received(event, (JSONObject) args[0]);
                    }
                });
            }
            for (final String event : new String[]{"CallEvent2", "callEnd"}) {
                mSocket.on(event, new Emitter.Listener() {
                    public void call(Object... args) {
                        try {
                            // The payload is tagged with eventName so CallScreen.callEvent can
                            // tell CallEvent2 from callEnd; post then delivers it on the bus from
                            // the main thread.
                            post(((JSONObject) args[0]).put("eventName", event));
                        } catch (JSONException e) {
                            Log.e(TAG, event, e);
                        }
                    }
                });
            }
            // the server takes a user who connects as offline: each connection tells it the app's state
            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                public void call(Object... args) {
                    onlineStateChanged();
                }
            });
            // the answer to CallingApis.CheckForLiveCall: a call that waits for this user rings
            mSocket.on("getCallStatus", new Emitter.Listener() {
                public void call(Object... args) {
                    CallingApis.OpenIncomingCallScreen(args[0].toString(), AppController.this);
                }
            });
            // connect is called only after all listeners are attached, so no early event goes
            // unheard.
            mSocket.connect();
        }
        return mSocket;
    }

    public boolean isSocketConnected() {
        return mSocket != null && mSocket.connected();
    }

    public void connectSocket() {
        Socket socket = getConnection();
        // getConnection already connects a new socket; this reconnects an existing socket that has
        // dropped.
        if (!socket.connected()) socket.connect();
    }

    public void emit(String event, JSONObject payload) {
        // Goes through getConnection, so an emit after a user change uses a socket for the new
        // user.
        getConnection().emit(event, payload);
    }

    /** Posts on the bus from the main thread, where the screens that subscribe live. */
    private void post(final Object event) {
        mainHandler.post(new Runnable() {
            public void run() {
                bus.post(event);
            }
        });
    }

    /**
     * Storage runs on the socket thread before the handlers are queued, so a screen that reloads
     * from the store in its handler sees the new data. A storage failure is logged, and the
     * handlers are still called.
     */
    void received(final String event, final JSONObject data) {
        try {
            if (event.equals(ServerEvents.chatHistory.value)) {
                storeIncoming(data);
                // Of the handled events, only chat history is also posted on the bus, after it has
                // been stored.
                post(data);
            } else if (event.equals(ServerEvents.messageAck.value)) {
                storeAck(data);
            }
        } catch (Exception e) {
            Log.e(TAG, event, e);
        }
        // the screens' handlers change the lists that their views show: they run on the main thread
        mainHandler.post(new Runnable() {
            public void run() {
                for (SocketResponseHandler handler : socketHandlers.values()) {
                    // Each handler's exception is caught separately, so one failing screen does
                    // not keep the others from receiving the event.
                    try {
                        handler.handleJSONObjectResponse(event, data);
                    } catch (Exception e) {
                        Log.e(TAG, event + " in " + handler.getClass().getName(), e);
                    }
                }
            }
        });
    }

    /**
     * A message from a peer goes into the peer's chat, unread unless that chat is open; a sender the
     * contacts do not know is added to them under the name the message carries.
     */
    void storeIncoming(JSONObject data) throws JSONException {
        // from is required. If it is missing, a JSONException reaches received, which logs it, and
        // nothing is stored.
        String from = data.getString("from");
        if (dbController.getContactName(getContactsDocId(), from).isEmpty()) {
            // the chat list names a sender from the contacts: one it does not know yet goes there
            Map<String, String> contact = new HashMap<>();
            contact.put("contactUid", from);
            contact.put("contactName", data.optString("Name", from));
            contact.put("contactPicUrl", data.optString("fromImage"));
            contact.put("contactStatus", "");
            dbController.insertContactsInfo(java.util.Collections.singletonList(contact), getContactsDocId());
        }
        String docId = findDocumentIdOfReceiver(from);
        // An empty id means this sender has no chat yet, so one is created using the contact data
        // that was just ensured.
        if (docId.isEmpty()) docId = searchReceiverUidInContacts(from, data.optString("Name"), data.optString("fromImage"));
        String text;
        try {
            // The payload is normally Base64 of UTF-8 text. If decoding fails, the raw string is
            // stored as the message.
            text = new String(Base64.decode(data.getString("payload"), Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            text = data.optString("payload");
        }
        Map<String, Object> message = new HashMap<>();
        message.put("id", data.getString("id"));
        message.put("messageType", data.getString("type"));
        message.put("message", text);
        message.put("isSelf", false);
        message.put("timestamp", data.getString("timestamp"));
        message.put("senderName", data.optString("Name"));
        message.put("receiverUid", from);
        message.put("mgsDoc", data.optString("doc_id"));
        message.put("size", data.optString("dataSize"));
        message.put("downloadStatus", ChatMessageAdapter.DOWNLOAD_WAIT);
        message.put("deliveryStatus", "0");
        // open is true only when the app is in front and this sender's chat is the active one, so
        // addMessage gets false only in that case. For example, a message from the open chat while
        // the app is in the background still gets true.
        boolean open = isForeground() && from.equals(activeReceiverId);
        dbController.addMessage(docId, message, !open);
    }

    /** The peer's acknowledgement gives the sent messages their new delivery status. */
    void storeAck(JSONObject data) throws JSONException {
        String docId = findDocumentIdOfReceiver(data.getString("from"));
        // An acknowledgement from a peer with no chat here is ignored.
        if (docId.isEmpty()) return;
        Object ids = data.get("msgIds");
        // msgIds may be a single value or an array; a single value is wrapped so the loop handles
        // both, e.g. "m1" becomes ["m1"] and updates one message.
        JSONArray msgIds = ids instanceof JSONArray ? (JSONArray) ids : new JSONArray().put(ids);
        for (int i = 0; i < msgIds.length(); i++) {
            dbController.updateMessage(docId, msgIds.getString(i), "deliveryStatus", data.getString("status"));
        }
    }
    // endregion
}
