/*
 * Shows one conversation with a peer and sends the user's messages to it. onCreate resolves the
 * chat document, loads its stored messages into mChatData behind the adapter, and works out
 * whether the peer spoke last. onResume installs a socket handler: chatHistory events make
 * arrived() append newly stored messages, and messageAck events update delivery status by message
 * id. Sending builds a BroadcastMessage payload, shows the message at once and then hands it on.
 * Attachments come back through onActivityResult or the sticker and location helpers. Static
 * fields share the live screen, the per-type prices and the credit balance, and requestCredits
 * refreshes them on every resume.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.tellazo.onetomanyapp.ViewerActivity;
import com.zalvavik.fudtime.AudioVideoCall.CallingApis;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.UploadToServer.FileUtils;
import com.zalvavik.fudtime.supnew.BroadcastMessage;
import com.zalvavik.fudtime.supnew.BroadcastMessage_item;
import com.zalvavik.fudtime.supnew.BroadcastSocket;
import com.zalvavik.fudtime.supnew.profileScreen;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A conversation: its history from the local store, what arrives from the peer, and what the user
 * sends (text, image, video, audio, sticker, location, contact). Received media cost the price
 * that the agent's credit map gives their type.
 */
public class ChatMessagesScreen extends AppCompatActivity {
    /**
     * Image, video, contact and audio request codes equal the message types they produce (1, 2, 4,
     * 5), so onActivityResult can pass a file pick's request code straight to send as its type.
     */
    private static final int PICK_IMAGE = 1, PICK_VIDEO = 2, PICK_AUDIO = 5, PICK_CONTACT = 4;

    /**
     * The screen most recently created or resumed, for code outside this class. onDestroy clears
     * it only while it still points at this object.
     */
    public static ChatMessagesScreen instance;
    /** The price of each message type, from the agent's credit map. */
    public static Map<String, String> creditsInformation = new HashMap<>();
    /** The credit balance, and what this screen has spent of it since it was read. */
    public static int balance, spent;

    /**
     * True between onResume and onPause. chatHistory events are handled only while it holds.
     */
    public boolean active;
    /** Whether the newest message of the chat came from the peer. */
    public boolean lastmessage;
    public ArrayList<Chat_Message_item> mChatData = new ArrayList<>();
    public ChatMessageAdapter mAdapter;
    public RecyclerView recyclerView_chat;

    private SessionMgr session;
    private String receiverUid, receiverName, documentId, image;
    private EditText messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_screen);
        instance = this;
        session = SessionMgr.getInstance(this);
        Intent intent = getIntent();
        receiverUid = intent.getStringExtra("receiverUid");
        receiverName = intent.getStringExtra("receiverName");
        documentId = intent.getStringExtra("documentId");
        image = intent.getStringExtra("Image");
        // If the intent carries no chat document, AppController supplies one for this peer from
        // the peer's uid, the current GMT timestamp, name and picture.
        if (documentId == null || documentId.isEmpty()) {
            documentId = AppController.getInstance().findDocumentIdOfReceiver(receiverUid, Utilities.tsInGmt(), receiverName, image);
        }
        setTitle(receiverName);
        ((TextView) findViewById(R.id.chatName)).setText(receiverName);
        Glide.with(this).load(image).placeholder(R.mipmap.chat_attachment_profile_default_image_frame).into((ImageView) findViewById(R.id.chatImage));
        findViewById(R.id.chatHeader).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(ChatMessagesScreen.this, profileScreen.class).putExtra("receiverUidchat", receiverUid)
                        .putExtra("receiverNamechat", receiverName).putExtra("documentIdchat", documentId).putExtra("Imagechat", image)
                        .putExtra("Usernamechat", receiverName).putExtra("docId", documentId)
                        .putExtra("ratings", getIntent().getFloatExtra("ratings", 0f)));
            }
        });
        findViewById(R.id.chatCall).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StartAudioCall();
            }
        });

        recyclerView_chat = findViewById(R.id.recyclerView_chat);
        recyclerView_chat.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ChatMessageAdapter(this, mChatData, documentId);
        recyclerView_chat.setAdapter(mAdapter);
        // The history must be loaded before lastmessage is derived from its final element. An
        // empty chat gives false.
        for (Map<String, Object> stored : AppController.getInstance().getDbController().retrieveAllMessages(documentId)) {
            mChatData.add(item(stored));
        }
        lastmessage = !mChatData.isEmpty() && !mChatData.get(mChatData.size() - 1).isSelf();
        recyclerView_chat.scrollToPosition(mChatData.size() - 1);

        messageText = findViewById(R.id.messageText);
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = messageText.getText().toString().trim();
                if (!text.isEmpty()) {
                    send(0, text, null);
                    messageText.setText("");
                }
            }
        });
        findViewById(R.id.attachButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attach();
            }
        });
        // If the intent flag is set or BroadcastSocket reports the peer's room as live, the viewer
        // opens over the chat, using the peer's uid as the room id.
        if (intent.getBooleanExtra("broadcasting", false) || BroadcastSocket.isRoomLive(receiverUid)) {
            startActivity(new Intent(this, ViewerActivity.class).putExtra(com.tellazo.onetomanyapp.MainActivity.EXTRA_ROOM_ID, receiverUid));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        active = true;
        // Both globals record this peer as the one on screen. onPause clears the AppController one
        // but leaves Common.whoIsTaking as it is.
        Common.whoIsTaking = receiverUid;
        AppController.getInstance().setActiveReceiverId(receiverUid);
        // Picks up messages that were stored while the screen was paused, and acknowledges them.
        arrived();
        // the balance may have changed while the user was away, buying credits say
        requestCredits();
        AppController.initSocketHandlerInstance(new SocketResponseHandler(this) {
            @Override
            public void execute(String eventName, JSONObject response) throws JSONException {
                // Only history events from this peer, arriving while active, trigger a refresh.
                // arrived() touches the list and the adapter, so it is posted to the UI thread.
                if (eventName.equals(ServerEvents.chatHistory.value) && active && receiverUid.equals(response.getString("from"))) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            arrived();
                        }
                    });
                } else if (eventName.equals(ServerEvents.messageAck.value) && receiverUid.equals(response.getString("from"))) {
                    // msgIds can arrive as a single value or as an array. A single id is wrapped
                    // in a one-element array so that the same loop handles both.
                    Object ids = response.get("msgIds");
                    JSONArray msgIds = ids instanceof JSONArray ? (JSONArray) ids : new JSONArray().put(ids);
                    for (int i = 0; i < msgIds.length(); i++) {
                        Chat_Message_item sent = SearchByID(msgIds.getString(i));
                        // Ids that are not on screen are skipped. Only the in-memory item changes
                        // here, not the stored copy.
                        if (sent != null) sent.setDeliveryStatus(response.getString("status"));
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // From here on, chatHistory events are ignored until the next onResume.
        active = false;
        AppController.getInstance().setActiveReceiverId(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A newer screen may already have replaced the static reference, so it is cleared only
        // while it still points here.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** The stored messages that are not on screen yet are shown, and the peer's are acknowledged as seen. */
    void arrived() {
        ArrayList<Map<String, Object>> stored = AppController.getInstance().getDbController().retrieveAllMessages(documentId);
        // The shown list is treated as a prefix of the stored list, in the same order, so only the
        // tail is appended. For example, with 5 shown and 7 stored, stored items 5 and 6 are
        // added. Any appended message sets lastmessage to true.
        for (int i = mChatData.size(); i < stored.size(); i++) {
            mChatData.add(item(stored.get(i)));
            lastmessage = true;
        }
        // Viewing resets the chat's unread flag and count in the store before the acknowledgement
        // goes out.
        AppController.getInstance().getDbController().updateChatListOnViewingMessage(documentId);
        acknowledgeReceived();
        mAdapter.notifyDataSetChanged();
        recyclerView_chat.scrollToPosition(mChatData.size() - 1);
    }

    /** Tells the peer that its text messages on screen were seen (blue ticks). */
    private void acknowledgeReceived() {
        ArrayList<String> ids = new ArrayList<>();
        for (Chat_Message_item m : mChatData) {
            // Only the peer's text messages (type "0") that are not yet at status "3" are
            // acknowledged. Media and messages already acknowledged are skipped.
            if (!m.isSelf() && "0".equals(m.getMessageType()) && !"3".equals(m.getDeliveryStatus())) {
                ids.add(m.getMessageId());
                m.setDeliveryStatus("3");
                // Saving status "3" in the store keeps the message from being acknowledged again
                // when the chat is next loaded.
                AppController.getInstance().getDbController().updateMessage(documentId, m.getMessageId(), "deliveryStatus", "3");
            }
        }
        // Nothing is emitted when no message needed acknowledging.
        if (ids.isEmpty()) return;
        try {
            AppController.getInstance().emit(ServerEvents.messageAck.value, new JSONObject().put("from", session.getPhoneNumberOfCurrentUser())
                    .put("to", receiverUid).put("msgIds", new JSONArray(ids)).put("status", "3").put("doc_id", documentId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The picture a received image or video shows until it is downloaded. */
    private String placeholder() {
        // Copies a drawable resource once into the cache directory, then reuses that file's path.
        // If the copy fails, it returns null.
        java.io.File file = new java.io.File(getCacheDir(), "media_placeholder.png");
        if (!file.exists()) {
            try (java.io.InputStream in = getResources().openRawResource(R.drawable.orca_attach_photo_pressed);
                 java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                // Copies in 4 KB chunks until read reports no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (java.io.IOException e) {
                return null;
            }
        }
        return file.getPath();
    }

    /**
     * Turns one stored message map into a list item. String.valueOf accepts messageType stored
     * either as text or as a number, and parseInt throws when it is not an integer.
     */
    Chat_Message_item item(Map<String, Object> stored) {
        Chat_Message_item m = new Chat_Message_item();
        String type = String.valueOf(stored.get("messageType"));
        String content = (String) stored.get("message");
        int t = Integer.parseInt(type);
        m.setMessageType(type);
        m.setMessageId((String) stored.get("id"));
        m.setIsSelf(Boolean.TRUE.equals(stored.get("isSelf")));
        m.setTS((String) stored.get("timestamp"));
        m.setSenderName((String) stored.get("senderName"));
        m.setReceiverUid((String) stored.get("receiverUid"));
        m.setDeliveryStatus((String) stored.get("deliveryStatus"));
        m.setSize((String) stored.get("size"));
        m.setMsgDoc((String) stored.get("mgsDoc"));
        // A missing downloadStatus reads as DOWNLOAD_WAIT. Stored values come back from JSON as
        // Number, hence the cast.
        m.setDownloadStatus(stored.get("downloadStatus") == null ? ChatMessageAdapter.DOWNLOAD_WAIT : ((Number) stored.get("downloadStatus")).intValue());
        // Received images (1), videos (2) and types 100 to 199 get a thumbnail. A downloaded
        // image-like message uses its own content path. A video, or anything not yet downloaded,
        // gets the cached placeholder. So a downloaded type 1 shows its file, and a downloaded
        // type 2 still shows the placeholder.
        if (!m.isSelf() && (t == 1 || t == 2 || (t >= 100 && t < 200))) {
            m.setThumbnailPath(m.getDownloadStatus() == ChatMessageAdapter.DOWNLOAD_DOWNLOADED && t != 2 ? content : placeholder());
        }
        // The content goes to the one field that matches its type. Text (0), stickers (200 to 299)
        // and any other type all land in textMessage.
        if (t == 1 || (t >= 100 && t < 200)) m.setImagePath(content);
        else if (t == 2) m.setVideoPath(content);
        else if (t == 3) m.setPlaceInfo(content);
        else if (t == 4) m.setContactInfo(content);
        else if (t == 5) m.setAudioPath(content);
        else m.setTextMessage(content);
        return m;
    }

    // region sending
    /** Sends a text, sticker, location or contact (content), or a file (fileUri) of the given type. */
    void send(int type, String content, Uri fileUri) {
        BroadcastMessage message = new BroadcastMessage(this, session, true);
        message.msgText = content;
        // The GMT timestamp serves as both the message id and its displayed time. messageAck later
        // finds the item by this same id.
        String id = Utilities.tsInGmt();
        BroadcastMessage_item target = new BroadcastMessage_item();
        target.ReceiverUid = receiverUid;
        target.DocumentId = documentId;
        JSONObject obj = message.setMessageToSend(type, id, fileUri, target);
        // Only agents add countFlag. It is "0" when the newest message was the peer's and "1" when
        // it was the user's own.
        if (session.getIsAgent()) {
            try {
                obj.put("countFlag", lastmessage ? "0" : "1");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Map<String, Object> shown = new HashMap<>();
        shown.put("id", id);
        shown.put("messageType", String.valueOf(type));
        // A file message is shown by the local path that FileUtils resolves from its Uri. Every
        // other kind is shown by its content string.
        shown.put("message", fileUri == null ? content : FileUtils.getFile(this, fileUri).getPath());
        shown.put("isSelf", true);
        shown.put("timestamp", id);
        shown.put("senderName", "");
        shown.put("receiverUid", receiverUid);
        // The message starts at delivery status "0" until an acknowledgement updates it. Own media
        // counts as downloaded because the file is already local.
        shown.put("deliveryStatus", "0");
        shown.put("downloadStatus", ChatMessageAdapter.DOWNLOAD_DOWNLOADED);
        mChatData.add(item(shown));
        // After this send the newest message is the user's own, so an agent's next send carries
        // countFlag "1".
        lastmessage = false;
        mAdapter.notifyDataSetChanged();
        recyclerView_chat.scrollToPosition(mChatData.size() - 1);
        // The message is already on screen before this hand-off. The trailing 0 and the target are
        // passed through as given.
        message.addMessageToSendInUi(obj, type, fileUri, target, 0);
    }

    private void attach() {
        // Dialog positions map as follows: 0 to 2 open a file picker, 3 opens stickers, 4 sends
        // the location, and 5 falls to the default case and picks a contact.
        final String[] kinds = {"Image", "Video", "Audio", "Sticker", "Location", "Contact"};
        new AlertDialog.Builder(this).setItems(kinds, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pick("image/*", PICK_IMAGE);
                        break;
                    case 1:
                        pick("video/*", PICK_VIDEO);
                        break;
                    case 2:
                        pick("audio/*", PICK_AUDIO);
                        break;
                    case 3:
                        chooseSticker();
                        break;
                    case 4:
                        sendLocation();
                        break;
                    default:
                        // Picks from the phone-number table. The chosen row comes back to
                        // onActivityResult under PICK_CONTACT.
                        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT);
                }
            }
        }).show();
    }

    private void pick(String mime, int type) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(mime), type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a Uri, is ignored.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (requestCode == PICK_CONTACT) {
            Cursor c = getContentResolver().query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (c != null) {
                // Only the first row is used, sent as type 4 in the form NAME@@NUMBER/.
                if (c.moveToFirst()) send(4, c.getString(0) + "@@" + c.getString(1) + "/", null);
                c.close();
            }
        } else {
            // For file picks the request code is the message type: 1 image, 2 video, 5 audio.
            send(requestCode, null, data.getData());
        }
    }

    /** The stickers that the server lists, as types 200 to 299 with their picture's address. */
    private void chooseSticker() {
        // Expects a "data" array of objects with name, id and url. The error listener is null, so
        // a failed request shows nothing.
        AppController.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, Common.GetStickers, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    final JSONArray stickers = new JSONObject(response).getJSONArray("data");
                    String[] names = new String[stickers.length()];
                    for (int i = 0; i < names.length; i++) names[i] = stickers.getJSONObject(i).getString("name");
                    new AlertDialog.Builder(ChatMessagesScreen.this).setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                JSONObject sticker = stickers.getJSONObject(which);
                                // The sticker's id becomes the message type, and its url becomes
                                // the content.
                                send(sticker.getInt("id"), sticker.getString("url"), null);
                            } catch (JSONException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }).show();
                } catch (JSONException e) {
                    // A malformed response shows the network error toast instead of a dialog.
                    Toast.makeText(ChatMessagesScreen.this, R.string.networkerror, Toast.LENGTH_SHORT).show();
                }
            }
        }, null), "getStickers");
    }

    private void sendLocation() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location here = null;
        try {
            // Every enabled provider is asked. The last one in the list that has a known location
            // wins, whatever the age of that location.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null) here = l;
            }
        } catch (SecurityException e) {
            // Missing location permission is treated the same as no known location.
            here = null;
        }
        if (here == null) {
            Toast.makeText(this, "No location known", Toast.LENGTH_SHORT).show();
        } else {
            // The content is "(lat,lng)@@My location", for example "(12.5,77.25)@@My location",
            // sent as type 3.
            send(3, "(" + here.getLatitude() + "," + here.getLongitude() + ")@@My location", null);
        }
    }
    // endregion

    // region credits
    public Chat_Message_item SearchByID(String messageId) {
        // Linear search that returns the first item with this id. It returns null when no item
        // matches, and items without an id never match.
        for (Chat_Message_item m : mChatData) {
            if (m.getMessageId() != null && m.getMessageId().equals(messageId)) return m;
        }
        return null;
    }

    public Chat_Message_item getMessageItem(String messageId) {
        return SearchByID(messageId);
    }

    /** Counts a paid download against the balance until the server's balance is read again. */
    public void PayLocalBalance(Chat_Message_item item) {
        // Prices are keyed by message type. If type "1" costs "5", each paid download adds 5 to
        // spent. Unpriced types cost nothing, agents never accrue, and a non-integer price throws.
        String price = creditsInformation.get(item.getMessageType());
        if (price != null && !session.getIsAgent()) spent += Integer.parseInt(price);
    }

    /** Reads the agent's prices and the user's balance. */
    public void requestCredits() {
        // The prices are always the agent's: an agent asks for its own number, and a user asks for
        // the peer's.
        final String agent = session.getIsAgent() ? session.getPhoneNumberOfCurrentUser() : receiverUid;
        AppController.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET,
                Uri.parse(Common.AgentTOUSERMAP).buildUpon().appendQueryParameter("msisdn", agent).build().toString(),
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            JSONArray data = new JSONObject(response).getJSONArray("data");
                            Map<String, String> prices = new HashMap<>();
                            for (int i = 0; i < data.length(); i++) {
                                prices.put(data.getJSONObject(i).getString("id"), data.getJSONObject(i).getString("Cost"));
                            }
                            // The whole map is replaced. A malformed reply leaves it empty, so
                            // every type becomes unpriced.
                            creditsInformation = prices;
                        } catch (JSONException e) {
                            creditsInformation = new HashMap<>();
                        }
                    }
                }, null), "getAgentToUserCreditMap");
        // The two requests are independent, and their replies may arrive in either order.
        AppController.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET,
                Uri.parse(Common.getCreditPlans).buildUpon().appendQueryParameter("msisdn", session.getPhoneNumberOfCurrentUser()).build().toString(),
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            // A fresh balance zeroes spent at the same moment, so spent again
                            // counts only the downloads since this read. A failed parse sets the
                            // balance to 0 and leaves spent unchanged.
                            balance = Integer.parseInt(new JSONObject(response).getString("mainBal"));
                            spent = 0;
                        } catch (JSONException | NumberFormatException e) {
                            balance = 0;
                        }
                    }
                }, null), "getCreditPlans");
    }

    /** The credit-checked audio call to the peer, logged as the agent profile logs it. */
    public void StartAudioCall() {
        final String peer = receiverUid;
        AppController.getInstance().addToRequestQueue(new StringRequest(Request.Method.POST, Common.getMyCallDuration, new Response.Listener<String>() {
            public void onResponse(String result) {
                try {
                    JSONObject answer = new JSONObject(result);
                    if (answer.getString("errNum").equals("0")) {
                        // The allowance is stored in seconds. "no limit" becomes 1500.0, and 2.5
                        // minutes becomes 150.0.
                        session.setCallTime(answer.getString("totalMinutes").equals("no limit") ? 1500.0 : answer.getDouble("totalMinutes") * 60);
                        // The call is logged in the call-log document before it is started, with
                        // the current millisecond time as its id.
                        Map<String, String> call = new HashMap<>();
                        call.put("to_from", receiverName);
                        call.put("pictureUrl", image);
                        call.put("Phonenumber", peer);
                        // Formatted as day-month-year with a 24-hour hour followed by an AM/PM
                        // marker, e.g. "05-03-2024 14:30 PM".
                        call.put("time", new SimpleDateFormat("dd-MM-yyyy HH:mm a").format(Calendar.getInstance().getTime()));
                        call.put("receive_called", "true");
                        call.put("id", String.valueOf(System.currentTimeMillis()));
                        call.put("call_type", "AUDIO CALL");
                        AppController.getInstance().getDbController().addnewmiscall(AppController.getInstance().getMiscallDocId(), call);
                        Common.callername = receiverName;
                        CallingApis.initiateCall(ChatMessagesScreen.this, peer, "0", receiverName, image);
                    } else if (!session.getIsAgent()) {
                        new AlertDialog.Builder(ChatMessagesScreen.this).setMessage(R.string.Your_balance_is_too_low_calls)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Common.MainScreenCalled = false;
                                        startActivity(new Intent(ChatMessagesScreen.this, MainActivity.class));
                                    }
                                }).setNegativeButton(R.string.cancle, null).show();
                    } else {
                        Toast.makeText(ChatMessagesScreen.this, R.string.This_user_does_not, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(ChatMessagesScreen.this, R.string.networkerror, Toast.LENGTH_LONG).show();
                }
            }
        }, null) {
            @Override
            protected Map<String, String> getParams() {
                // The party whose minutes are checked is the peer when the caller is an agent, and
                // the user otherwise. Volley calls getParams when it builds the request body, and
                // that is when the session's msisdn is overwritten. isAgent is sent as "0" in both
                // cases.
                String payer = session.getIsAgent() ? peer : session.getPhoneNumberOfCurrentUser();
                session.setUserMsisdn(payer);
                Map<String, String> params = new HashMap<>();
                params.put("callType", "1");
                params.put("msisdn", payer);
                params.put("isAgent", "0");
                return params;
            }
        }, "getMyCallDuration");
    }
    // endregion
}
