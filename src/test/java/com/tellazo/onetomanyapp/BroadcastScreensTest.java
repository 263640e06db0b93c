package com.tellazo.onetomanyapp;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.EditText;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.tellazo.onetomanyapp.webrtc.WebRtcClient;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaStream;

import java.util.ArrayList;
import java.util.List;

import app.Host;
import backend.Backend;
import fi.vtt.nubomedia.webrtcpeerandroid.NBMWebRTCPeer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastScreensTest {
    private Backend backend;

    @Before
    public void startServer() throws Exception {
        backend = Host.start();
    }

    /**
     * Builds an intent for the given screen carrying the room id extra.
     */
    private static Intent room(Class<?> screen, String roomId) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(MainActivity.EXTRA_ROOM_ID, roomId);
    }

    @Test
    public void launcherChecksTheRoomIdAndOpensEachScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnPresenter).performClick();
        // With no room id, the button only toasts and starts nothing.
        assertEquals("Please enter a room id.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        ((EditText) main.findViewById(R.id.edtRoomId)).setText("  room7 ");
        main.findViewById(R.id.btnPresenter).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PresenterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("room7", started.getStringExtra(MainActivity.EXTRA_ROOM_ID));
        main.findViewById(R.id.btnViewer).performClick();
        assertEquals(ViewerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void presenterStreamsSwitchesCameraAndStops() throws Exception {
        PresenterActivity screen = Robolectric.buildActivity(PresenterActivity.class, room(PresenterActivity.class, "p1")).setup().get();
        screen.findViewById(R.id.btnStartPresenter).performClick();
        // The client is private to the screen, so it is read by reflection.
        final WebRtcClient client = (WebRtcClient) Host.field(screen, "mPresenterClient");
        // Streaming state means the server accepted the presenter, so p1 must now be registered.
        Host.waitFor("presenter accepted", () -> client.isStreamState());
        assertTrue(backend.signalling.presenters.containsKey("p1"));
        NBMWebRTCPeer peer = client.mWebRTCApp.nbmWebRTCPeer;
        assertTrue(peer.localMediaStarted);
        assertFalse(screen.findViewById(R.id.btnStartPresenter).isEnabled());

        // The switch menu item moves capture to the back camera.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_switch));
        assertEquals(NBMWebRTCPeer.CameraPosition.BACK, peer.getCameraPosition());

        screen.findViewById(R.id.btnStopPresenter).performClick();
        // Stopping removes the room from the server, closes the peer, stops local media, drops
        // mWebRTCApp and re-enables start.
        Host.waitFor("presenter gone", () -> !backend.signalling.presenters.containsKey("p1"));
        assertTrue(peer.closed);
        assertFalse(peer.localMediaStarted);
        assertNull(client.mWebRTCApp);
        assertTrue(screen.findViewById(R.id.btnStartPresenter).isEnabled());
    }

    @Test
    public void aPresenterWhoLeavesBeforeTheSocketOpensStreamsNothing() throws Exception {
        // The latch holds the socket's opening until countDown, so the screen can be destroyed
        // first.
        backend.signalling.slowNetwork = new java.util.concurrent.CountDownLatch(1);
        ActivityController<PresenterActivity> controller = Robolectric.buildActivity(PresenterActivity.class, room(PresenterActivity.class, "p2")).setup();
        controller.get().findViewById(R.id.btnStartPresenter).performClick();
        final WebRtcClient client = (WebRtcClient) Host.field(controller.get(), "mPresenterClient");
        controller.pause().stop().destroy();
        backend.signalling.slowNetwork.countDown();
        backend.signalling.slowNetwork = null;
        // Waits until the socket exists and has been closed, meaning it opened after teardown and
        // was shut.
        Host.waitFor("the socket opened late and was closed", () -> Host.field(client, "mSocket") != null && !client.isSocketOpen());
        // Gives any late presenter message time to reach the server before asserting that none
        // registered.
        Thread.sleep(300);
        assertFalse(backend.signalling.presenters.containsKey("p2"));
    }

    @Test
    public void viewerWatchesALiveRoomAndSwitchesTheSpeaker() throws Exception {
        final List<String> presenterGot = new ArrayList<>();
        // A bare WebSocket plays the presenter for room v1 with a minimal send-only offer.
        WebSocket presenter = new WebSocketFactory().createSocket(Common.WS_URL).addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket ws, String text) {
                presenterGot.add(text);
            }
        }).connect();
        presenter.sendText("{\"id\":\"presenter\",\"roomId\":\"v1\",\"sdpOffer\":\"v=0\\r\\nm=video 9 RTP\\r\\na=sendonly\\r\\n\"}");
        // Any reply to the offer counts as acceptance.
        Host.waitFor("presenter accepted", () -> !presenterGot.isEmpty());

        ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class, room(ViewerActivity.class, "v1")).setup();
        ViewerActivity screen = controller.get();
        screen.findViewById(R.id.btnStartViewer).performClick();
        final WebRtcClient client = (WebRtcClient) Host.field(screen, "mViewerClient");
        Host.waitFor("viewer accepted", () -> client.isStreamState());
        final NBMWebRTCPeer peer = client.mWebRTCApp.nbmWebRTCPeer;
        // Video is shown once the remote stream's first video track has a renderer attached.
        Host.waitFor("remote video shown", () -> peer.remoteStream != null && !peer.remoteStream.videoTracks.get(0).renderers.isEmpty());
        MediaStream stream = peer.remoteStream;
        // That renderer's callbacks must be the screen's remoteRender view.
        assertSame(Host.field(screen, "remoteRender"), stream.videoTracks.get(0).renderers.get(0).callbacks);
        // The presenter's second message must carry the viewer's ICE candidate relayed by the
        // server.
        Host.waitFor("viewer's candidate relayed", () -> presenterGot.size() > 1 && presenterGot.get(1).contains("iceCandidate"));

        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // The first press turns the speakerphone on in MODE_IN_COMMUNICATION; the second turns it
        // off.
        screen.findViewById(R.id.btnSpeakerSwitch).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        screen.findViewById(R.id.btnSpeakerSwitch).performClick();
        assertFalse(audio.isSpeakerphoneOn());

        screen.findViewById(R.id.btnStopViewer).performClick();
        assertTrue(peer.closed);
        // The viewer's stop must also remove it from the server's viewer list for v1.
        Host.waitFor("viewer left", () -> backend.signalling.viewers.get("v1").isEmpty());
        presenter.disconnect();
    }

    @Test
    public void viewerOfAnEmptyRoomGetsTheErrorAndIsReleased() throws Exception {
        ViewerActivity screen = Robolectric.buildActivity(ViewerActivity.class, room(ViewerActivity.class, "nobody")).setup().get();
        screen.findViewById(R.id.btnStartViewer).performClick();
        final WebRtcClient client = (WebRtcClient) Host.field(screen, "mViewerClient");
        // With no presenter in the room, the server's error text reaches a toast.
        Host.waitFor("error toast", () -> "No active presenter in this room".equals(ShadowToast.getTextOfLatestToast()));
        // After the error the client drops its app object and closes its socket, and start is
        // enabled again.
        Host.waitFor("peer released", () -> client.mWebRTCApp == null && !client.isSocketOpen());
        assertTrue(screen.findViewById(R.id.btnStartViewer).isEnabled());
    }
}
