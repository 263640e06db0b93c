/*
 * Shows a draggable floating video window on top of other apps. onStartCommand reads the URL extra
 * and tears down any window and wake lock left from an earlier start. It then adds an overlay as
 * wide as the display and half as tall, wires the close button, the overlay click and the move
 * handle, takes a screen-bright wake lock and hands the inner WebView to WebVideoPlayer. A Handler
 * loop checks once a second and stops the service when the app leaves the foreground or the screen
 * is off. onDestroy closes the player, releases the lock and removes the window, and running stays
 * true from start until then.
 */
package com.zalvavik.fudtime.AudioVideoCall;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.deeplink.Deeplink;

public class VideoPlayerWindowService extends Service implements
		android.view.View.OnClickListener {
	

	PowerManager pm;
	private WindowManager.LayoutParams paramsF;
	boolean clicked, moved;
	static String TAG = "VIDEOPLAYERWIN SERVICE";
	LayoutInflater inflater;
	public static boolean running;
	/**
	 * Extra key shared by StartService, which writes the URL, and onStartCommand, which reads it.
	 */
	static public String id = "VIDEOPLAYERURL";
	WindowManager windowManager;
	View player_view, help;
	WebVideoPlayer wvp;
	public String video_url;
	ActivityManager am;
	private PowerManager.WakeLock wl;
	int ystart;
	boolean zoomed;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		running = true;
		zoomed = true;
		
		// A null intent makes getStringExtra throw; the exception is caught and the service stops
		// before building any window.
		try {
			video_url = intent.getStringExtra(id);
		} catch (Exception e) {
			this.stopSelf();
			return START_STICKY;
		}
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// a second start replaces the window and the wake lock of the first
		if (windowManager != null && player_view != null)
			windowManager.removeView(player_view);
		if (wl != null && wl.isHeld())
			wl.release();

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Log.w(TAG, "Create floating window!");
		// get windowManager in any case
		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);

		player_view = LayoutInflater.from(this).inflate(
				R.layout.videoplayerflyer, null);
		RelativeLayout.LayoutParams layprms = new RelativeLayout.LayoutParams(
				10, 10);
		player_view.setLayoutParams(layprms);
		player_view.findViewById(R.id.btn_close).setOnClickListener(this);

		help = player_view.findViewById(R.id.helptext);

		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		
		display.getSize(size);
		// fill in parameters that we didn't fill in xml
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_TOAST,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				// transparent
				PixelFormat.TRANSLUCENT);
		// With RIGHT|TOP gravity, x is the distance from the right edge and y from the top, which
		// is why the drag code negates horizontal finger motion.
		params.gravity = Gravity.RIGHT | Gravity.TOP;

		params.x = 0;
		// 108 dp in pixels; at density 2.0 the window starts 216 px below the top, and ystart
		// keeps that value.
		float py = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				108.0f, getResources().getDisplayMetrics());

		params.y = (int) py;
		ystart = (int) py;

		display.getSize(size);
		// On a 1080 x 1920 display the window is 1080 x 960 px.
		params.width = size.x;
		params.height = size.y / 2;

		paramsF = params;
		windowManager.addView(player_view, params);
		
		Log.w(TAG, "window created!");
		try {
			player_view.findViewById(R.id.btn_move)
					.setOnTouchListener(new View.OnTouchListener() {

						private int initialX;
						private int initialY;
						private float initialTouchX;
						private float initialTouchY;

						long lastPressTime;
						boolean mHasDoubleClicked = false;

						// Each DOWN saves the window and finger positions; each MOVE sets the
						// window to the saved position plus the finger's travel, clamped to
						// 0..display size on each axis. Returning false leaves the event
						// unconsumed.
						public boolean onTouch(View v, MotionEvent event) {
							Display display = ((WindowManager) getApplicationContext()
									.getSystemService(Context.WINDOW_SERVICE))
									.getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);

							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								clicked = true;
								moved = false;

								long pressTime = System.currentTimeMillis();
								if (pressTime - lastPressTime <= 300) {
									mHasDoubleClicked = true;
								} else {
									mHasDoubleClicked = false;
								}
								lastPressTime = pressTime;

								initialX = paramsF.x;
								initialY = paramsF.y;
								initialTouchX = event.getRawX();
								initialTouchY = event.getRawY();
								break;
							case MotionEvent.ACTION_UP:
								initialTouchX = event.getRawX();
								initialTouchY = event.getRawY();
								break;
							case MotionEvent.ACTION_MOVE:
								// Tests the position set by the previous MOVE, so clicked turns
								// false only after the window has already shifted more than 10 px
								// on either axis.
								if (Math.abs(initialX - paramsF.x) > 10
										|| Math.abs(initialY - paramsF.y) > 10)
									clicked = false;

								// From x = 0, dragging 50 px left lowers rawX by 50 and sets x =
								// 50, moving the window 50 px away from the right edge.
								paramsF.x = initialX
										+ (int) (-event.getRawX() + initialTouchX);
								paramsF.y = initialY
										+ (int) (event.getRawY() - initialTouchY);

								if (paramsF.x < 0)
									paramsF.x = 0;
								if (paramsF.y < 0)
									paramsF.y = 0;

								if (paramsF.x > size.x)
									paramsF.x = size.x;

								if (paramsF.y > size.y)
									paramsF.y = size.y;

								windowManager.updateViewLayout(player_view,
										paramsF);
								break;
							}
							return false;
						}
					});
			Log.w(TAG, "panel on touch listener OK!");

		} catch (Exception e) {
			Log.w(TAG, "panel on touch listener FAILED!");
		}

		player_view.setClickable(true);
		player_view.setOnClickListener(this);
		help.postDelayed(new Runnable() {

			public void run() {
				help.setVisibility(View.GONE);
			}
		}, 4000);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and the lock keeps it
		// bright until onDestroy or the next start releases it.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "broadcastlock");
		wl.acquire();

		// stop the player once the app leaves the foreground or the screen turns off
		new Handler() {
			// Each message either stops the service or schedules the next check, so polling lasts
			// only while the app is in the foreground and the screen is on; a missing
			// AppController counts as background.
			public void handleMessage(Message m) {
				AppController app = AppController.getInstance();
				boolean runcond = app != null && app.isForeground();

				if (!runcond || !pm.isScreenOn())
					stopSelf();
				else
					sendEmptyMessageDelayed(0, 1000);

			}
		}.sendEmptyMessageDelayed(0, 1000);
		wvp = new WebVideoPlayer(player_view
				.findViewById(R.id.video));
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onClick(View v) {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// Blanks the player first to stop playback, then releases the wake lock and removes the
		// overlay; the null checks cover a service that stopped in onStartCommand before these
		// were created.
		if (wvp != null) {
			wvp.Close();
			wvp = null;
		}
		if (wl != null && wl.isHeld())
			wl.release();
		running = false;
		Log.i(TAG, "Service onDestroy");
		if (windowManager != null && player_view != null)
			windowManager.removeView(player_view);
		if (player_view != null)
			player_view.setVisibility(View.GONE);

	}

	/**
	 * Builds a YouTube embed URL from the pending deeplink with fullscreen off and autoplay on,
	 * starts the service with it as the extra and returns the intent used.
	 */
	public static Intent StartService(Context ctx) {
		String videourl = "http://www.youtube.com/embed/" + Deeplink.deeplink
				+ "?fs=0&autoplay=1;";
		Intent srv = new Intent(ctx, VideoPlayerWindowService.class);
		srv.putExtra(VideoPlayerWindowService.id, videourl);
		ctx.startService(srv);
		return srv;
	}
	
}
