/*
 * Callbacks the host implements to learn socket results, stream creation, presenter or viewer
 * refusals, stops and remote streams.
 */
package com.tellazo.onetomanyapp.webrtc;

import org.webrtc.MediaStream;

public interface WebRtcListener {
    void onAddRemoteStream(MediaStream stream);

    void onRemoveRemoteStream();

    void onSocketCompleted();

    void onSocketFailed();

    void onStreamCreated();

    void onPresenterFailed(String error);

    void onViewerFailed(String error);

    void onStopCommunication();
}
