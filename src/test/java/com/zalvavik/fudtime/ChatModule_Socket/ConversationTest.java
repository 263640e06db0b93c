/*
 * Robolectric tests of the one-to-one chat screen, run against the Backend that Host.start
 * returns. Each test registers one side and signs in the other through Host, creates a Peer for
 * the far end of the chat, and opens the screen with open. It then checks the screen's mChatData
 * and row views against what the Peer or the backend received. start fills backend and app before
 * each test, and chat keeps the controller of the last screen opened so its lifecycle can be
 * driven again. open must follow a signIn, because it waits for the signed-in uid to show up among
 * the backend's connected users.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tellazo.onetomanyapp.ViewerActivity;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.supnew.profileScreen;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.Host;
import app.Peer;
import app.PhoneContacts;
import backend.Backend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    /**
     * Replaced before each test by start, so no backend state carries over through this field.
     */
    private Backend backend;
    private AppController app;

    /**
     * Runs before each test; the cast assumes the Robolectric application is an AppController and
     * throws ClassCastException otherwise.
     */
    @Before
    public void start() throws Exception {
        backend = Host.start();
        app = (AppController) RuntimeEnvironment.getApplication();
    }

    /**
     * Controller of the screen built by open, overwritten on every call, kept so a test can pause,
     * stop and resume that same activity instance.
     */
    private org.robolectric.android.controller.ActivityController<ChatMessagesScreen> chat;

    /** The customer's chat with an agent, open, as the agents list opens it. */
    private ChatMessagesScreen open(String me, String agent, String agentName) throws Exception {
        // getConnection comes first, and the wait on backend.chat.connected keeps the screen from
        // being built before the backend sees the user, so the delivery and ack checks that follow
        // start from a connected socket.
        app.getConnection();
        Host.waitFor("connected", () -> backend.chat.connected.containsKey(me));
        // documentId comes from the app for this agent with the current GMT timestamp and an empty
        // image; ratings goes in as a Float extra, not as a string.
        Intent chat = new Intent(app, ChatMessagesScreen.class).putExtra("receiverUid", agent).putExtra("receiverName", agentName)
                .putExtra("documentId", app.findDocumentIdOfReceiver(agent, Utilities.tsInGmt(), agentName, ""))
                .putExtra("Username", agentName).putExtra("Image", "").putExtra("ratings", 3f);
        // setup() runs the Robolectric create, start, postCreate, resume and visible steps, so the
        // views and mChatData are ready when it returns.
        this.chat = Robolectric.buildActivity(ChatMessagesScreen.class, chat).setup();
        return this.chat.get();
    }

    /**
     * Returns the newest item of mChatData; on an empty list size() - 1 is -1 and get throws
     * IndexOutOfBoundsException, so call it only once a message is shown.
     */
    private static Chat_Message_item last(ChatMessagesScreen screen) {
        return screen.mChatData.get(screen.mChatData.size() - 1);
    }

    /**
     * Taps the attach button and picks list item kind from the dialog it opens; the tests use 0
     * image, 1 video, 2 audio, 3 stickers, 4 location and 5 contact.
     */
    private static void attach(ChatMessagesScreen screen, int kind) {
        screen.findViewById(R.id.attachButton).performClick();
        android.widget.ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(kind);
    }

    @Test
    public void textsGoOutWithTheirTicksAndArriveWithTheirLinks() throws Exception {
        // The first flag is true for the agent and false for the customer; the customer is the one
        // signed in and sees the chat.
        Host.register(backend, "+31650000001", "Di", true);
        Host.signIn(backend, "+31650000002", "Cy", false);
        // Seeds a stored message from the agent before the screen opens, so it must load into
        // mChatData at index 0.
        Host.stored("+31650000001", "Di", "e1", "0", "earlier words");
        Peer di = new Peer("+31650000001", "Di");
        ChatMessagesScreen screen = open("+31650000002", "+31650000001", "Di");
        assertEquals("Di", ((TextView) screen.findViewById(R.id.chatName)).getText().toString());
        assertEquals("earlier words", screen.mChatData.get(0).getTextMessage());

        // With the socket down the send cannot go out, which keeps the new item at delivery status
        // "0" with the clock icon showing.
        app.getConnection().disconnect();
        ((EditText) screen.findViewById(R.id.messageText)).setText("hello Di");
        screen.findViewById(R.id.sendButton).performClick();
        Chat_Message_item sent = last(screen);
        assertTrue(sent.isSelf());
        // The pause gives any background send a chance to run, so the "0" check proves the message
        // really stayed unsent.
        Thread.sleep(300);
        assertEquals("0", sent.getDeliveryStatus());
        assertEquals(View.VISIBLE, Host.row(screen.recyclerView_chat, screen.mChatData.size() - 1).findViewById(R.id.clock).getVisibility());
        // After reconnecting, the queued text must reach the peer by itself; the sender's status
        // moves to "1" on delivery and to "3" after the peer acks with "3".
        app.connectSocket();
        Host.waitFor("peer got it", () -> di.last("GetMessages") != null && "hello Di".equals(Peer.payload(di.last("GetMessages"))));
        Host.waitFor("one tick", () -> "1".equals(sent.getDeliveryStatus()));
        di.ack("+31650000002", sent.getMessageId(), "3");
        Host.waitFor("blue ticks", () -> "3".equals(sent.getDeliveryStatus()));
        // The row is looked up again after the status change instead of reusing the earlier view,
        // and it must now show the blue double tick and hide the clock.
        View bubble = Host.row(screen.recyclerView_chat, screen.mChatData.size() - 1);
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.double_tick_blue).getVisibility());
        assertEquals(View.GONE, bubble.findViewById(R.id.clock).getVisibility());

        di.send("+31650000002", "d1", "see http://example.com/page");
        Host.waitFor("arrived", () -> "see http://example.com/page".equals(last(screen).getTextMessage()));
        TextView text = (TextView) Host.row(screen.recyclerView_chat, screen.mChatData.size() - 1).findViewById(R.id.txtMsg);
        Spannable spans = (Spannable) text.getText();
        // The tap lands two characters into the first URLSpan. x is that offset's horizontal
        // position plus the left padding, and y is the top of its line plus the top padding plus 1
        // pixel, so the point falls inside the line.
        URLSpan link = spans.getSpans(0, spans.length(), URLSpan.class)[0];
        int at = spans.getSpanStart(link) + 2;
        float x = text.getLayout().getPrimaryHorizontal(at) + text.getTotalPaddingLeft();
        float y = text.getLayout().getLineTop(text.getLayout().getLineForOffset(at)) + text.getTotalPaddingTop() + 1;
        // LinkMovementMethod clicks the span under the point on ACTION_UP, and that click starts
        // an ACTION_VIEW intent for the link.
        text.getMovementMethod().onTouchEvent(text, spans, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(opened.getAction())) opened = shadowOf(screen).getNextStartedActivity();
        assertEquals("http://example.com/page", opened.getDataString());
        // Showing an incoming message must send the peer a MessageAck naming its id.
        Host.waitFor("seen acknowledged", () -> di.last("MessageAck") != null && di.last("MessageAck").toString().contains("d1"));

        // a message of this day on the phone's own calendar, though of another day in UTC, shows only its time
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            // utcMidnight is the start of the current UTC day, because epoch millis count whole
            // 86400000 ms days; morning is true in the first 12 UTC hours.
            long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L, utcMidnight = now - now % day;
            boolean morning = now - utcMidnight < day / 2;
            // The zone is chosen so that the local date equals the UTC date. At 09:00 UTC the zone
            // is GMT+12 (local 21:00), and a message at 23:59 UTC the day before is 11:59 local
            // today. At 15:00 UTC the zone is GMT-12, and 00:01 UTC tomorrow is 12:01 local today.
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(morning ? "GMT+12" : "GMT-12"));
            long when = morning ? utcMidnight - 60000 : utcMidnight + day + 60000;
            // A raw Message event with a base64 payload and a millisecond timestamp string stands
            // in for the peer's normal send, so the timestamp can be set.
            di.emit("Message", new JSONObject().put("id", "d2").put("to", "+31650000002").put("from", "+31650000001").put("type", "0")
                    .put("payload", android.util.Base64.encodeToString("late".getBytes(), android.util.Base64.NO_WRAP))
                    .put("timestamp", String.valueOf(when)).put("Name", "Di").put("fromImage", ""));
            Host.waitFor("arrived", () -> screen.mChatData.stream().anyMatch(m -> "d2".equals(m.getMessageId())));
            int row = 0;
            while (!"d2".equals(screen.mChatData.get(row).getMessageId())) row++;
            // The SimpleDateFormat is built after setDefault, so it formats in the shifted zone,
            // and a same-day message must show just HH:mm.
            assertEquals(new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(when)),
                    ((TextView) Host.row(screen.recyclerView_chat, row).findViewById(R.id.ts)).getText().toString());
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            java.util.TimeZone.setDefault(zone);
        }
        di.close();
    }

    @Test
    public void filesStickersPlacesAndContactsGoOut() throws Exception {
        Host.register(backend, "+31650000011", "Eli", true);
        Host.signIn(backend, "+31650000012", "Fay", false);
        Peer eli = new Peer("+31650000011", "Eli");
        ChatMessagesScreen screen = open("+31650000012", "+31650000011", "Eli");
        // These three arrays run in parallel by index k: file extension, attach item and the
        // message type the sender must create ("1" image, "2" video, "5" audio).
        String[] ext = {"jpg", "mp4", "mp3"};
        int[] kinds = {0, 1, 2};
        String[] types = {"1", "2", "5"};
        for (int k = 0; k < 3; k++) {
            // Each file holds different bytes and lives in the app cache dir, which the screen can
            // read through a file uri.
            File file = new File(screen.getCacheDir(), "pick" + k + "." + ext[k]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("media " + k).getBytes());
            }
            attach(screen, kinds[k]);
            // The attach item starts an activity for a result; answering with RESULT_OK and the
            // file's uri plays the part of the system picker.
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            Chat_Message_item sent = last(screen);
            assertEquals(types[k], sent.getMessageType());
            // Uploads are named message id plus extension, which gives the backend key to wait on
            // and the URL the peer must get as payload.
            String name = sent.getMessageId() + "." + ext[k];
            Host.waitFor("uploaded " + name, () -> backend.uploads.containsKey(name));
            // kk is an effectively final copy of k for the lambda.
            final int kk = k;
            Host.waitFor("peer got " + name, () -> eli.last("GetMessages") != null && types[kk].equals(eli.last("GetMessages").optString("type")));
            assertEquals("http://127.0.0.1/imageUpload/uploads/" + name, Peer.payload(eli.last("GetMessages")));
            // The sender's own item counts as fully downloaded (100) once it is sent.
            assertEquals(100, sent.getDownloadedSize());
            View bubble = Host.row(screen.recyclerView_chat, screen.mChatData.size() - 1);
            if (k == 1) {
                bubble.findViewById(R.id.vidshow).performClick();
                Intent play = Host.started(Intent.class);
                assertEquals("video/*", play.getType());
                assertEquals(file.getPath(), play.getData().getPath());
            } else if (k == 2) {
                bubble.findViewById(R.id.playButton).performClick();
                assertEquals(screen.getString(R.string.Play_Confirmation), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
            }
        }

        attach(screen, 3);
        // The test waits until the latest dialog is an AlertDialog with 14 list entries before
        // clicking the first one.
        Host.waitFor("stickers", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 14);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Host.waitFor("sticker sent", () -> "201".equals(eli.last("GetMessages").optString("type")));
        assertTrue(Peer.payload(eli.last("GetMessages")).endsWith("/stickers/201.png"));

        // The permission, an enabled GPS provider and a last known fix are all set through
        // shadows, so the location item can read the fix without a real provider.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.1);
        here.setLongitude(4.3);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        attach(screen, 4);
        Host.waitFor("place sent", () -> "3".equals(eli.last("GetMessages").optString("type")));
        // A location payload is the coordinates in parentheses, then "@@", then the label.
        assertEquals("(52.1,4.3)@@My location", Peer.payload(eli.last("GetMessages")));

        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // PhoneContacts.entries is cleared so the one added contact is the row behind the content
        // uri with id "1".
        PhoneContacts.entries.clear();
        PhoneContacts.add("Gil", "0612121212");
        attach(screen, 5);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        Host.waitFor("contact sent", () -> "4".equals(eli.last("GetMessages").optString("type")));
        // A contact payload is the name, "@@", then the number and a trailing slash.
        assertEquals("Gil@@0612121212/", Peer.payload(eli.last("GetMessages")));
        assertEquals("4", last(screen).getMessageType());
        assertTrue(last(screen).isSelf());

        // a file the server refuses sends no message, and the user is told
        backend.uploadsDown = true;
        int got = eli.received.size();
        File refused = new File(screen.getCacheDir(), "refused.jpg");
        try (FileOutputStream out = new FileOutputStream(refused)) {
            out.write("media".getBytes());
        }
        attach(screen, 0);
        pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(refused)));
        // The failure must reach the user as the networkerror toast.
        Host.waitFor("told", () -> screen.getString(R.string.networkerror).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        backend.uploadsDown = false;
        // uploadsDown is reset before the pause, so a late retry would get through and change the
        // count this check compares.
        Thread.sleep(300);
        assertEquals(got, eli.received.size());
        eli.close();
    }

    @Test
    public void paidMediaAskTheBalanceAreChargedOnceAndShow() throws Exception {
        Host.register(backend, "+31650000021", "Hana", true);
        Backend.User me = Host.signIn(backend, "+31650000022", "Ivo", false);
        // Bytes stored under the upload name let the later download succeed.
        backend.uploads.put("hana1.jpg", java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        Peer hana = new Peer("+31650000021", "Hana");
        ChatMessagesScreen screen = open("+31650000022", "+31650000021", "Hana");
        hana.sendMedia("+31650000022", "h1", "1", "http://127.0.0.1/imageUpload/uploads/hana1.jpg", 70);
        Host.waitFor("image arrived", () -> "1".equals(last(screen).getMessageType()) && !last(screen).isSelf());
        // The wait ends once the screen has loaded its prices, with message type "1" costing "2"
        // credits.
        Host.waitFor("prices", () -> "2".equals(ChatMessagesScreen.creditsInformation.get("1")));
        int at = screen.mChatData.size() - 1;

        Host.row(screen.recyclerView_chat, at).findViewById(R.id.imgshow).performClick();
        // The first tap asks to pay 2 credits; confirming with the balance too low shows
        // Your_balance_is_too_low, and confirming that opens MainActivity.
        assertTrue(Host.dialogMessage().startsWith("2 credits"));
        Host.press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.Your_balance_is_too_low), Host.dialogMessage());
        Host.press(android.content.DialogInterface.BUTTON_POSITIVE);
        Host.started(MainActivity.class);

        // The screen is stopped and restarted around the balance change, so the new balance of 10
        // must be read again as the screen comes back.
        chat.pause().stop();
        me.balance = 10;
        chat.restart().start().resume();
        Host.waitFor("the balance read again on coming back", () -> ChatMessagesScreen.balance == 10);
        Host.row(screen.recyclerView_chat, at).findViewById(R.id.imgshow).performClick();
        Host.press(android.content.DialogInterface.BUTTON_POSITIVE);
        Chat_Message_item image = screen.mChatData.get(at);
        Host.waitFor("downloaded", () -> image.getDownloadStatus() == ChatMessageAdapter.DOWNLOAD_DOWNLOADED);
        // The charge is 10 - 2 = 8, and the file is removed from the server once it has been
        // downloaded.
        Host.waitFor("charged", () -> me.balance == 8);
        Host.waitFor("removed from the server", () -> !backend.uploads.containsKey("hana1.jpg"));
        assertTrue(new File(image.getImagePath()).exists());

        // A tap on an image already downloaded opens the full-screen view of the local path; after
        // a pause the balance must still be 8, so nothing is charged twice.
        Host.row(screen.recyclerView_chat, at).findViewById(R.id.imgshow).performClick();
        assertEquals(image.getImagePath(), Host.started(MediaHistory_FullScreenImage.class).getStringExtra("imagePath"));
        Thread.sleep(300);
        assertEquals(8, me.balance);
        hana.close();
    }

    @Test
    public void anAgentDownloadsMediaFree() throws Exception {
        // Here the customer is registered and the agent is the one signed in; the customer's
        // balance of 5 must stay as it is.
        Backend.User otis = Host.register(backend, "+31650000051", "Otis", false);
        otis.balance = 5;
        Host.signIn(backend, "+31650000052", "Nora", true);
        backend.uploads.put("otis1.jpg", "picture".getBytes());
        Peer customer = new Peer("+31650000051", "Otis");
        ChatMessagesScreen screen = open("+31650000052", "+31650000051", "Otis");
        customer.sendMedia("+31650000052", "o1", "1", "http://127.0.0.1/imageUpload/uploads/otis1.jpg", 7);
        Host.waitFor("image arrived", () -> "1".equals(last(screen).getMessageType()) && !last(screen).isSelf());
        Host.waitFor("prices", () -> ChatMessagesScreen.creditsInformation.size() > 0);
        int at = screen.mChatData.size() - 1;
        Host.row(screen.recyclerView_chat, at).findViewById(R.id.imgshow).performClick();
        // The value passed to sendMedia appears at the start of the agent's dialog.
        assertTrue(Host.dialogMessage().startsWith("7 "));
        Host.press(android.content.DialogInterface.BUTTON_POSITIVE);
        Host.waitFor("downloaded", () -> screen.mChatData.get(at).getDownloadStatus() == ChatMessageAdapter.DOWNLOAD_DOWNLOADED);
        // After the download the sender must get a MessageAck with status "4".
        Host.waitFor("seen with the eye", () -> customer.last("MessageAck") != null && "4".equals(customer.last("MessageAck").optString("status")));
        // No reduceCredit request may name this message id, and the customer's balance stays at 5.
        assertFalse(backend.chat.received.getOrDefault("reduceCredit", new java.util.ArrayList<>()).stream().anyMatch(m -> "o1".equals(String.valueOf(m.get("msgIds")))));
        assertEquals(5, otis.balance);
        customer.close();
    }

    @Test
    public void aDownloadThatFailsWaitsForAnotherTapAndIsNotCharged() throws Exception {
        Host.register(backend, "+31650000061", "Pia", true);
        Backend.User me = Host.signIn(backend, "+31650000062", "Rob", false);
        me.balance = 10;
        Peer pia = new Peer("+31650000061", "Pia");
        ChatMessagesScreen screen = open("+31650000062", "+31650000061", "Pia");
        // Neither URL has a file on the backend yet, so both downloads fail.
        pia.sendMedia("+31650000062", "q1", "1", "http://127.0.0.1/imageUpload/uploads/later.jpg", 70);
        pia.sendMedia("+31650000062", "q2", "2", "http://127.0.0.1/imageUpload/uploads/later.mp4", 90);
        Host.waitFor("both arrived", () -> "2".equals(last(screen).getMessageType()));
        // Prices give a video ("2") a cost of "3" credits, and the screen's balance must read 10
        // before any tap.
        Host.waitFor("prices and balance", () -> "3".equals(ChatMessagesScreen.creditsInformation.get("2")) && ChatMessagesScreen.balance == 10);
        int image = screen.mChatData.size() - 2, video = screen.mChatData.size() - 1;

        // neither file is on the server yet
        Host.row(screen.recyclerView_chat, image).findViewById(R.id.imgshow).performClick();
        Host.press(android.content.DialogInterface.BUTTON_POSITIVE);
        // A failed download goes back to DOWNLOAD_WAIT and hides its progress spinner, so the user
        // can tap again.
        Host.waitFor("the image waits again, without its spinner", () -> screen.mChatData.get(image).getDownloadStatus() == ChatMessageAdapter.DOWNLOAD_WAIT
                && Host.row(screen.recyclerView_chat, image).findViewById(R.id.progress).getVisibility() == View.GONE);
        Host.row(screen.recyclerView_chat, video).findViewById(R.id.vidshow).performClick();
        Host.press(android.content.DialogInterface.BUTTON_POSITIVE);
        Host.waitFor("the video waits again", () -> screen.mChatData.get(video).getDownloadStatus() == ChatMessageAdapter.DOWNLOAD_WAIT);
        // Sleeping, draining the main looper and sleeping again lets late results and queued UI
        // work finish before the balance check.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals("nothing charged for it", 10, me.balance);

        // once it is there, another tap downloads it, and only that download is charged
        backend.uploads.put("later.mp4", "moving pictures".getBytes());
        Host.row(screen.recyclerView_chat, video).findViewById(R.id.vidshow).performClick();
        Host.press(android.content.DialogInterface.BUTTON_POSITIVE);
        Host.waitFor("downloaded", () -> screen.mChatData.get(video).getDownloadStatus() == ChatMessageAdapter.DOWNLOAD_DOWNLOADED);
        Host.waitFor("charged", () -> me.balance == 7);
        // The second check after a pause shows that no later charge for the failed tries turns up.
        Thread.sleep(300);
        assertEquals(7, me.balance);
        pia.close();
    }

    @Test
    public void theProfileRatesOnceADayAndListsTheChatsMedia() throws Exception {
        Backend.User jan = Host.register(backend, "+31650000031", "Jan", true);
        Host.signIn(backend, "+31650000032", "Kai", false);
        ChatMessagesScreen screen = open("+31650000032", "+31650000031", "Jan");
        // The image message is stored after the screen opens, and the profile's media gallery must
        // still list it.
        Host.stored("+31650000031", "Jan", "p1", "1", "http://127.0.0.1/imageUpload/uploads/none.jpg");

        screen.findViewById(R.id.chatHeader).performClick();
        Intent about = Host.started(profileScreen.class);
        assertEquals("+31650000031", about.getStringExtra("receiverUidchat"));
        profileScreen profile = Robolectric.buildActivity(profileScreen.class, about).setup().get();
        assertEquals("Jan", ((TextView) profile.findViewById(R.id.tvName)).getText().toString());
        assertEquals(1, ((android.widget.Gallery) profile.findViewById(R.id.gallery)).getAdapter().getCount());

        // The rating reaches the backend. A second change the same day only gets the already_rated
        // toast, and after a pause the stored rate is still 4.0.
        profile.onRatingChanged(profile.rating, 4f, true);
        Host.waitFor("rated", () -> jan.rate == 4.0);
        profile.onRatingChanged(profile.rating, 2f, true);
        assertEquals(profile.getString(R.string.already_rated), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(4.0, jan.rate, 0.01);

        profile.findViewById(R.id.mediaBack).performClick();
        // The MediaHistory activity is built from the intent the profile started, so the extras
        // the profile puts in are what it reads.
        MediaHistory history = Robolectric.buildActivity(MediaHistory.class, Host.started(MediaHistory.class)).setup().get();
        RecyclerView cells = (RecyclerView) history.findViewById(R.id.rv);
        Host.row(cells, 0).performClick();
        assertEquals("http://127.0.0.1/imageUpload/uploads/none.jpg", Host.started(MediaHistory_FullScreenImage.class).getStringExtra("imagePath"));
    }

    @Test
    public void anAgentWhoStreamsIsShownLiveAndTheirChatOpensTheViewer() throws Exception {
        Host.register(backend, "+31650000041", "Lea", true);
        Host.signIn(backend, "+31650000042", "Max", false);
        // A raw WebSocket to Common.WS_URL sends a presenter message whose roomId is the agent's
        // uid, which makes the backend count the agent as streaming.
        com.neovisionaries.ws.client.WebSocket lea = new com.neovisionaries.ws.client.WebSocketFactory().createSocket(com.zalvavik.fudtime.utils.Common.WS_URL).connect();
        lea.sendText("{\"id\":\"presenter\",\"roomId\":\"+31650000041\",\"sdpOffer\":\"v=0\\r\\nm=video 9 RTP\\r\\na=sendonly\\r\\n\"}");
        Host.waitFor("Lea streams", () -> backend.signalling.presenters.containsKey("+31650000041"));
        // Both entry points are tried: the image button opens the chat directly, and the text
        // button goes through profileIntermed, which must also show the live badge, and then its
        // chat button.
        for (int button : new int[]{R.id.IVagentImageBTN, R.id.textBTN}) {
            // A new MainActivity is built for each pass, and TabsTest.indexOf finds the agent's
            // row in the shared AppController.mAgentData.
            org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            RecyclerView list = (RecyclerView) Host.field(Host.fragment(main.get(), com.zalvavik.fudtime.paymentModule.Agents.class), "recyclerView_Agents");
            Host.waitFor("the live badge", () -> Host.row(list, TabsTest.indexOf("+31650000041")).findViewById(R.id.img_broadcast_live).getVisibility() == View.VISIBLE);
            Host.row(list, TabsTest.indexOf("+31650000041")).findViewById(button).performClick();
            // The activities left behind are paused so that only the new screen is in the
            // foreground for the next step.
            main.pause();
            Intent chat;
            if (button == R.id.textBTN) {
                org.robolectric.android.controller.ActivityController<com.zalvavik.fudtime.supnew.profileIntermed> profile = Robolectric.buildActivity(
                        com.zalvavik.fudtime.supnew.profileIntermed.class, Host.started(com.zalvavik.fudtime.supnew.profileIntermed.class)).setup();
                Host.waitFor("live on the profile", () -> profile.get().findViewById(R.id.img_broadcast_live).getVisibility() == View.VISIBLE);
                profile.get().findViewById(R.id.btn_chat).performClick();
                chat = Host.started(ChatMessagesScreen.class);
                profile.pause();
            } else {
                chat = Host.started(ChatMessagesScreen.class);
            }
            Robolectric.buildActivity(ChatMessagesScreen.class, chat).setup();
            // Opening a chat with a streaming agent must start ViewerActivity for the agent's
            // room.
            assertEquals("+31650000041", Host.started(ViewerActivity.class).getStringExtra(com.tellazo.onetomanyapp.MainActivity.EXTRA_ROOM_ID));
        }
        lea.disconnect();
    }
}
