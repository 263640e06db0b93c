/*
 * Wraps one NBMWebRTCPeer connection whose id, "presenter" or "viewer", is fixed by generateOffer.
 * processAnswer and addRemoteIceCandidate reuse that id, so generateOffer must be called before
 * either. The peer's callbacks turn the local offer and each local ICE candidate into JSON
 * messages tagged with the stored room id and send them through the client. Remote stream events
 * are passed to the client's listener.
 */
package com.tellazo.onetomanyapp.webrtc;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;

import fi.vtt.nubomedia.webrtcpeerandroid.NBMWebRTCPeer;

/**
 * One presenter or viewer session of a WebRtcClient: the peer's offer and ICE candidates go out
 * through the client's socket, the answer and remote candidates come back to the peer, and the
 * remote stream is passed on to the client's listener.
 */
public class KurentoWebRtcApp implements NBMWebRTCPeer.Observer {
    private static final String TAG = "KurentoWebRtcApp";

    public boolean isCreator;
    public NBMWebRTCPeer nbmWebRTCPeer;

    private final WebRtcClient client;
    private String roomId;
    /**
     * Set by generateOffer and used for every later call into the peer; it is null until then.
     */
    private String connectionId;

    public KurentoWebRtcApp(Context ctx, WebRtcClient client, VideoRenderer.Callbacks localRender, int width, int height, boolean backCamera) {
        this.client = client;
        nbmWebRTCPeer = new NBMWebRTCPeer(ctx, localRender, width, height, position(backCamera), this);
    }

    public void generateOffer(String roomId, boolean presenter) {
        // The room id is stored before the offer is requested because onLocalSdpOfferGenerated and
        // onIceCandidate read it when the peer calls back.
        this.roomId = roomId;
        connectionId = presenter ? "presenter" : "viewer";
        nbmWebRTCPeer.generateOffer(connectionId, presenter);
    }

    public void processAnswer(String sdpAnswer) {
        nbmWebRTCPeer.processAnswer(new SessionDescription(SessionDescription.Type.ANSWER, sdpAnswer), connectionId);
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        nbmWebRTCPeer.addRemoteIceCandidate(candidate, connectionId);
    }

    public void setCamera(boolean backCamera) {
        nbmWebRTCPeer.selectCameraPosition(position(backCamera));
    }

    private static NBMWebRTCPeer.CameraPosition position(boolean backCamera) {
        return backCamera ? NBMWebRTCPeer.CameraPosition.BACK : NBMWebRTCPeer.CameraPosition.FRONT;
    }

    @Override
    public void onLocalSdpOfferGenerated(SessionDescription offer, String connectionId) {
        try {
            JSONObject message = new JSONObject();
            // The message id is the connection id, so the server receives "presenter" or "viewer"
            // as the kind of request.
            message.put("id", connectionId);
            message.put("roomId", roomId);
            message.put("sdpOffer", offer.description);
            client.sendMessage(message.toString());
        } catch (JSONException e) {
            Log.e(TAG, "offer", e);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate, String connectionId) {
        try {
            JSONObject c = new JSONObject();
            // The candidate's three fields go into a nested object under the WebRTC names
            // candidate, sdpMid and sdpMLineIndex.
            c.put("candidate", candidate.sdp);
            c.put("sdpMid", candidate.sdpMid);
            c.put("sdpMLineIndex", candidate.sdpMLineIndex);
            JSONObject message = new JSONObject();
            message.put("id", "onIceCandidate");
            message.put("roomId", roomId);
            message.put("candidate", c);
            client.sendMessage(message.toString());
        } catch (JSONException e) {
            Log.e(TAG, "candidate", e);
        }
    }

    @Override
    public void onRemoteStreamAdded(MediaStream stream, String connectionId) {
        // The stream goes straight to the client's listener; the connection id is not checked.
        client.mListener.onAddRemoteStream(stream);
    }

    @Override
    public void onRemoteStreamRemoved(MediaStream stream, String connectionId) {
        client.mListener.onRemoveRemoteStream();
    }
}
