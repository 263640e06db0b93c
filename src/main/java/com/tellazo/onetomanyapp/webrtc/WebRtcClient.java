/*
 * Runs the signaling for one-to-many streaming over a WebSocket. It connects to the server, then
 * starts a presenter or viewer session by building a KurentoWebRtcApp and asking it to generate an
 * offer. Incoming JSON messages are dispatched by their "id" field to handlers that apply the SDP
 * answer, add remote ICE candidates or forward a stop. A call state moves between none, processing
 * and stream, and it decides which calls take effect. Results reach the host through
 * WebRtcListener, and the socket must be connected before a stream is created or viewed.
 */
package com.tellazo.onetomanyapp.webrtc;

import android.content.Context;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.VideoRenderer;

public class WebRtcClient {
    private final static String TAG = "WebRtcClient";

    /**
     * Ping interval in milliseconds, applied once the socket connects; TIMEOUT is the connection
     * timeout in milliseconds, used for both the first connect and reconnect.
     */
    private static final int INTERVAL = 10000;
    private static final int TIMEOUT = 30000;

    /**
     * NONE means idle or disconnected, PROCESSING covers connecting, negotiating or stopping, and
     * STREAM is set once the server accepts the offer.
     */
    private static final int CALL_STATE_NONE = 0;
    private static final int CALL_STATE_PROCESSING = 1;
    private static final int CALL_STATE_STREAM = 2;

    public KurentoWebRtcApp mWebRTCApp;

    private Context mContext;
    public WebRtcListener mListener;
    private String mServerUrl;
    /**
     * mSocket is assigned only in onConnected, so it stays null until the first successful
     * connect; volatile because the adapter callbacks run on the WebSocket library's own threads.
     */
    private volatile WebSocket mSocket;
    private volatile WebSocketState mSocketConnState;
    private VideoRenderer.Callbacks mLocalRender;

    /**
     * Written by adapter callbacks and read by the isXState methods from caller threads, hence
     * volatile.
     */
    private volatile int mCallState = CALL_STATE_NONE;
    /**
     * Passed to every new session and flipped by switchCamera; starts false.
     */
    private boolean backCamera = false;

    private int mVideoWidth;
    private int mVideoHeight;

    public WebRtcClient(Context context, WebRtcListener listener, String ws_server, VideoRenderer.Callbacks localRender, int width, int height) {
        mContext = context;
        mListener = listener;
        mLocalRender = localRender;
        mVideoWidth = width;
        mVideoHeight = height;
        mServerUrl = ws_server;
        mSocketConnState = WebSocketState.CREATED;
        mCallState = CALL_STATE_NONE;
    }

    /**
     * Silently drops the message when no socket has connected yet or the socket is not open;
     * nothing is queued or reported.
     */
    void sendMessage(String message) {
        if (null == mSocket || !mSocket.isOpen()) {
            return;
        }
        Log.i(TAG, "WSS Send message: " + message);
        mSocket.sendText(message);
    }

    /**
     * Needs both a stored socket and the tracked state OPEN; mSocket is never cleared after a
     * disconnect, so the state check is what turns this false.
     */
    public boolean isSocketOpen() {
        return mSocket != null && mSocketConnState == WebSocketState.OPEN;
    }

    public boolean isProgressState() {
        return mCallState == CALL_STATE_PROCESSING;
    }

    public boolean isStreamState() {
        return mCallState == CALL_STATE_STREAM;
    }

    public void setStreamState() {
        mCallState = CALL_STATE_STREAM;
    }

    public boolean isNoneState() {
        return mCallState == CALL_STATE_NONE;
    }

    /**
     * Returns null on success, or a reason string when nothing started. PROCESSING does not block
     * a new start, so a second call during negotiation replaces mWebRTCApp with a fresh session.
     */
    public String createStream(String roomId) {
        String message = null;
        if (!isSocketOpen()) {
            message = "Presenter socket is not opened.";
            Log.e(TAG, message);
            mCallState = CALL_STATE_NONE;
        } else if (mCallState == CALL_STATE_STREAM) {
            message = "Broadcast is already started.";
            Log.w(TAG, message);
        } else {
            mCallState = CALL_STATE_PROCESSING;
            mWebRTCApp = new KurentoWebRtcApp(mContext, this, mLocalRender, mVideoWidth, mVideoHeight, backCamera);
            // Only the presenter session is flagged as creator; viewStream does not set this flag.
            mWebRTCApp.isCreator = true;
            mWebRTCApp.generateOffer(roomId, true);
        }
        return message;
    }

    public String viewStream(String roomId) {
        String message = null;
        if (!isSocketOpen()) {
            message = "Viewer socket is not opened.";
            Log.e(TAG, message);
            mCallState = CALL_STATE_NONE;
        } else if (mCallState == CALL_STATE_STREAM) {
            message = "Viewer is already started.";
            Log.w(TAG, message);
        } else {
            mCallState = CALL_STATE_PROCESSING;
            mWebRTCApp = new KurentoWebRtcApp(mContext, this, mLocalRender, mVideoWidth, mVideoHeight, backCamera);
            mWebRTCApp.generateOffer(roomId, false);
        }
        return message;
    }

    /**
     * Acts only in STREAM: it marks PROCESSING, asks the server to stop, then notifies the
     * listener. If the socket is closed, sendMessage drops the stop request but the listener is
     * still notified. The state stays PROCESSING until a later response or onDisconnected changes
     * it.
     */
    public String stopStream() {
        String message = null;
        if (mCallState == CALL_STATE_PROCESSING || mCallState == CALL_STATE_NONE) {
            message = "Already is stopped.";
            Log.w(TAG, message);
        } else {
            mCallState = CALL_STATE_PROCESSING;

            try {
                JSONObject request = new JSONObject();
                request.put("id", "stop");
                sendMessage(request.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            stopCommunication();
        }
        return message;
    }

    public void switchCamera() {
        if (backCamera) {
            backCamera = false;
        } else {
            backCamera = true;
        }
        if (mWebRTCApp != null) {
            mWebRTCApp.setCamera(backCamera);
        }
    }

    /**
     * The platform default context is fetched even when trustAll replaces it, so a
     * NoSuchAlgorithmException from it fails the whole call.
     */
    private WebSocketFactory getFactory(boolean trustAll) throws NoSuchAlgorithmException {
        SSLContext context = SSLContext.getDefault();

        WebSocketFactory factory = new WebSocketFactory();

        if (trustAll) {
            // Accepts any server certificate without validation.
            factory.setSSLContext(NaiveSSLContext.getInstance("TLS"));
        }else{
            factory.setSSLContext(context);
        }

        return factory;
    }

    /**
     * Returns true also when a connection is already in progress or open, since that branch only
     * logs; returns false only when building or starting the socket throws. The handshake's
     * outcome arrives later through onSocketCompleted or onSocketFailed.
     */
    public boolean connectWebSocket(String wssUrl) {
        Log.i(TAG, "connect called: " + wssUrl);
        boolean result = true;

        if (mSocketConnState == WebSocketState.CONNECTING || mSocketConnState == WebSocketState.OPEN) {
            Log.e(TAG, "WebSocket is already connected.");
        } else {
            mSocketConnState = WebSocketState.CONNECTING;
            mCallState = CALL_STATE_PROCESSING;

            Log.i(TAG, "Connecting WebSocket to: " + wssUrl);

            try {
                // The socket itself is stored once the connection is established (see onConnected).
                getFactory(false).setConnectionTimeout(TIMEOUT).createSocket(wssUrl).addListener(wsAdapter).addExtension("permessage-deflate").connectAsynchronously();
            } catch (Exception ex) {
                Log.e(TAG, "WebSocket connection error: " + ex.getMessage());
                mSocketConnState = WebSocketState.CLOSED;
                mCallState = CALL_STATE_NONE;
                result = false;
            }
        }
        return result;
    }

    /**
     * This only acts after an earlier successful connect, because it rebuilds from the stored
     * socket; without one it returns false.
     */
    public boolean reconnect() {
        boolean result = false;
        if (mSocket != null) {
            mSocketConnState = WebSocketState.CONNECTING;
            mCallState = CALL_STATE_PROCESSING;
            try {
                // recreate builds a new socket with the stored socket's URL, listeners and
                // extensions, because a WebSocket instance cannot be connected twice.
                mSocket.recreate(TIMEOUT).connectAsynchronously();
            } catch (Exception ex) {
                Log.e(TAG, "WebSocket reconnect error: " + ex.getMessage());
                mSocketConnState = WebSocketState.CLOSED;
                mCallState = CALL_STATE_NONE;
                return result;
            }
        }
        // True whenever a socket existed and the asynchronous start did not throw; the exception
        // branch above returns false.
        return mSocket != null;
    }

    public void disconnectWebSocket() {
        if (mSocket != null) {
            mSocket.disconnect();
        }
    }

    /**
     * Shared by every socket built here; the callbacks keep mSocketConnState current and pass
     * outcomes to mListener.
     */
    private WebSocketAdapter wsAdapter = new WebSocketAdapter() {
        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
            super.onStateChanged(websocket, newState);
            Log.d(TAG, "onStateChanged: WebSocket state has been changed to -> " + newState.name());
            mSocketConnState = newState;
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            super.onConnected(websocket, headers);
            Log.d(TAG, "onConnected: WebSocket connection opened");
            mSocket = websocket;
            // Sends a ping every 10 seconds (INTERVAL ms) to keep the connection alive.
            mSocket.setPingInterval(INTERVAL);
            mListener.onSocketCompleted();
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            super.onConnectError(websocket, exception);
            Log.e(TAG, "onConnectError" + exception.getMessage());
            mListener.onSocketFailed();
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            Log.i(TAG, "onDisconnected");
            // Any disconnect resets the call to NONE, and no listener callback is made here.
            mCallState = CALL_STATE_NONE;
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            super.onTextMessage(websocket, text);
            Log.i(TAG, "WSS Received message: " + text);

            // A parse failure leaves parsedMessage null. Messages without an id are logged and
            // ignored; for example {"response":"accepted"} alone is dropped.
            JSONObject parsedMessage = null;
            try {
                parsedMessage = new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (parsedMessage == null || !parsedMessage.has("id")) {
                Log.e(TAG, "Invalid JSON: " + text);
                return;
            }

            String messageId = parsedMessage.getString("id");

            switch (messageId) {
                case "presenterResponse":
                    presenterResponse(parsedMessage);
                    break;
                case "viewerResponse":
                    viewerResponse(parsedMessage);
                    break;
                case "stopCommunication":
                    stopCommunication();
                    break;
                case "iceCandidate":
                    iceCandidate(parsedMessage);
                    break;
                default:
                    Log.w(TAG, "JSON Request not handled");
            }
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
            super.onError(websocket, cause);
            Log.e(TAG, "onError: " + cause.getMessage());
            mListener.onSocketFailed();
        }

        @Override
        public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
            super.onUnexpectedError(websocket, cause);
            Log.e(TAG, "onUnexpectedError: " + cause.getMessage());
            mListener.onSocketFailed();
        }
    };

    /**
     * Applies the server's answer when response equals "accepted" in any letter case; otherwise it
     * reports the optional message field, or an empty string when that field is absent. A missing
     * response or sdpAnswer key throws JSONException and is reported as "Invalid Signal!".
     * onStreamCreated fires before the state becomes STREAM, so isStreamState() is false during
     * that callback.
     */
    private void presenterResponse(JSONObject parsedMessage) {
        try {
            if (parsedMessage.getString("response").equalsIgnoreCase("accepted")) {
                String sdpAnswer = parsedMessage.getString("sdpAnswer");
                mWebRTCApp.processAnswer(sdpAnswer);
                mListener.onStreamCreated();
                mCallState = CALL_STATE_STREAM;
            } else {
                String msg_response = "";
                if (parsedMessage.has("message")) {
                    msg_response = parsedMessage.getString("message");
                }
                mListener.onPresenterFailed(msg_response);

                mCallState = CALL_STATE_NONE;
            }
        } catch (JSONException e) {
            mListener.onPresenterFailed("Invalid Signal!");
            mCallState = CALL_STATE_NONE;

            e.printStackTrace();
        }
    }

    /**
     * Works like presenterResponse but has no success callback; on acceptance only the state
     * changes to STREAM.
     */
    private void viewerResponse(JSONObject parsedMessage) {
        try {
            if (parsedMessage.getString("response").equalsIgnoreCase("accepted")) {
                String sdpAnswer = parsedMessage.getString("sdpAnswer");
                mWebRTCApp.processAnswer(sdpAnswer);
                mCallState = CALL_STATE_STREAM;
            } else {
                String msg_response = "";
                if (parsedMessage.has("message")) {
                    msg_response = parsedMessage.getString("message");
                }

                mListener.onViewerFailed(msg_response);
                mCallState = CALL_STATE_NONE;
            }
        } catch (JSONException e) {
            mListener.onViewerFailed("Invalid Signal!");
            mCallState = CALL_STATE_NONE;

            e.printStackTrace();
        }
    }

    /**
     * Expects candidate to be an object holding sdpMid, sdpMLineIndex and candidate. If any key is
     * missing, the candidate is dropped after the stack trace is printed, and nothing is reported.
     */
    private void iceCandidate(JSONObject parsedMessage) {
        if (parsedMessage != null) {
            IceCandidate candidate = null;
            try {
                JSONObject signal = parsedMessage.getJSONObject("candidate");

                String sdpMid = signal.getString("sdpMid");
                int sdpMLineIndex = signal.getInt("sdpMLineIndex");
                String sdp = signal.getString("candidate");

                candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                mWebRTCApp.addRemoteIceCandidate(candidate);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reached both from the server's stopCommunication message and from a local stopStream; it
     * only notifies the listener and leaves the call state and the session as they are.
     */
    private void stopCommunication() {
        mListener.onStopCommunication();
    }
}
