/*
 * Joins a room as a viewer and shows the remote video across the whole GL view through a WebRTC
 * client. Start builds a WebRtcClient and opens its socket. onSocketCompleted then asks the client
 * to view the room's stream, and onAddRemoteStream attaches the first incoming video track to the
 * full-view renderer. mSocketState tracks how far the session got, so onDestroy can choose between
 * a full teardown through onStopCommunication and only closing the socket. A separate toggle
 * switches the speakerphone on or off through AudioManager.
 */
package com.tellazo.onetomanyapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellazo.onetomanyapp.webrtc.WebRtcClient;
import com.tellazo.onetomanyapp.webrtc.WebRtcConfig;
import com.tellazo.onetomanyapp.webrtc.WebRtcListener;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.Common;

import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class ViewerActivity extends Activity implements WebRtcListener {

    private static final String TAG = "ViewerActivity";
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;
    // 0 until onCreate, then one of WebRtcConfig's socket codes
    private int mSocketState = 0;

    private Button mStartViewerBtn;
    private Button mStopViewerBtn;
    private ImageView mSpeakerSwitchBtn;
    private TextView mViewersCountTxt;
    private GLSurfaceView mViewerGLView;
    private String mRoomId;
    private WebRtcClient mViewerClient;

    /**
     * Shared by the remote renderer's creation and its later update in onAddRemoteStream, so both
     * use the same scaling.
     */
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

    // local and remote render
    private VideoRenderer.Callbacks localRender;
    /**
     * Covers the whole GL view; the first video track of each remote stream is drawn into it.
     */
    private VideoRenderer.Callbacks remoteRender;

    private enum AudioDeviceOutputMode {
        HeadSet,
        SpeakerPhone
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcast_viewer);

        Intent intent = getIntent();
        mRoomId = intent.getStringExtra(MainActivity.EXTRA_ROOM_ID);
        Log.d(TAG, "roomId=" + mRoomId);
        setTitle(getString(R.string.viewer) + "(room: " + mRoomId + ")");

        // permission for camera & microphone
        requestPermissionForCameraAndMicrophone();

        // Set before any client exists, so leaving before Start finds a null client and onDestroy
        // does nothing more.
        mSocketState = WebRtcConfig.SOCKET_NOT_READY;

        // init buttons
        mStartViewerBtn = findViewById(R.id.btnStartViewer);
        mStartViewerBtn.setEnabled(true);
        mStartViewerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startViewer();
            }
        });
        mStopViewerBtn = findViewById(R.id.btnStopViewer);
        // Stop stays disabled until onSocketCompleted, so stopViewer only runs once a client
        // exists.
        mStopViewerBtn.setEnabled(false);
        mStopViewerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopViewer();
            }
        });

        mSpeakerSwitchBtn = findViewById(R.id.btnSpeakerSwitch);
        mSpeakerSwitchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state is the toggle: selected means speakerphone. Each tap
                // flips it and applies the matching output.
                if (mSpeakerSwitchBtn.isSelected()) {
                    mSpeakerSwitchBtn.setSelected(false);
                    setAudioOutputMode(AudioDeviceOutputMode.HeadSet);
                } else {
                    mSpeakerSwitchBtn.setSelected(true);
                    setAudioOutputMode(AudioDeviceOutputMode.SpeakerPhone);
                }
            }
        });

        mViewersCountTxt = findViewById(R.id.tvViewersCount);
        mViewersCountTxt.setText("");

        mViewerGLView = findViewById(R.id.glvViewer);
        mViewerGLView.setPreserveEGLContextOnPause(true);
        mViewerGLView.setKeepScreenOn(true);
        // Binds VideoRendererGui to this view before any renderer is made from it. The local
        // renderer created next has zero width and height, so it takes up none of the view.
        VideoRendererGui.setView(mViewerGLView, null);

        // local and remote render
        localRender = VideoRendererGui.create(
                0, 0,
                0, 0,
                RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, true);


        // This one spans the full view (position 0,0, size 100 by 100 percent) and is not
        // mirrored.
        remoteRender = VideoRendererGui.create(
                0, 0,
                100, 100,
                scalingType, false);

    }

    @Override
    protected void onDestroy() {
        // A connected session is torn down here; any other client only loses its socket.
        if (mSocketState == WebRtcConfig.SOCKET_OPEN_SUCCESS) {
            // onStopCommunication dereferences the client's mWebRTCApp, so it runs only when
            // connected; after onViewerFailed or an earlier stop the state no longer matches.
            onStopCommunication();
        } else if (mViewerClient != null) {
            mViewerClient.disconnectWebSocket();
        }
        super.onDestroy();
    }

    private void startViewer() {
        String server_url = Common.WS_URL;
        // The zero-size local renderer is handed to the client, and each Start builds a new client
        // that replaces any earlier one.
        mViewerClient = new WebRtcClient(this, this, server_url, localRender, WebRtcConfig.CAMERA_WIDTH, WebRtcConfig.CAMERA_HEIGHT);
        mViewerClient.connectWebSocket(server_url);
    }

    private void stopViewer() {
        mViewerClient.stopStream();
    }

    private void requestPermissionForCameraAndMicrophone() {
        // If a rationale should be shown for either permission, only a toast appears; otherwise
        // both are requested in one call.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, R.string.permissions_needed, Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    CAMERA_MIC_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onSocketCompleted() {
        // a screen left while its socket was opening views nothing
        if (isDestroyed()) {
            mViewerClient.disconnectWebSocket();
            return;
        }
        // UI changes are posted to the UI thread, while the state change and viewStream below run
        // at once on whatever thread called this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStartViewerBtn.setEnabled(false);
                mStopViewerBtn.setEnabled(true);
                mViewerGLView.onResume();
                mViewerGLView.setVisibility(View.VISIBLE);
            }
        });

        // Marked connected before viewStream, so leaving the screen from here on takes the full
        // onStopCommunication path.
        mSocketState = WebRtcConfig.SOCKET_OPEN_SUCCESS;
        //When everything is done, start the view
        mViewerClient.viewStream(mRoomId);
    }

    @Override
    public void onSocketFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a toast: Start is never disabled on this screen, so the user can press it
                // again.
                Toast.makeText(ViewerActivity.this, "Socket is not opened", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onStreamCreated() {
        Log.d(TAG, "onStreamCreated");
    }

    @Override
    public void onPresenterFailed(final String errMessage) {
        Log.e(TAG, "onPresenterFailed: " + errMessage);
    }

    @Override
    public void onViewerFailed(final String errMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty message gives no toast, but the session is still shut down
                // below.
                if (!TextUtils.isEmpty(errMessage)) {
                    Toast.makeText(ViewerActivity.this, errMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The error state keeps onDestroy from calling onStopCommunication for this session.
        mSocketState = WebRtcConfig.SOCKET_OPEN_FAIL;
        mViewerClient.setStreamState();
        mViewerClient.stopStream();
    }

    @Override
    public void onStopCommunication() {
        // The peer is closed and mWebRTCApp cleared, then the socket is dropped. The state ends as
        // OPEN_CLOSE so onDestroy won't call this again on the cleared client.
        mViewerClient.mWebRTCApp.nbmWebRTCPeer.close();
        mViewerClient.mWebRTCApp = null;
        mViewerClient.disconnectWebSocket();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStartViewerBtn.setEnabled(true);
                mStopViewerBtn.setEnabled(false);
                mViewerGLView.onPause();
                mViewerGLView.setVisibility(View.INVISIBLE);
            }
        });

        mSocketState = WebRtcConfig.SOCKET_OPEN_CLOSE;
    }

    @Override
    public void onAddRemoteStream(final MediaStream remoteStream) {
        //work only on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                mViewerGLView.onResume();
                mViewerGLView.setVisibility(View.VISIBLE);

                // Only the first video track is drawn, and a stream with no video tracks makes
                // get(0) throw. The update then reapplies the full-view layout and scaling to the
                // renderer.
                remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
                VideoRendererGui.update(remoteRender, 0, 0, 100, 100,
                        scalingType, false);
            }
        });
    }

    @Override
    public void onRemoveRemoteStream() {
        //work only on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    private boolean setAudioOutputMode(AudioDeviceOutputMode mode) {
        // Both modes switch to MODE_IN_COMMUNICATION and differ only in the speakerphone flag. The
        // result is false for either mode, and the click handler ignores it.
        AudioManager audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
        switch (mode) {
            case HeadSet:
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
                break;
            case SpeakerPhone:
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
                break;
        }
        return false;
    }
}
