/*
 * Adds a WebRTC peer to the shared call screen. The peer is created after CallScreen.onCreate has
 * read callId. It opens the front camera at the size given in the intent and generates a presenter
 * offer on the call id, with this screen as its observer. The camera button asks the peer for its
 * current position and selects the other one.
 */
package com.zalvavik.fudtime.AudioVideoCall;

import android.app.Fragment;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

import fi.vtt.nubomedia.webrtcpeerandroid.NBMWebRTCPeer;

/**
 * The video call screen around VideoCallFragment; the camera runs through the WebRTC peer, which the
 * camera button switches.
 */
public class VideoCallView extends CallScreen implements VideoCallFragment.OnCallEvents, NBMWebRTCPeer.Observer {
    NBMWebRTCPeer camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Width and height default to 0 when the extras are missing, and no local renderer is
        // passed.
        camera = new NBMWebRTCPeer(this, null, getIntent().getIntExtra("org.appspot.apprtc.VIDEO_WIDTH", 0),
                getIntent().getIntExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0), NBMWebRTCPeer.CameraPosition.FRONT, this);
        // This must follow super.onCreate, which sets callId from the intent.
        camera.generateOffer(callId, true);
    }

    @Override
    Fragment fragment() {
        return new VideoCallFragment();
    }

    @Override
    void startStopWatch() {
        VideoCallFragment.startStopWatch();
    }

    @Override
    String callType() {
        return "2";
    }

    @Subscribe
    public void onCallEvent(JSONObject event) {
        callEvent(event);
    }

    @Override
    public void onCameraSwitch() {
        // Any position other than FRONT switches to FRONT.
        camera.selectCameraPosition(camera.getCameraPosition() == NBMWebRTCPeer.CameraPosition.FRONT
                ? NBMWebRTCPeer.CameraPosition.BACK : NBMWebRTCPeer.CameraPosition.FRONT);
    }

    @Override
    protected void onDestroy() {
        // Local media is stopped before the peer is closed, and both happen before super.onDestroy
        // unregisters the screen from the bus.
        camera.stopLocalMedia();
        camera.close();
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
