package com.zalvavik.fudtime.supnew;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.ServerEvents;
import com.zalvavik.fudtime.ChatModule_Socket.Utilities;
import com.zalvavik.fudtime.UploadToServer.FileUtils;
import com.zalvavik.fudtime.UploadToServer.Uploading;
import com.zalvavik.fudtime.utils.SessionMgr;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One message sent to one or many chats: msgText for a text, or a file that Uploading sends once
 * it is uploaded. Each sent message is kept in its chat's document when storeInChats is set.
 */
public class BroadcastMessage {
    public String msgText;

    private final SessionMgr session;
    private final boolean storeInChats;
    private final ArrayList<BroadcastMessage_item> items = new ArrayList<>();

    public BroadcastMessage(Context context, SessionMgr session, boolean storeInChats) {
        this.session = session;
        this.storeInChats = storeInChats;
    }

    public void AddItem(String receiverUid, String documentId) {
        BroadcastMessage_item item = new BroadcastMessage_item();
        item.ReceiverUid = receiverUid;
        item.DocumentId = documentId;
        items.add(item);
    }

    /** Sends msgText as a text to every chat added. */
    public void send() {
        String id = Utilities.tsInGmt();
        for (BroadcastMessage_item item : items) {
            addMessageToSendInUi(setMessageToSend(0, id, null, item), 0, null, item, 0);
        }
    }

    /** The message as the chat server takes it; a file's payload is set once it is uploaded. */
    public JSONObject setMessageToSend(int messageType, String id, Uri fileUri, BroadcastMessage_item item) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("to", item.ReceiverUid);
            obj.put("from", session.getPhoneNumberOfCurrentUser());
            obj.put("type", String.valueOf(messageType));
            obj.put("timestamp", id);
            obj.put("Name", session.getnameOfCurrentUser());
            obj.put("fromImage", session.getUserProfilePic());
            obj.put("isAgent", session.getIsAgent() ? "1" : "0");
            if (fileUri == null) {
                obj.put("payload", Base64.encodeToString(msgText.getBytes("UTF-8"), Base64.NO_WRAP));
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return obj;
    }

    /**
     * Keeps the message in its chat (with the clock until the server answers) and sends it: at
     * once for a text, through Uploading for a file.
     */
    public void addMessageToSendInUi(JSONObject obj, int messageType, Uri fileUri, BroadcastMessage_item item, int fileSize) {
        try {
            if (storeInChats && item.DocumentId != null) {
                Map<String, Object> message = new HashMap<>();
                message.put("id", obj.getString("id"));
                message.put("messageType", String.valueOf(messageType));
                message.put("message", fileUri == null ? msgText : FileUtils.getFile(AppController.getInstance(), fileUri).getPath());
                message.put("isSelf", true);
                message.put("timestamp", obj.getString("timestamp"));
                message.put("senderName", "");
                message.put("receiverUid", item.ReceiverUid);
                message.put("deliveryStatus", "0");
                message.put("downloadStatus", 2);
                message.put("size", String.valueOf(fileSize));
                AppController.getInstance().getDbController().addMessage(item.DocumentId, message, false);
            }
            if (fileUri == null) {
                AppController.getInstance().emit(ServerEvents.sendMessageToServer.value, obj);
            } else {
                item.uploader = new Uploading(fileUri, obj.getString("id"), messageType, obj, null);
                item.uploader.execute();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
