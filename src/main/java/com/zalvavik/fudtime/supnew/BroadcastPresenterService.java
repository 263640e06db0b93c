/*
 * Runs a floating overlay panel that shows the local camera preview and publishes it as a WebRTC
 * presenter stream for the room id passed in the start intent. onStartCommand builds the overlay
 * window and wires drag and click handling. LinkToUI then creates the local renderer, and only
 * after that does startPresenter build the client with it. startPresenter opens the signalling
 * socket, and onSocketCompleted creates the stream once the socket connects. A wake lock keeps the
 * screen on, and a once-a-second handler tears everything down when the app leaves the foreground
 * or the screen turns off. A tap that does not become a drag stops the broadcast, and the zoom
 * button toggles the panel size.
 */
package com.zalvavik.fudtime.supnew;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellazo.onetomanyapp.webrtc.WebRtcClient;
import com.tellazo.onetomanyapp.webrtc.WebRtcConfig;
import com.tellazo.onetomanyapp.webrtc.WebRtcListener;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.Common;

import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class BroadcastPresenterService extends Service implements View.OnClickListener ,WebRtcListener {

	WebRtcClient mPresenterClient;
	/**
	 * Pixel offset of 108dp from the top of the screen, used at creation and restored whenever the
	 * panel is zoomed.
	 */
	int ystart;
	private GLSurfaceView mPresenterGLView;
	private String presenter_roomid;
	private VideoRenderer.Callbacks mLocalRender;
	boolean moved;
	/**
	 * Set on touch down and cleared once the panel has moved more than 10px; onClick stops the
	 * broadcast only while it is still true, so dragging the panel does not end the stream.
	 */
	boolean clicked;
	String roomid;
	ActivityManager am ;
	WindowManager windowManager;
	View broadcast_view,help;
	LayoutInflater inflater;
	/**
	 * Window params of the overlay, shared by the touch handler and the zoom button; because
	 * gravity is TOP|RIGHT, x is the distance from the right edge.
	 */
	private WindowManager.LayoutParams paramsF;
	boolean zoomed;
	private PowerManager.WakeLock wl;
	PowerManager pm;
	/**
	 * True from onStartCommand until onDestroy; static so other code can check whether a broadcast
	 * panel exists without a reference to the service.
	 */
	public static boolean running = false;

	/**
	 * Intent extra key under which the room id to broadcast is passed.
	 */
	public static String id = "BROADCASTROOM";

	private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		running = true;
		zoomed = false;
		try{
			// A sticky restart delivers a null intent; the resulting exception stops the service
			// instead of building a panel with no room.
			roomid = intent.getStringExtra(id);
		}catch (Exception e){stopSelf(); return Service.START_STICKY;}

		am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

		Log.w(TAG, "Create floating window!");
		windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		broadcast_view = LayoutInflater.from(this).inflate(R.layout.broadcastflyer,null);
		// Placeholder size only; addView below installs the window params that set the real size.
		RelativeLayout.LayoutParams layprms = new RelativeLayout.LayoutParams(10,10);
		broadcast_view.setLayoutParams(layprms);
		broadcast_view.findViewById(R.id.btn_zoom).setOnClickListener(this);
		help = broadcast_view.findViewById(R.id.helptext);

		Display display = ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		WindowManager.LayoutParams paramsF = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		paramsF.gravity = Gravity.TOP | Gravity.RIGHT;
		paramsF.x = 0;
		// Converts 108dp to pixels for this screen density, e.g. 216px at density 2.0.
		float py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,108,getResources().getDisplayMetrics());

		paramsF.y = (int)py;
		ystart = (int)py;
		// Sizes the panel from the screen's short side: on a 1080x1920 portrait screen the height
		// is 1080/3 = 360 and the width is 1080/2.5 = 432.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			paramsF.height = size.y/3;
			paramsF.width = (int) ( size.y /2.5f);
		} else {
			paramsF.height = size.x/3;
			paramsF.width = (int)(size.x / 2.5f);
		}
		// Kept in the field so the touch handler and onClick move the same params object that was
		// added.
		this.paramsF = paramsF;
		windowManager.addView(broadcast_view, paramsF);
		Log.w(TAG, "BROADCAST panel created!");

		try{
			broadcast_view.setOnTouchListener(new View.OnTouchListener() {
				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;
				boolean mHasDoubleClicked;
				long lastPressTime;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Display display = ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
					Point p = new Point();
					display.getSize(p);

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: {
							clicked = true;
							moved= false;
							long pressTime = System.currentTimeMillis();

							// If double click...
							if (pressTime - lastPressTime <= 300) {
								mHasDoubleClicked = true;
							}
							else {// If not double click....
								mHasDoubleClicked = false;
							}
							lastPressTime = pressTime;
							// Records the window position and raw finger position at press; each
							// move is computed relative to these.
							initialX = paramsF.x;
							initialY = paramsF.y;
							initialTouchX = event.getRawX();
							initialTouchY = event.getRawY();
						} break;
						case MotionEvent.ACTION_UP:
							initialTouchX = event.getRawX();
							initialTouchY = event.getRawY();
							break;
						case MotionEvent.ACTION_MOVE:
							// Measures how far the window has travelled since the press, not the
							// finger; beyond 10px on either axis the gesture counts as a drag.
							if (Math.abs(initialX - paramsF.x) > 10 ||
									Math.abs(initialY -  paramsF.y) > 10) {
								clicked = false;
							}
							// The x delta is negated because x counts from the right edge: moving
							// the finger 50px left raises x by 50, which moves the panel left.
							paramsF.x = initialX + (int) (-(event.getRawX() - initialTouchX));
							paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
							// Clamps the offsets to the range from 0 to the screen width and
							// height.
							if (paramsF.x <  0)
								paramsF.x = 0;
							if (paramsF.y < 0)
								paramsF.y = 0;
							if (paramsF.x > p.x)
								paramsF.x = p.x;
							if (paramsF.y > p.y)
								paramsF.y = p.y;
							windowManager.updateViewLayout(broadcast_view, paramsF);
							break;
					}


					// Returning false lets the view's own click handling still run after the touch
					// ends, which is how taps reach onClick.
					return false;
				}
			});
			Log.w(TAG, "BROADCAST panel on touch listener OK!");
		}catch (Exception e){
			Log.w(TAG, "BROADCAST panel on touch listener FAILED!");
		}

		broadcast_view.setClickable(true);
		broadcast_view.setOnClickListener(this);
		LinkToUI(broadcast_view);
		startPresenter(roomid, this);

		// Hides the help text four seconds after the panel appears.
		help.postDelayed(new Runnable() {
			@Override
			public void run() {
				help.setVisibility(View.GONE);
			}
		},4000);
		 pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it bright while
		// broadcasting; onDestroy releases it.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "broadcastlock");
		wl.acquire();
		// Checks every second; stops broadcasting once the app leaves the foreground or the screen turns off
		new Handler() {
			public void handleMessage(Message msg) {

				boolean isFront = (AppController.getInstance() != null && AppController.getInstance()
						.isForeground());

				// The stop branch posts no new message, so the polling loop ends there; otherwise
				// the next check is scheduled one second later.
				if (!isFront || !pm.isScreenOn()){
					stopPresenter();
					stopSelf();
					mPresenterClient = null;
				} else {
					this.sendEmptyMessageDelayed(0, 1000);
				}
			}
		}.sendEmptyMessageDelayed(0, 1000);

		return START_STICKY;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_zoom){
			WindowManager.LayoutParams prms = (WindowManager.LayoutParams)broadcast_view.getLayoutParams();
			Point pt = new Point();
			Display disp = windowManager.getDefaultDisplay();

			zoomed = !zoomed;
			Resources res = getResources();
			Point size = new Point();

			disp.getSize(size);

			// Zoomed, the panel fills the full width and three quarters of the height (1080x1920
			// gives 1080x1440) and returns to the right edge at ystart.
			if(zoomed){
				prms.width = size.x;
				prms.height = size.y * 3 / 4;
				paramsF.x = 0;
				paramsF.y = ystart;
			}else{
				// Un-zooming restores the same short-side sizing used in onStartCommand.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					prms.height = size.y/3;
					prms.width = (int) ( size.y /2.5f);
				} else {
					prms.height = size.x/3;
					prms.width = (int)(size.x / 2.5f);
				}
			}

			broadcast_view.setLayoutParams(prms);
			windowManager.updateViewLayout(broadcast_view, paramsF);
			return;
		}

		// A tap stops the broadcast only if the touch never became a drag; clicked is reset so the
		// next tap needs a fresh touch down.
		if(clicked){
			if(mPresenterClient != null) {
				stopPresenter();
				stopSelf();
				mPresenterClient = null;
			}
		}
		clicked = false;

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onDestroy() {
		if(wl != null){
			if(wl.isHeld()){
				wl.release();
			}
		}

		running = false;
		stopPresenter();
		Log.i(TAG, "Service onDestroy");
		// Guarded because the service can be destroyed before onStartCommand created the view.
		if (windowManager != null && broadcast_view != null)
			windowManager.removeView(broadcast_view);
		if(broadcast_view != null)
			broadcast_view.setVisibility(View.GONE);

		// Clears the application's reference to this service.
		AppController.broadcastservice = null;
	}

	public void LinkToUI(View act) {

		mPresenterGLView = act.findViewById(R.id.glvPresenter);
		mPresenterGLView.setPreserveEGLContextOnPause(true);
        mPresenterGLView.setKeepScreenOn(true);
		VideoRendererGui.setView(mPresenterGLView, null);
		// Renderer covering the whole GL surface (0,0 to 100,100 in percent), aspect-filled and
		// mirrored; it must exist before startPresenter builds the client.
		mLocalRender = VideoRendererGui.create(0, 0, 100, 100,
				RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
		mPresenterGLView.onResume();
		mPresenterGLView.setVisibility(View.VISIBLE);
	}

	public void startPresenter(final String roomid, Context act) {

		// Identity comparison: returns early only when the same String instance is passed again.
		if (roomid == presenter_roomid)
			return;

		presenter_roomid = roomid;
		final String server_url = Common.WS_URL;

		// A client in the none state is reconnected in place; otherwise a new client is built with
		// the local renderer and the WebRtcConfig camera size, and onSocketCompleted continues
		// once the socket opens.
		if (mPresenterClient != null && mPresenterClient.isNoneState()) {
			mPresenterClient.reconnect();
		} else {
			mPresenterClient = new WebRtcClient(act, this, server_url, mLocalRender, WebRtcConfig.CAMERA_WIDTH, WebRtcConfig.CAMERA_HEIGHT);
			mPresenterClient.connectWebSocket(server_url);
		}

	}


	/**
	 * The stream is stopped only if it is active; the client's socket is closed and the client
	 * dropped either way.
	 */
	public void stopPresenter(){


		if(mPresenterClient!=null) {
			if (mPresenterClient.isStreamState()) {
				mPresenterClient.stopStream();
			}
			mPresenterClient.disconnectWebSocket();
		}

		mPresenterClient=null;


	}


	/**
	 * Shows a toast when a rationale should be shown for either permission, otherwise requests
	 * camera and microphone together under request code 1.
	 */
	private void requestPermissionForCameraAndMicrophone(final Activity act) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(act,
				Manifest.permission.CAMERA) ||
				ActivityCompat.shouldShowRequestPermissionRationale(act,
						Manifest.permission.RECORD_AUDIO)) {  //Show permission explanation...
			Toast.makeText(this, R.string.permissions_needed, Toast.LENGTH_LONG).show();
		}
		else {
			ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.CAMERA,
					Manifest.permission.RECORD_AUDIO},
					CAMERA_MIC_PERMISSION_REQUEST_CODE);
		}
	}



	@Override
	public void onSocketCompleted() {
		// a presenter stopped while its socket was opening streams nothing
		if (mPresenterClient != null)
			mPresenterClient.createStream(presenter_roomid);
	}

	@Override
	public void onSocketFailed() {
		Log.w("BROADCAST", "Socket is not opened");
	}

	@Override
	public void onStreamCreated() {
		Log.d(TAG, "onStreamCreated");
	}

	@Override
	public void onPresenterFailed(String err) {
		Log.w("BROADCAST", err);
		if (mPresenterClient != null) {
			mPresenterClient.setStreamState();
			mPresenterClient.stopStream();
		}
	}

	@Override
	public void onViewerFailed(String err) {
		Log.e(TAG, "onViewerFailed: " + err);
	}

	@Override
	public void onAddRemoteStream(MediaStream stream) {
		Log.d(TAG, "onAddRemoteStream");
	}

	@Override
	public void onRemoveRemoteStream() {
		Log.d(TAG, "onRemoveRemoteStream");
	}

	/**
	 * Releases local media and the peer connection, drops the app object, then closes the socket;
	 * requires mPresenterClient and its mWebRTCApp to be non-null.
	 */
	@Override
	public void onStopCommunication() {
		mPresenterClient.mWebRTCApp.nbmWebRTCPeer.stopLocalMedia();
		mPresenterClient.mWebRTCApp.nbmWebRTCPeer.close();
		mPresenterClient.mWebRTCApp = null;
		mPresenterClient.disconnectWebSocket();
	}

	static String TAG = "BROADCAST SERVICE";

}
