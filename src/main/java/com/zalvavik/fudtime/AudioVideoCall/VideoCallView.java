package com.zalvavik.fudtime.AudioVideoCall;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

import fi.torrarex.nubomedia.webrtcpeerandroid.NBMWebRTCPeer;

/**
 * The video call screen around VideoCallFragment, timed and ended as AudioCallView is; the camera
 * runs through the WebRTC peer, which the camera button switches.
 */
public class VideoCallView extends Activity implements VideoCallFragment.OnCallEvents, NBMWebRTCPeer.Observer {
    private final Bus bus = AppController.getInstance().getBus();
    String peer, callId;
    NBMWebRTCPeer camera;
    private boolean connected, ended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_view);
        peer = getIntent().getStringExtra("CallerId");
        callId = getIntent().getStringExtra("org.appspot.apprtc.ROOMID");
        VideoCallFragment fragment = new VideoCallFragment();
        fragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().add(R.id.call_fragment_container, fragment).commit();
        camera = new NBMWebRTCPeer(this, null, getIntent().getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0),
                getIntent().getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0), NBMWebRTCPeer.CameraPosition.FRONT, this);
        camera.generateOffer(callId, true);
        bus.register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!connected && callId != null && callId.equals(CallingApis.acceptedCallId)) connect();
    }

    private void connect() {
        connected = true;
        VideoCallFragment.startStopWatch();
    }

    @Subscribe
    public void onCallEvent(JSONObject event) {
        if (!callId.equals(event.optString("call_id"))) return;
        String name = event.optString("eventName");
        if (name.equals("CallEvent2") && event.optString("status").equals("Accept")) {
            if (!connected) connect();
        } else if (name.equals("callEnd") || (name.equals("CallEvent2") && event.optString("status").equals("Reject"))) {
            ended = true;
            finish();
        }
    }

    @Override
    public void onCallHangUp(Long countup) {
        if (ended) return;
        ended = true;
        CallingApis.sendCallEndEvent(this, peer, callId);
        if (countup > 0) CallingApis.chargeForCall(this, "2", peer, countup);
        finish();
    }

    @Override
    public void onCameraSwitch() {
        camera.selectCameraPosition(camera.getCameraPosition() == NBMWebRTCPeer.CameraPosition.FRONT
                ? NBMWebRTCPeer.CameraPosition.BACK : NBMWebRTCPeer.CameraPosition.FRONT);
    }

    @Override
    public void onMute() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setMicrophoneMute(!audio.isMicrophoneMute());
    }

    @Override
    protected void onDestroy() {
        camera.stopLocalMedia();
        camera.close();
        bus.unregister(this);
        super.onDestroy();
    }

    public void onLocalSdpOfferGenerated(SessionDescription offer, String connectionId) {
    }

    public void onIceCandidate(IceCandidate candidate, String connectionId) {
    }

    public void onRemoteStreamAdded(MediaStream stream, String connectionId) {
    }

    public void onRemoteStreamRemoved(MediaStream stream, String connectionId) {
    }
}
