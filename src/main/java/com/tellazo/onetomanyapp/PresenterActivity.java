/*
 * Publishes the device's camera and microphone to a room through a WebRTC client and shows the
 * preview across the whole GL view. Start builds a WebRtcClient and opens its web socket. The
 * client then calls back through WebRtcListener, and onSocketCompleted asks it to create the
 * stream for the room. mSocketState records how far the session got, and onDestroy reads it to
 * choose between a full teardown through onStopCommunication and only closing the socket. Button
 * enabling and GL view visibility follow the same callbacks, with UI changes posted through
 * runOnUiThread.
 */
package com.tellazo.onetomanyapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

public class PresenterActivity extends Activity implements WebRtcListener {

    private static final String TAG = "PresenterActivity";
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;
    // 0 until onCreate, then one of WebRtcConfig's socket codes
    private int mSocketState = 0;

    private Button mStartPresenterBtn;
    private Button mStopPresenterBtn;
    private TextView mViewCountTxt;
    private GLSurfaceView mPresenterGLView;
    private VideoRenderer.Callbacks mLocalRender;
    private String mRoomId;
    private WebRtcClient mPresenterClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcast_presenter);

        Intent intent = getIntent();
        mRoomId = intent.getStringExtra(MainActivity.EXTRA_ROOM_ID);
        Log.d(TAG, "roomId=" + mRoomId);
        setTitle(getString(R.string.presenter) + "(" + mRoomId + ")");

        // permission for camera & microphone
        requestPermissionForCameraAndMicrophone();

        // Set before any client exists, so leaving the screen before Start finds a null client and
        // onDestroy does nothing more.
        mSocketState = WebRtcConfig.SOCKET_NOT_READY;

        // init buttons
        mStartPresenterBtn = findViewById(R.id.btnStartPresenter);
        mStartPresenterBtn.setEnabled(true);
        mStartPresenterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPresenter();
            }
        });
        mStopPresenterBtn = findViewById(R.id.btnStopPresenter);
        // Stop stays disabled until onSocketCompleted, so stopPresenter only runs once a client
        // has been created.
        mStopPresenterBtn.setEnabled(false);
        mStopPresenterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPresenter();
            }
        });

        mViewCountTxt = findViewById(R.id.tvViewCount);
        mViewCountTxt.setText("");

        mPresenterGLView = findViewById(R.id.glvPresenter);
        // Keeping the EGL context lets onStopCommunication and onSocketCompleted pause and resume
        // the view without rebuilding its GL state.
        mPresenterGLView.setPreserveEGLContextOnPause(true);
        mPresenterGLView.setKeepScreenOn(true);
        // Binds VideoRendererGui to this view before any renderer is made from it, with no
        // callback for when the context is ready. The local renderer created next covers the whole
        // view (position 0,0, size 100 by 100 percent) and is mirrored.
        VideoRendererGui.setView(mPresenterGLView, null);

        // local render
        mLocalRender = VideoRendererGui.create(
                0, 0,
                100, 100,
                RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_presenter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the camera-switch item is handled, and it does nothing until a client exists;
        // either way the superclass supplies the return value.
        switch (item.getItemId()) {
            case R.id.action_switch:
                if (mPresenterClient != null) {
                    mPresenterClient.switchCamera();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A connected session is torn down here; any other client only loses its socket.
        if (mSocketState == WebRtcConfig.SOCKET_OPEN_SUCCESS) {
            // onStopCommunication dereferences the client's mWebRTCApp, so it runs only in the
            // connected state; after onPresenterFailed or an earlier stop the state is no longer
            // OPEN_SUCCESS.
            onStopCommunication();
        } else if (mPresenterClient != null) {
            mPresenterClient.disconnectWebSocket();
        }
        super.onDestroy();
    }

    private void startPresenter() {
        String server_url = Common.WS_URL;
        // A new client is built on every Start and replaces any earlier one; its capture width and
        // height come from WebRtcConfig.
        mPresenterClient = new WebRtcClient(this, this, server_url, mLocalRender, WebRtcConfig.CAMERA_WIDTH, WebRtcConfig.CAMERA_HEIGHT);
        mPresenterClient.connectWebSocket(server_url);
        // one client at a time: Start comes back when this one fails or stops
        mStartPresenterBtn.setEnabled(false);
    }

    private void stopPresenter() {
        mPresenterClient.stopStream();
    }

    private void requestPermissionForCameraAndMicrophone() {
        // If a rationale should be shown for either permission, only a toast appears and nothing
        // is requested; otherwise both permissions are requested together.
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
        // a screen left while its socket was opening streams nothing
        if (isDestroyed()) {
            mPresenterClient.disconnectWebSocket();
            return;
        }
        // UI changes are posted to the UI thread, whichever thread the client calls this from,
        // while the state change and createStream below run at once on the calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStartPresenterBtn.setEnabled(false);
                mStopPresenterBtn.setEnabled(true);
                mPresenterGLView.onResume();
                mPresenterGLView.setVisibility(View.VISIBLE);
            }
        });

        // Marked connected before createStream, so leaving the screen from here on takes the full
        // onStopCommunication path.
        mSocketState = WebRtcConfig.SOCKET_OPEN_SUCCESS;
        //Create the stream!
        mPresenterClient.createStream(mRoomId);
    }

    @Override
    public void onSocketFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PresenterActivity.this, "Socket is not opened", Toast.LENGTH_LONG).show();
                // Start comes back so the user can retry with a new client, and mSocketState is
                // left as it was.
                mStartPresenterBtn.setEnabled(true);
            }
        });
    }

    @Override
    public void onStreamCreated() {
        Log.d(TAG, "onStreamCreated");
    }

    @Override
    public void onPresenterFailed(final String errMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(errMessage)) {
                    Toast.makeText(PresenterActivity.this, errMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The error state keeps onDestroy from calling onStopCommunication for this session.
        mSocketState = WebRtcConfig.SOCKET_OPEN_FAIL;
        mPresenterClient.setStreamState();
        mPresenterClient.stopStream();
    }

    @Override
    public void onViewerFailed(String errMessage) {
        Log.e(TAG, "onViewerFailed: " + errMessage);
    }

    @Override
    public void onStopCommunication() {
        // Local media stops before the peer closes. Then mWebRTCApp is cleared and the socket
        // dropped, and the state ends as OPEN_CLOSE so onDestroy won't come back here on the
        // cleared client.
        mPresenterClient.mWebRTCApp.nbmWebRTCPeer.stopLocalMedia();
        mPresenterClient.mWebRTCApp.nbmWebRTCPeer.close();
        mPresenterClient.mWebRTCApp = null;
        mPresenterClient.disconnectWebSocket();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStartPresenterBtn.setEnabled(true);
                mStopPresenterBtn.setEnabled(false);
                mPresenterGLView.onPause();
                mPresenterGLView.setVisibility(View.INVISIBLE);
            }
        });

        mSocketState = WebRtcConfig.SOCKET_OPEN_CLOSE;
    }

    @Override
    public void onAddRemoteStream(MediaStream stream) {
        Log.d(TAG, "onAddRemoteStream");
    }

    @Override
    public void onRemoveRemoteStream() {
        Log.d(TAG, "onRemoveRemoteStream");
    }
}
