/*
 * Robolectric tests that drive the agent profile, live camera requests and paid audio and video
 * calls end to end against a backend started fresh before each test. Each test registers or signs
 * in users with Host, plays the other side with a Peer that emits socket events, and checks what
 * the server received through the backend's connection, push outbox, pending-call and signalling
 * maps. Where a push matters, the test takes it from the push outbox and hands it to
 * MyGcmListenerService itself. The profile helper reaches an agent's profile the way a customer
 * does, by tapping the agent's row in the Agents list, and most tests start from there.
 */
package com.zalvavik.fudtime.AudioVideoCall;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.ChatMessagesScreen;
import com.zalvavik.fudtime.ChatModule_Socket.MainActivity;
import com.zalvavik.fudtime.ChatModule_Socket.MyGcmListenerService;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.paymentModule.Agents;
import com.zalvavik.fudtime.supnew.BroadcastCall;
import com.zalvavik.fudtime.supnew.BroadcastPresenterService;
import com.zalvavik.fudtime.supnew.BroadcastSocket;
import com.zalvavik.fudtime.supnew.profileIntermed;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.Host;
import app.Peer;
import backend.Backend;
import fi.vtt.nubomedia.webrtcpeerandroid.NBMWebRTCPeer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Fresh backend from Host.start for each test; its maps are what most assertions inspect.
     */
    private Backend backend;
    /**
     * The Robolectric application cast to AppController, so tests can open its socket connection
     * and reach its database and agent data.
     */
    private AppController app;

    @Before
    public void start() throws Exception {
        backend = Host.start();
        app = (AppController) RuntimeEnvironment.getApplication();
    }

    /** The agent's profile, opened from the agents list as a customer opens it. */
    private profileIntermed profile(String me, String agent) throws Exception {
        // MainActivity is fully set up so that its Agents fragment is attached and can load the
        // agent list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Agents agents = Host.fragment(main, Agents.class);
        // Waits until the agent is both indexed by the app and present in the static mAgentData
        // list, so the search below is sure to find it and stops inside the list.
        Host.waitFor("agent listed", () -> app.getAgentIdxByID(agent) >= 0 && AppController.mAgentData.stream().anyMatch(a -> agent.equals(a.getMsisdn())));
        // Position of the agent in mAgentData, used as the row position in the RecyclerView, so
        // rows are expected to follow mAgentData order.
        int at = 0;
        while (!agent.equals(AppController.mAgentData.get(at).getMsisdn())) at++;
        RecyclerView list = (RecyclerView) Host.field(agents, "recyclerView_Agents");
        // Tapping the row's textBTN starts profileIntermed; the next line builds that activity
        // from the intent the tap started.
        Host.row(list, at).findViewById(R.id.textBTN).performClick();
        return Robolectric.buildActivity(profileIntermed.class, Host.started(profileIntermed.class)).setup().get();
    }

    /**
     * Current text of a TextView found by id; throws if the view is missing or is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theAgentsProfileShowsTheAgentAndBrowses() throws Exception {
        // The last argument is true for the users these tests open as agents and false for the
        // customers; Nia is given the language her profile must show.
        Backend.User nia = Host.register(backend, "+31660000001", "Nia", true);
        nia.language = "nl";
        Backend.User oto = Host.register(backend, "+31660000002", "Oto", true);
        Peer niaApp = new Peer("+31660000001", "Nia");
        // Nia's own client reports her online with status "1"; the profile must then show the
        // online string instead of a last-seen time.
        niaApp.emit("ChangeOnlineStatus", new JSONObject().put("from", "+31660000001").put("status", "1"));
        Host.waitFor("online", () -> nia.online);
        Host.signIn(backend, "+31660000003", "Pim", false);
        // Pim is the signed-in customer who opens Nia's profile.
        profileIntermed profile = profile("+31660000003", "+31660000001");
        assertEquals("Nia", text(profile, R.id.username));
        assertEquals("nl", text(profile, R.id.txt_languages));
        Host.waitFor("online shown", () -> profile.getString(R.string.online).equals(text(profile, R.id.txt_lastchat)));

        String before = text(profile, R.id.username);
        // The right button moves to another agent, so the shown name must change; the loop then
        // steps on until Oto.
        profile.findViewById(R.id.btn_profile_right).performClick();
        assertNotEquals(before, text(profile, R.id.username));
        while (!"Oto".equals(text(profile, R.id.username))) profile.findViewById(R.id.btn_profile_right).performClick();
        // Oto never went online, so his profile shows a last-seen time from today.
        Host.waitFor("last seen", () -> text(profile, R.id.txt_lastchat).startsWith("Last seen today at"));
        java.text.SimpleDateFormat gmt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        // Moves Oto's last-seen back 24 × 3600 × 1000 = 86,400,000 ms, one day, written in GMT as
        // yyyy-MM-dd'T'HH:mm:ss.
        oto.lastSeen = gmt.format(new java.util.Date(System.currentTimeMillis() - 24 * 3600 * 1000));
        // Stepping left and then right again loads Oto afresh, so the changed last-seen value is
        // read and must now read as yesterday.
        profile.findViewById(R.id.btn_profile_left).performClick();
        profile.findViewById(R.id.btn_profile_right).performClick();
        Host.waitFor("last seen yesterday", () -> text(profile, R.id.txt_lastchat).matches("Last seen yesterday at \\d.*"));
        profile.findViewById(R.id.btn_profile_left).performClick();

        // The chat button must start ChatMessagesScreen with a receiverUid extra.
        profile.findViewById(R.id.btn_chat).performClick();
        assertNotNull(Host.started(ChatMessagesScreen.class).getStringExtra("receiverUid"));
        niaApp.close();
    }

    @Test
    public void aLiveCameraRequestRingsAndIsAnsweredDeclinedOrMissed() throws Exception {
        // Qi gets a push token so the server has a phone to push the live camera request to.
        Backend.User qi = Host.register(backend, "+31660000011", "Qi", true);
        qi.token = "push-token";
        Host.register(backend, "+31660000012", "Ray", true);
        Host.signIn(backend, "+31660000013", "Sol", false);
        // Opens the app's socket connection; the wait holds until the server lists Sol as
        // connected.
        app.getConnection();
        Host.waitFor("connected", () -> backend.chat.connected.containsKey("+31660000013"));
        profileIntermed profile = profile("+31660000013", "+31660000011");

        // The live camera button sends a request that reaches Qi as a push; the first value of the
        // first queued push must mention broadcastRequest.
        profile.findViewById(R.id.btn_broad).performClick();
        Host.waitFor("the agent's phone is pushed", () -> backend.pushOutbox.containsKey("+31660000011"));
        assertTrue(backend.pushOutbox.get("+31660000011").get(0).values().iterator().next().contains("broadcastRequest"));
        Peer qiApp = new Peer("+31660000011", "Qi");
        // Qi's client answers with action decline, which must show the br_deny toast on the
        // profile.
        qiApp.emit("broadcastRequest", new JSONObject().put("from", "+31660000011").put("to", "+31660000013").put("action", "decline"));
        Host.waitFor("denied", () -> profile.getString(R.string.br_deny).equals(ShadowToast.getTextOfLatestToast()));

        profile.findViewById(R.id.btn_broad).performClick();
        // An accept answer must open a chat with Qi straight away.
        qiApp.emit("broadcastRequest", new JSONObject().put("from", "+31660000011").put("to", "+31660000013").put("action", "accept"));
        assertEquals("+31660000011", Host.started(ChatMessagesScreen.class).getStringExtra("receiverUid"));

        // The third request is left unanswered so the ring can run out.
        profile.findViewById(R.id.btn_broad).performClick();
        // RingTimer is an inner class of profileIntermed whose constructor is not reachable from
        // here; reflection builds one bound to this profile so the test can run its ticks at once
        // instead of waiting on a real timer.
        java.lang.reflect.Constructor<?> timer = Class.forName(profileIntermed.class.getName() + "$RingTimer").getDeclaredConstructor(profileIntermed.class);
        timer.setAccessible(true);
        Object ring = timer.newInstance(profile);
        // Runs the task forty times by hand; after that the profile must show the br_timout toast.
        for (int i = 0; i < 40; i++) ((java.util.TimerTask) ring).run();
        Host.waitFor("timed out", () -> profile.getString(R.string.br_timout).equals(ShadowToast.getTextOfLatestToast()));
        qiApp.close();

        // Steps on to Ray, who never went online, so a request to him must end in the br_offline
        // toast.
        profile.findViewById(R.id.btn_profile_right).performClick();
        while (!"Ray".equals(text(profile, R.id.username))) profile.findViewById(R.id.btn_profile_right).performClick();
        profile.findViewById(R.id.btn_broad).performClick();
        Host.waitFor("offline", () -> profile.getString(R.string.br_offline).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theAgentAcceptsALiveCameraRequestAndStreams() throws Exception {
        // Tom is the customer; Una, the signed-in agent, has a push token so the request is pushed
        // to her even while her app is connected.
        Host.register(backend, "+31660000021", "Tom", false);
        Host.signIn(backend, "+31660000022", "Una", true).token = "push-token";
        app.getConnection();
        Host.waitFor("connected", () -> backend.chat.connected.containsKey("+31660000022"));
        Peer tom = new Peer("+31660000021", "Tom");
        // Tom asks Una for live camera with action calling.
        tom.emit("broadcastRequest", new JSONObject().put("from", "+31660000021").put("to", "+31660000022").put("action", "calling"));
        Host.waitFor("the open app's phone is pushed", () -> backend.pushOutbox.containsKey("+31660000022"));
        // Hands the queued push to MyGcmListenerService directly, removing it from Una's outbox
        // entry.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(backend.pushOutbox.remove("+31660000022").get(0)));
        // The push starts BroadcastCall, whose dialog must read the bc_request_arrive_text string
        // followed by the requester's name.
        BroadcastCall ask = Robolectric.buildActivity(BroadcastCall.class, Host.started(BroadcastCall.class)).setup().get();
        assertEquals(ask.getString(R.string.bc_request_arrive_text) + " Tom", Host.dialogMessage());
        // Accepting must send action accept back to Tom and start the streaming service.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor("requester told", () -> tom.last("broadcastRequest") != null && "accept".equals(tom.last("broadcastRequest").optString("action")));
        // Skips any other started services until BroadcastPresenterService; its id extra must be
        // Una's number, the room she streams into.
        Intent stream = shadowOf(app).getNextStartedService();
        while (!BroadcastPresenterService.class.getName().equals(stream.getComponent().getClassName())) stream = shadowOf(app).getNextStartedService();
        assertEquals("+31660000022", stream.getStringExtra(BroadcastPresenterService.id));
        // Creates the service and delivers one start command, after which the signalling side must
        // list Una as a presenter.
        Robolectric.buildService(BroadcastPresenterService.class, stream).create().startCommand(0, 1);
        Host.waitFor("streaming in the agent's room", () -> backend.signalling.presenters.containsKey("+31660000022"));
        // Polls Una's room through BroadcastSocket until it reports live.
        BroadcastSocket.setSingleroom("+31660000022");
        BroadcastSocket poll = new BroadcastSocket();
        Host.waitFor("room is live", () -> BroadcastSocket.isRoomLive("+31660000022"));
        // Stops the poller and clears the static broadcastservice field so neither outlives this
        // test.
        poll.StopThread();
        AppController.broadcastservice = null;
        tom.close();
    }

    @Test
    public void aCustomerCallsAfterTheCreditCheckAndTheCallIsTimedAndCharged() throws Exception {
        // Vi is the agent; Wu starts with the balance signIn gives, which the first attempt shows
        // is too low to call.
        Host.register(backend, "+31660000031", "Vi", true);
        Backend.User me = Host.signIn(backend, "+31660000032", "Wu", false);
        app.getConnection();
        Host.waitFor("connected", () -> backend.chat.connected.containsKey("+31660000032"));
        Peer vi = new Peer("+31660000031", "Vi");
        profileIntermed profile = profile("+31660000032", "+31660000031");

        // First attempt: confirming the call dialog leads to the too-low-balance dialog, and
        // confirming that one starts MainActivity.
        profile.findViewById(R.id.btn_call).performClick();
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor("too low", () -> profile.getString(R.string.Your_balance_is_too_low_calls).equals(Host.dialogMessage()));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.started(MainActivity.class);

        // With a balance of 10, the negative button of the call dialog starts a video call.
        me.balance = 10;
        profile.findViewById(R.id.btn_call).performClick();
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        Intent call = Host.started(VideoCallView.class);
        // The attempt is logged in the missed-call list as a VIDEO CALL to Vi.
        assertTrue(app.getDbController().getAllMiscalls(app.getMiscallDocId()).stream().anyMatch(c -> "VIDEO CALL".equals(c.get("call_type")) && "+31660000031".equals(c.get("Phonenumber"))));
        // The room id extra is the call id, and the server must hold the same id in Vi's pending
        // CallInit2.
        String callId = call.getStringExtra("org.appspot.apprtc.ROOMID");
        Host.waitFor("CallInit2 at the server", () -> backend.chat.pendingCalls.containsKey("+31660000031"));
        assertEquals(callId, backend.chat.pendingCalls.get("+31660000031").getString("call_id"));

        VideoCallView view = Host.shown(Robolectric.buildActivity(VideoCallView.class, call).setup().get());
        // Vi accepts with the same call id; the call timer in Common.CALL_DURATION must then reach
        // at least 2.
        vi.emit("CallEvent2", new JSONObject().put("from", "+31660000031").put("to", "+31660000032").put("status", "Accept").put("call_id", callId));
        Host.waitFor("timer runs", () -> Common.CALL_DURATION >= 2);
        // Touching the view labelled Camera must switch to the back camera; touching Mute must
        // flip the microphone mute state, whatever it was before.
        Host.touch(view.getWindow().getDecorView(), "Camera");
        assertEquals(NBMWebRTCPeer.CameraPosition.BACK, view.camera.getCameraPosition());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        boolean muted = audio.isMicrophoneMute();
        Host.touch(view.getWindow().getDecorView(), "Mute");
        assertNotEquals(muted, audio.isMicrophoneMute());

        // Hanging up must send callEnd with this call id to Vi and charge Wu from 10 down to 8,
        // and the view must finish.
        Host.touch(view.getWindow().getDecorView(), "Hang up");
        Host.waitFor("callEnd reached the agent", () -> vi.last("callEnd") != null && callId.equals(vi.last("callEnd").optString("call_id")));
        Host.waitFor("charged", () -> me.balance == 8);
        assertTrue(view.isFinishing());

        // A second video call that Vi never accepts, hung up from the caller's side.
        profile.findViewById(R.id.btn_call).performClick();
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        Intent unanswered = Host.started(VideoCallView.class);
        VideoCallView again = Host.shown(Robolectric.buildActivity(VideoCallView.class, unanswered).setup().get());
        Host.touch(again.getWindow().getDecorView(), "Hang up");
        Host.waitFor("the unanswered call ended", () -> unanswered.getStringExtra("org.appspot.apprtc.ROOMID").equals(vi.last("callEnd").optString("call_id")));
        // Leaves 300 ms for any late charge to arrive, so the check below cannot pass only because
        // a charge is still on its way.
        Thread.sleep(300);
        assertEquals("a call that never connected is not charged", 8, me.balance);
        vi.close();
    }

    @Test
    public void anAgentIsRungAcceptsOrRejectsAndTheCallStopsAtTheAllowedTime() throws Exception {
        // Xia is the calling customer with a balance of 1; Yan is the signed-in agent who is rung.
        Backend.User xia = Host.register(backend, "+31660000041", "Xia", false);
        xia.balance = 1;
        Host.signIn(backend, "+31660000042", "Yan", true);
        app.getConnection();
        Host.waitFor("connected", () -> backend.chat.connected.containsKey("+31660000042"));
        Peer caller = new Peer("+31660000041", "Xia");
        // callType "0" must be shown as an audio call on the incoming screen, as the assertions
        // below check.
        caller.emit("CallInit2", new JSONObject().put("from", "+31660000041").put("to", "+31660000042").put("callType", "0")
                .put("call_id", "call-1").put("userNameFrom", "Xia").put("imageurl", "").put("videourl", ""));
        Host.waitFor("pushed", () -> backend.pushOutbox.containsKey("+31660000042"));
        // The call's push is handed to MyGcmListenerService, which must start IncomingCallScreen
        // with the caller's name.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(backend.pushOutbox.remove("+31660000042").get(0)));
        Intent ring = Host.started(IncomingCallScreen.class);
        IncomingCallScreen incoming = Robolectric.buildActivity(IncomingCallScreen.class, ring).setup().get();
        assertEquals("Xia", text(incoming, R.id.tvCallerName));
        assertTrue(text(incoming, R.id.tvAudioVideoCall).contains("Audio"));
        // Rejecting must send CallEvent2 Reject and a callEnd to Xia, and log the call with
        // receive_called "reject".
        incoming.findViewById(R.id.btRejectCall).performClick();
        Host.waitFor("rejected", () -> caller.last("CallEvent2") != null && "Reject".equals(caller.last("CallEvent2").optString("status")));
        Host.waitFor("ended", () -> caller.last("callEnd") != null);
        assertTrue(app.getDbController().getAllMiscalls(app.getMiscallDocId()).stream().anyMatch(c -> "reject".equals(c.get("receive_called"))));

        // a ring nobody answers ends after a minute
        IncomingCallScreen unanswered = Robolectric.buildActivity(IncomingCallScreen.class, new Intent(ring).putExtra("call_id", "call-0")).setup().get();
        // Advances the main looper 61 seconds of fake time instead of sleeping; the screen opened
        // for call-0 must then be finishing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertTrue(unanswered.isFinishing());

        // call-2 stays pending at the server and no push is handed over; CheckForLiveCall must
        // still find it and open IncomingCallScreen for call-2.
        caller.emit("CallInit2", new JSONObject().put("from", "+31660000041").put("to", "+31660000042").put("callType", "0")
                .put("call_id", "call-2").put("userNameFrom", "Xia").put("imageurl", "").put("videourl", ""));
        Host.waitFor("pending", () -> backend.chat.pendingCalls.containsKey("+31660000042"));
        CallingApis.CheckForLiveCall(app);
        ring = Host.started(IncomingCallScreen.class);
        assertEquals("call-2", ring.getStringExtra("call_id"));
        incoming = Robolectric.buildActivity(IncomingCallScreen.class, ring).setup().get();
        // Accepting must send CallEvent2 Accept, and with Xia's balance of 1 the allowed call time
        // in SessionMgr becomes 60.
        incoming.findViewById(R.id.btAcceptCall).performClick();
        Host.waitFor("accepted", () -> caller.last("CallEvent2") != null && "Accept".equals(caller.last("CallEvent2").optString("status")));
        Host.waitFor("allowed time", () -> SessionMgr.getInstance(app).getCallTime() == 60f);
        // Cutting the allowed time to 3 before the call view starts lets the test see the
        // AudioCallView stop by itself without waiting a minute; it must then send callEnd for
        // call-2 and charge Xia down to 0.
        SessionMgr.getInstance(app).setCallTime(3);
        AudioCallView call = Host.shown(Robolectric.buildActivity(AudioCallView.class, Host.started(AudioCallView.class)).setup().get());
        Host.waitFor("stopped at the allowed time", () -> call.isFinishing());
        Host.waitFor("the caller is told", () -> caller.last("callEnd") != null && "call-2".equals(caller.last("callEnd").optString("call_id")));
        Host.waitFor("charged", () -> xia.balance == 0);
        caller.close();
    }

    @Test
    public void aVideoLinkIsSharedByACallOrAsAChatMessage() throws Exception {
        Host.register(backend, "+31660000051", "Zoe", true);
        // Abe's balance of 10 lets the call go through; Zoe is the agent.
        Host.signIn(backend, "+31660000052", "Abe", false).balance = 10;
        app.getConnection();
        Host.waitFor("connected", () -> backend.chat.connected.containsKey("+31660000052"));
        Peer zoe = new Peer("+31660000051", "Zoe");
        profileIntermed profile = profile("+31660000052", "+31660000051");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", "https://youtu.be/abc123"));

        // The video-share button's dialog must prefill its text field with the link put on the
        // clipboard just before.
        profile.findViewById(R.id.callvideoshare).performClick();
        EditText link = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        assertEquals("https://youtu.be/abc123", link.getText().toString());
        // The positive button starts an audio call that must carry the link as videourl in Zoe's
        // pending call.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Intent call = Host.started(AudioCallView.class);
        Host.waitFor("the link goes with the call", () -> backend.chat.pendingCalls.containsKey("+31660000051")
                && "https://youtu.be/abc123".equals(backend.chat.pendingCalls.get("+31660000051").optString("videourl")));
        AudioCallView view = Robolectric.buildActivity(AudioCallView.class, call).setup().get();
        android.webkit.WebView player = (android.webkit.WebView) view.findViewById(R.id.video2);
        String shown = shadowOf(player).getLastLoadData() == null ? null : shadowOf(player).getLastLoadData().data;
        assertTrue(shown, shown != null && shown.contains("www.youtube.com/embed/abc123"));

        // The negative button sends the link as a chat message instead, which Zoe must receive as
        // the payload of GetMessages.
        profile.findViewById(R.id.callvideoshare).performClick();
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        Host.waitFor("sent as a message", () -> zoe.last("GetMessages") != null && "https://youtu.be/abc123".equals(Peer.payload(zoe.last("GetMessages"))));
        zoe.close();
    }
}
