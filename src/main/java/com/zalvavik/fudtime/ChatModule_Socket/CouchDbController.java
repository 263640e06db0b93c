/*
 * Keeps JSON documents in a single SQLite table of id and body, and layers the chat data on top of
 * it. Every change reads a whole document, edits it in memory and writes it back by replacing the
 * row. read, write and the methods that edit a stored document are synchronized on this helper, so
 * each of those steps completes before another begins. A missing document yields null or an empty
 * result. A body that cannot be parsed reads as missing, and a JSONException while editing becomes
 * an IllegalStateException.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The local document store: each document is a JSON object kept under its id in SQLite. The chat
 * list document holds the parallel arrays receiverUidArray and receiverDocIdArray; each chat
 * document holds its peer, its unread state and its messages; the contacts, paid-message and
 * call-log documents hold lists.
 */
public class CouchDbController extends SQLiteOpenHelper {

    public static final String NO_MESSAGES = "No Messages To Show!!";

    public CouchDbController(Context context) {
        super(context, "documents.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key on id is what lets write replace a document by inserting it again.
        db.execSQL("CREATE TABLE documents (id TEXT PRIMARY KEY, body TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // region documents
    synchronized JSONObject read(String docId) {
        // A null id returns null without querying the database.
        if (docId == null) return null;
        Cursor c = getReadableDatabase().rawQuery("SELECT body FROM documents WHERE id = ?", new String[]{docId});
        try {
            // At most one row can match because id is the primary key.
            return c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
        } catch (JSONException e) {
            return null;
        } finally {
            c.close();
        }
    }

    synchronized void write(String docId, JSONObject doc) {
        ContentValues values = new ContentValues();
        values.put("id", docId);
        values.put("body", doc.toString());
        // CONFLICT_REPLACE overwrites the whole body, so the last writer of a document wins.
        getWritableDatabase().insertWithOnConflict("documents", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Used where a missing document should simply start out empty.
     */
    private JSONObject readOrNew(String docId) {
        JSONObject doc = read(docId);
        return doc == null ? new JSONObject() : doc;
    }

    /**
     * A missing array is added to the in-memory document so that later puts land in it. It reaches
     * the database only if the document is written.
     */
    private static JSONArray array(JSONObject doc, String key) throws JSONException {
        if (!doc.has(key)) doc.put(key, new JSONArray());
        return doc.getJSONArray(key);
    }

    private static Map<String, Object> toMap(JSONObject o) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // JSON null becomes Java null. Other values keep their org.json types, so a stored
            // boolean returns as Boolean and a stored int as Integer.
            map.put(k, o.isNull(k) ? null : o.get(k));
        }
        return map;
    }

    private static Map<String, String> toStringMap(JSONObject o) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // getString turns numbers and booleans into their text, so every value comes back as a
            // String.
            map.put(k, o.getString(k));
        }
        return map;
    }
    // endregion

    /** The chat list's line for a message that is not text, as ChatList words it. */
    static String preview(String type) {
        // parseInt throws on a non-integer type. 150 gives "New Extra bonus", 250 gives "New
        // Sticker", and 7 gives "Unknown". Callers handle type 0 themselves.
        int t = Integer.parseInt(type);
        if (t == 1) return "New Image";
        if (t == 2) return "New Video";
        if (t == 3) return "New Location";
        if (t == 4) return "New Contact";
        if (t == 5) return "New Audio";
        if (100 <= t && t < 200) return "New Extra bonus";
        if (200 <= t && t < 300) return "New Sticker";
        return "Unknown";
    }

    // region chat list and chats
    public Map<String, Object> getAllChatDetails(String chatListDocId) {
        // Copies the two parallel arrays, whose entries match by index. If the doc-id array is
        // shorter, getString throws and the method returns null.
        JSONObject doc = read(chatListDocId);
        if (doc == null) return null;
        try {
            ArrayList<String> uids = new ArrayList<>(), docIds = new ArrayList<>();
            JSONArray u = array(doc, "receiverUidArray"), d = array(doc, "receiverDocIdArray");
            for (int i = 0; i < u.length(); i++) {
                uids.add(u.getString(i));
                docIds.add(d.getString(i));
            }
            Map<String, Object> map = new HashMap<>();
            map.put("receiverUidArray", uids);
            map.put("receiverDocIdArray", docIds);
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The chat document of a peer in the chat list, or "" when there is none. */
    public synchronized String findChat(String chatListDocId, String receiverUid) {
        // indexOf finds the first match. With uids [u1, u2] and doc ids [chat_u1, chat_u2],
        // looking up u2 gives "chat_u2". A missing list returns "" as well.
        Map<String, Object> all = getAllChatDetails(chatListDocId);
        if (all == null) return "";
        ArrayList<String> uids = (ArrayList<String>) all.get("receiverUidArray");
        int i = uids.indexOf(receiverUid);
        return i < 0 ? "" : ((ArrayList<String>) all.get("receiverDocIdArray")).get(i);
    }

    /** Finds the peer's chat document, or makes one with this name and picture and lists it. */
    public synchronized String createChat(String chatListDocId, String receiverUid, String name, String imageUrl) {
        // Returning an existing chat keeps repeated calls from listing the same peer twice.
        String docId = findChat(chatListDocId, receiverUid);
        if (!docId.isEmpty()) return docId;
        // The new chat's id is "chat_" plus the peer's uid. The peer's uid is stored as selfUid,
        // and a null name or picture is stored as "".
        docId = "chat_" + receiverUid;
        try {
            JSONObject chat = new JSONObject();
            chat.put("selfDocId", docId);
            chat.put("selfUid", receiverUid);
            chat.put("receiverName", name == null ? "" : name);
            chat.put("receiverImageUrl", imageUrl == null ? "" : imageUrl);
            chat.put("hasNewMessage", false);
            chat.put("newMessageCount", "0");
            chat.put("messages", new JSONArray());
            // The chat document is written before it is listed. Appending to both arrays together
            // keeps them parallel, and the list document is created if it is missing.
            write(docId, chat);
            JSONObject list = readOrNew(chatListDocId);
            array(list, "receiverUidArray").put(receiverUid);
            array(list, "receiverDocIdArray").put(docId);
            write(chatListDocId, list);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return docId;
    }

    public Map<String, Object> getParticularChatInfo(String receiverDocId) {
        JSONObject chat = read(receiverDocId);
        if (chat == null) return null;
        try {
            // The messages are dropped so that only metadata remains. lastMessageDate is the
            // newest message's timestamp, or null when there are no messages.
            Map<String, Object> map = toMap(chat);
            map.remove("messages");
            map.put("lastMessageDate", getLastMessageDetails(receiverDocId).get("lastMessageDate"));
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    public Map<String, Object> getLastMessageDetails(String docId) {
        Map<String, Object> map = new HashMap<>();
        // A missing or empty chat gives NO_MESSAGES and leaves out the time and date keys.
        map.put("lastMessage", NO_MESSAGES);
        JSONObject chat = read(docId);
        try {
            JSONArray messages = chat == null ? new JSONArray() : array(chat, "messages");
            if (messages.length() > 0) {
                JSONObject last = messages.getJSONObject(messages.length() - 1);
                // A text message shows its own words, and other types show their preview line.
                // Time and date are both the raw timestamp.
                map.put("lastMessage", "0".equals(last.optString("messageType")) ? last.optString("message") : preview(last.optString("messageType")));
                map.put("lastMessageTime", last.optString("timestamp"));
                map.put("lastMessageDate", last.optString("timestamp"));
            }
        } catch (JSONException e) {
            // an unreadable chat shows no last message
        }
        return map;
    }

    public String getNewMessageCount(String docId) {
        JSONObject chat = read(docId);
        // Reports "0" for a missing chat or a missing count.
        return chat == null ? "0" : chat.optString("newMessageCount", "0");
    }

    /**
     * Clears the unread flag and count but keeps the newMessage preview and time.
     */
    public synchronized void updateChatListOnViewingMessage(String docId) {
        JSONObject chat = read(docId);
        if (chat == null) return;
        try {
            chat.put("hasNewMessage", false);
            chat.put("newMessageCount", "0");
            write(docId, chat);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A synced contact who already has a chat gets its local name and picture there. */
    public synchronized void updateChatListOnAddingNewContact(String msisdn, String picUrl, String localName, String chatDocId) {
        String docId = findChat(chatDocId, msisdn);
        // Chats that do not exist, and empty or null names, are left unchanged.
        if (docId.isEmpty() || localName == null || localName.isEmpty()) return;
        JSONObject chat = read(docId);
        try {
            chat.put("receiverName", localName);
            chat.put("receiverImageUrl", picUrl);
            write(docId, chat);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores a message in its chat. A message from the peer that the chat is not showing counts as
     * new: it sets the unread state, count and preview that the chat list reads.
     */
    public synchronized void addMessage(String docId, Map<String, Object> message, boolean unread) {
        JSONObject chat = read(docId);
        if (chat == null) return;
        try {
            // The message is appended at the end, so stored order is arrival order. The map's
            // values must be valid for JSON.
            array(chat, "messages").put(new JSONObject(message));
            if (unread) {
                String type = String.valueOf(message.get("messageType"));
                chat.put("hasNewMessage", true);
                chat.put("newMessage", "0".equals(type) ? message.get("message") : preview(type));
                chat.put("newMessageTime", message.get("timestamp"));
                // The count is kept as a string and incremented: "4" becomes "5". An unread
                // message also replaces the preview and time.
                chat.put("newMessageCount", String.valueOf(Integer.parseInt(chat.optString("newMessageCount", "0")) + 1));
            }
            write(docId, chat);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public ArrayList<Map<String, Object>> retrieveAllMessages(String docId) {
        // Returns messages oldest first, in appended order, or an empty list when the chat is
        // missing.
        ArrayList<Map<String, Object>> out = new ArrayList<>();
        JSONObject chat = read(docId);
        if (chat == null) return out;
        try {
            JSONArray messages = array(chat, "messages");
            for (int i = 0; i < messages.length(); i++) out.add(toMap(messages.getJSONObject(i)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Sets one field of one stored message; false when the message is not in that chat. */
    public synchronized boolean updateMessage(String docId, String messageId, String key, Object value) {
        JSONObject chat = read(docId);
        if (chat == null) return false;
        try {
            JSONArray messages = array(chat, "messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                // Only the first message with a matching id is changed, and the chat is written
                // only when one is found.
                if (messageId.equals(m.optString("id"))) {
                    m.put(key, value);
                    write(docId, chat);
                    return true;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    public void updateDownloadStatusAndPath(String receiverDocId, String path, String messageId, int status) {
        // A null path keeps the stored content. The path and the status are two separate writes.
        if (path != null) updateMessage(receiverDocId, messageId, "message", path);
        updateMessage(receiverDocId, messageId, "downloadStatus", status);
    }
    // endregion

    // region contacts
    public List<Map<String, String>> getContactsInfo(String contactsDocId) {
        List<Map<String, String>> out = new ArrayList<>();
        JSONObject doc = read(contactsDocId);
        if (doc == null) return out;
        try {
            JSONArray contacts = array(doc, "contacts");
            for (int i = 0; i < contacts.length(); i++) out.add(toStringMap(contacts.getJSONObject(i)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Adds the contacts, replacing a stored one with the same contactUid. */
    public synchronized void insertContactsInfo(List<Map<String, String>> contactsList, String contactsDocId) {
        // A LinkedHashMap keeps stored contacts first and in order. A new contact with the same
        // contactUid replaces the stored one in its original position, and contacts with a null
        // uid collapse into a single entry.
        Map<String, Map<String, String>> byUid = new java.util.LinkedHashMap<>();
        for (Map<String, String> c : getContactsInfo(contactsDocId)) byUid.put(c.get("contactUid"), c);
        for (Map<String, String> c : contactsList) byUid.put(c.get("contactUid"), c);
        try {
            JSONArray contacts = new JSONArray();
            for (Map<String, String> c : byUid.values()) contacts.put(new JSONObject(c));
            // The whole contacts document is rewritten with only its "contacts" array.
            write(contactsDocId, new JSONObject().put("contacts", contacts));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the list of the phone's contacts that was last sent to the server. */
    public void contactSendToServer(List<Map<String, String>> contacts, String updateId) {
        try {
            JSONArray sent = new JSONArray();
            for (Map<String, String> c : contacts) sent.put(new JSONObject(c));
            // Kept under "sent_" plus updateId, and each call replaces the earlier list instead of
            // merging with it.
            write("sent_" + updateId, new JSONObject().put("contacts", sent));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Map<String, String> userNameWithNumber(String docId, String number) {
        // Returns the first contact whose contactUid equals the number, or null when none does.
        for (Map<String, String> c : getContactsInfo(docId)) {
            if (c.get("contactUid") != null && c.get("contactUid").equals(number)) return c;
        }
        return null;
    }

    public String getContactName(String contactsDocId, String uid) {
        Map<String, String> c = userNameWithNumber(contactsDocId, uid);
        // An unknown contact, or one without a name, gives "". getContactImageUrl does the same
        // for the picture.
        return c == null || c.get("contactName") == null ? "" : c.get("contactName");
    }

    public String getContactImageUrl(String contactsDocId, String uid) {
        Map<String, String> c = userNameWithNumber(contactsDocId, uid);
        return c == null || c.get("contactPicUrl") == null ? "" : c.get("contactPicUrl");
    }
    // endregion

    // region lists: paid messages, call log
    private ArrayList<Map<String, Object>> list(String docId) {
        // Reads the generic "items" array that the paid-message and call-log documents share.
        ArrayList<Map<String, Object>> out = new ArrayList<>();
        JSONObject doc = read(docId);
        if (doc == null) return out;
        try {
            JSONArray items = array(doc, "items");
            for (int i = 0; i < items.length(); i++) out.add(toMap(items.getJSONObject(i)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private synchronized void append(String docId, Map<String, String> item) {
        // Appending creates the document if it is missing, so the first item also starts the list.
        JSONObject doc = readOrNew(docId);
        try {
            array(doc, "items").put(new JSONObject(item));
            write(docId, doc);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public ArrayList<Map<String, Object>> ifPaid(String isPaidDocId) {
        return list(isPaidDocId);
    }

    public void addIspaid(String isPaidDocId, Map<String, String> paid) {
        append(isPaidDocId, paid);
    }

    public void addnewmiscall(String micallid, Map<String, String> call) {
        append(micallid, call);
    }

    public ArrayList<Map<String, Object>> getAllMiscalls(String micallid) {
        return list(micallid);
    }
    // endregion
}
