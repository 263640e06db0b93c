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

/**
 * The audio call screen around AudioCallFragment. The timer starts when the call connects: at once
 * for the side that accepted it, when the peer's Accept arrives for the side that placed it. The
 * peer's Reject or callEnd closes it; hanging up ends the call for the peer and charges it.
 */
public class AudioCallView extends Activity implements AudioCallFragment.OnCallEvents {
    private final Bus bus = AppController.getInstance().getBus();
    String peer, callId;
    private boolean connected, ended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_view);
        peer = getIntent().getStringExtra("CallerId");
        callId = getIntent().getStringExtra("org.appspot.apprtc.ROOMID");
        AudioCallFragment fragment = new AudioCallFragment();
        fragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().add(R.id.call_fragment_container, fragment).commit();
        bus.register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!connected && callId != null && callId.equals(CallingApis.acceptedCallId)) connect();
    }

    private void connect() {
        connected = true;
        AudioCallFragment.startStopWatch();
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
    public void onCallHangUp(Long callDuration) {
        if (ended) return;
        ended = true;
        CallingApis.sendCallEndEvent(this, peer, callId);
        if (callDuration > 0) CallingApis.chargeForCall(this, "1", peer, callDuration);
        finish();
    }

    @Override
    public void onMute() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setMicrophoneMute(!audio.isMicrophoneMute());
    }

    @Override
    public void onSpeaker() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setSpeakerphoneOn(!audio.isSpeakerphoneOn());
    }

    @Override
    protected void onDestroy() {
        bus.unregister(this);
        super.onDestroy();
    }
}
