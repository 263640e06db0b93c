/*
 * Robolectric tests for AppController and CouchDbController on chat storage: how a received
 * message is filed under the sender's chat document, counted as unread and reset on viewing, how
 * an acknowledgement updates a sent message, and how receivers are looked up and named from stored
 * contacts. Each test gets a fresh backend with Ann signed in; the first also plays Bob through a
 * Peer over the socket.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import com.zalvavik.fudtime.utils.SessionMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.Host;
import app.Peer;
import backend.Backend;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {
    private Backend backend;
    private AppController app;
    private CouchDbController db;

    @Before
    public void signIn() throws Exception {
        backend = Host.start();
        app = (AppController) RuntimeEnvironment.getApplication();
        db = app.getDbController();
        // Every test runs as Ann, the receiver of Bob's messages.
        Host.signIn(backend, "+31600000001", "Ann", false);
    }

    @Test
    public void aMessageFromAPeerIsStoredUnreadAndItsAcknowledgementMarksTheSentOne() throws Exception {
        Backend.User bob = Host.register(backend, "+31600000002", "Bob", false);
        app.getConnection();
        Host.waitFor("connected", () -> backend.chat.connected.containsKey("+31600000001"));
        Peer peer = new Peer(bob.msisdn, "Bob");
        peer.send("+31600000001", "m1", "hello Ann");
        // The chat document exists only once the message arrives, so the wait checks for a
        // non-empty id before reading its unread count.
        Host.waitFor("stored", () -> !app.findDocumentIdOfReceiver(bob.msisdn).isEmpty()
                && app.getDbController().getNewMessageCount(app.findDocumentIdOfReceiver(bob.msisdn)).equals("1"));
        String doc = app.findDocumentIdOfReceiver(bob.msisdn);
        Map<String, Object> chat = db.getParticularChatInfo(doc);
        assertEquals(Boolean.TRUE, chat.get("hasNewMessage"));
        assertEquals("hello Ann", chat.get("newMessage"));
        assertEquals("Bob", chat.get("receiverName"));
        assertEquals("hello Ann", db.getLastMessageDetails(doc).get("lastMessage"));
        // Bob's uid must be the only entry in the receiver list of the chat index document.
        assertEquals(Arrays.asList(bob.msisdn), db.getAllChatDetails(app.getChatDocId()).get("receiverUidArray"));

        peer.send("+31600000001", "m2", "again");
        Host.waitFor("second", () -> db.getNewMessageCount(doc).equals("2"));
        // Viewing the chat resets the unread count from "2" to "0" and clears hasNewMessage.
        db.updateChatListOnViewingMessage(doc);
        assertEquals("0", db.getNewMessageCount(doc));
        assertEquals(Boolean.FALSE, db.getParticularChatInfo(doc).get("hasNewMessage"));

        // Ann's own message s1 is stored with deliveryStatus "1" and Bob's acknowledgement with
        // "2" must update it; it is the third message after m1 and m2, hence index 2, and being
        // Ann's own it leaves the unread count at "0".
        Map<String, Object> mine = new HashMap<>();
        mine.put("id", "s1");
        mine.put("messageType", "0");
        mine.put("message", "hi Bob");
        mine.put("isSelf", true);
        mine.put("deliveryStatus", "1");
        db.addMessage(doc, mine, false);
        peer.ack("+31600000001", "s1", "2");
        Host.waitFor("ticked", () -> "2".equals(db.retrieveAllMessages(doc).get(2).get("deliveryStatus")));
        assertEquals("0", db.getNewMessageCount(doc));
        peer.close();
    }

    @Test
    public void receiversAreFoundByUidAndNamedAsTheContactsKnowThem() {
        // An unknown uid has no chat document and yields an empty id.
        assertEquals("", app.findDocumentIdOfReceiver("+31699999999"));
        List<Map<String, String>> contacts = new ArrayList<>();
        Map<String, String> c = new HashMap<>();
        c.put("contactUid", "+31699999999");
        c.put("contactName", "Cat from the phone");
        c.put("contactPicUrl", "http://pic");
        contacts.add(c);
        db.insertContactsInfo(contacts, app.getContactsDocId());
        // Searching the stored contacts creates the chat document; both forms of
        // findDocumentIdOfReceiver then return it, and the stored receiver name is the contact's,
        // not the "Cat" passed in.
        String doc = app.searchReceiverUidInContacts("+31699999999", "Cat", "");
        assertEquals(doc, app.findDocumentIdOfReceiver("+31699999999"));
        assertEquals(doc, app.findDocumentIdOfReceiver("+31699999999", "1", "other", "x"));
        assertEquals("Cat from the phone", db.getParticularChatInfo(doc).get("receiverName"));
        assertEquals("Cat from the phone", db.userNameWithNumber(app.getContactsDocId(), "+31699999999").get("contactName"));
        assertEquals("", db.getContactName(app.getContactsDocId(), "+31600000404"));
        // A chat with no messages reports the NO_MESSAGES marker as its last message.
        assertEquals(CouchDbController.NO_MESSAGES, db.getLastMessageDetails(doc).get("lastMessage"));
        assertNotEquals(app.getChatDocId(), app.getContactsDocId());
        assertEquals(app.getChatDocId(), SessionMgr.getInstance(app).getChatdoc());
    }
}
