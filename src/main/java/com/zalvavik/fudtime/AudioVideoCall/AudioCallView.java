/*
 * Supplies CallScreen with the audio call's fragment, its timer and the price code "1", and passes
 * bus call events on to the shared handling. The speaker button reads the AudioManager's current
 * speakerphone state and sets the opposite.
 */
package com.zalvavik.fudtime.AudioVideoCall;

import android.app.Fragment;
import android.content.Context;
import android.media.AudioManager;

import com.squareup.otto.Subscribe;

import org.json.JSONObject;

/**
 * The audio call screen around AudioCallFragment; the speaker button switches the speakerphone.
 */
public class AudioCallView extends CallScreen implements AudioCallFragment.OnCallEvents {
    @Override
    Fragment fragment() {
        return new AudioCallFragment();
    }

    @Override
    void startStopWatch() {
        AudioCallFragment.startStopWatch();
    }

    @Override
    String callType() {
        return "1";
    }

    @Subscribe
    public void onCallEvent(JSONObject event) {
        callEvent(event);
    }

    @Override
    public void onSpeaker() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setSpeakerphoneOn(!audio.isSpeakerphoneOn());
    }
}
