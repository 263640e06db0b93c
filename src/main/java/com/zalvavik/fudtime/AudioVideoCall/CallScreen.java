package com.zalvavik.fudtime.AudioVideoCall;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.squareup.otto.Bus;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.Common;

import org.json.JSONObject;

/**
 * What the audio and the video call screens share. The timer starts when the call connects: at
 * once for the side that accepted it, when the peer's Accept arrives for the side that placed it.
 * The peer's Reject or callEnd closes the screen; hanging up ends the call for the peer and charges
 * it when it lasted.
 */
abstract class CallScreen extends Activity {
    final Bus bus = AppController.getInstance().getBus();
    String peer, callId;
    private boolean connected, ended;

    /** The call's fragment, given the screen's extras. */
    abstract Fragment fragment();

    abstract void startStopWatch();

    /** "1" for audio, "2" for video, as the server prices them. */
    abstract String callType();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_view);
        peer = getIntent().getStringExtra("CallerId");
        callId = getIntent().getStringExtra("org.appspot.apprtc.ROOMID");
        // the duration is this call's, counted from when it connects: a call that never does is not charged
        Common.CALL_DURATION = 0L;
        Fragment fragment = fragment();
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
        startStopWatch();
    }

    /** What the peer's side of this call did, from the bus. */
    void callEvent(JSONObject event) {
        if (!callId.equals(event.optString("call_id"))) return;
        String name = event.optString("eventName");
        if (name.equals("CallEvent2") && event.optString("status").equals("Accept")) {
            if (!connected) connect();
        } else if (name.equals("callEnd") || (name.equals("CallEvent2") && event.optString("status").equals("Reject"))) {
            ended = true;
            finish();
        }
    }

    public void onCallHangUp(Long duration) {
        if (ended) return;
        ended = true;
        CallingApis.sendCallEndEvent(this, peer, callId);
        if (duration > 0) CallingApis.chargeForCall(this, callType(), peer, duration);
        finish();
    }

    public void onMute() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setMicrophoneMute(!audio.isMicrophoneMute());
    }

    @Override
    protected void onDestroy() {
        bus.unregister(this);
        super.onDestroy();
    }
}
