/*
 * Shows an incoming live-camera request as a non-cancellable dialog that rings and wakes the
 * device, then reports the answer over the socket. Accepting emits an accept event and starts
 * BroadcastPresenterService at most once; cancelling emits a decline. While the activity is
 * resumed, a CallTimer ticks every 1.5 s on the UI thread to replay the tone and count down. Any
 * path that sets exit makes the next tick close the dialog and finish. A server decline event
 * closes the dialog early.
 */
package com.zalvavik.fudtime.supnew;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.LoginCheckClass;
import com.zalvavik.fudtime.ChatModule_Socket.ServerEvents;
import com.zalvavik.fudtime.R;
import io.socket.client.Socket;
import com.zalvavik.fudtime.utils.SessionMgr;

import io.socket.emitter.Emitter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastCall extends Activity {

	private String TAG = "BroadcastCALL";
	Dialog broadcastdialog;
	private MediaPlayer mediaPlayer;
	private Timer ringTimer;
	AlertDialog.Builder broadcastdialog_builder;
	private String broadcast_req_recvid;
	/**
	 * Remaining timer ticks before the screen closes by itself; only onCreate sets it, so a pause
	 * and resume does not reset it.
	 */
	private int broadcast_req_recvid_cnt;
	private Socket mSocket;
	/**
	 * Set by cancel, accept or the countdown; the next CallTimer tick reads it, dismisses the
	 * dialog and finishes.
	 */
	private boolean exit;
	private boolean front;
	private SessionMgr sessionManager;
	private boolean sendDecline;

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		// These flags show the window over the lock screen, turn the screen on and keep it on
		// while the request is ringing.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		sessionManager = SessionMgr.getInstance(BroadcastCall.this);
		sessionManager.IsapplicationisKilled(false);
		mSocket = AppController.getInstance().getConnection();
		sendDecline = true;

		broadcastdialog_builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

		broadcastdialog_builder
				.setTitle(R.string.bc_request_arrives_title);

		broadcastdialog_builder.setMessage("You get a request for LIVE CAMERA from ");
		broadcastdialog_builder.setCancelable(false);
		broadcastdialog_builder.setNegativeButton(R.string.cancle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (broadcastdialog != null)
							broadcastdialog.dismiss();
						// Stops the tone and puts a fresh player in place of the released one, so
						// the field never holds a released instance.
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = MediaPlayer.create(BroadcastCall.this, R.raw.calling);
						}
						broadcastdialog = null;
						// The activity closes on the next timer tick, within 1.5 s.
						exit = true;

						sendDecline();

					}
				});

		broadcastdialog_builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (broadcastdialog != null)
							broadcastdialog.dismiss();
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = MediaPlayer.create(BroadcastCall.this, R.raw.calling);
						}

						sendDecline = false;
						JSONObject obj = new JSONObject();
						try {
							obj.put("from", sessionManager.getPhoneNumberOfCurrentUser());
							obj.put("to",broadcast_req_recvid);
							obj.put("action","accept");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Log.w(TAG, "Broadcastreq accept: " + obj.toString());
						// Payload: from is this user's phone number, to is the requester id taken
						// from the fromid extra.
						AppController.getInstance().emit(ServerEvents.broadcastRequest.value, obj);

						broadcastdialog = null;
						Intent war = new Intent("com.zalvavik.fudtime.supnew.BroadcastCall");
						war.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						StartBroadcast();
					}
				});

		// Shown in the message when the intent carries no extras.
		String from = "...";
		String fromid = "";
		Bundle b = getIntent().getExtras();

		if (b != null) {
			front = b.getBoolean("front");
			from = b.getString("from");
			fromid = b.getString("fromid");
		}
		broadcastdialog_builder.setMessage(this.getString(R.string.bc_request_arrive_text)+" "+from);
		broadcastdialog_builder.setIcon(R.drawable.call_call_icon);
		broadcastdialog = broadcastdialog_builder.show();

		broadcast_req_recvid = fromid;
		// With a tick every 1.5 s starting at once, the count reaches 0 on tick 38, about 55.5 s
		// after the timer starts.
		broadcast_req_recvid_cnt = 38;

	}

	/**
	 * Runs on the socket's thread and ignores events while the presenter service is running.
	 */
	private Emitter.Listener broadcastArrives = new Emitter.Listener() {

		@Override
		public void call(final Object... args) {

			if(!BroadcastPresenterService.running) {
				Gson gson = new Gson();
				String json = gson.toJson(args);
				Log.w(TAG, "receive: " + json);
				try {
					// Gson serialises args by reflection, so a JSONObject argument appears wrapped
					// in its nameValuePairs map; the code unwraps that to read the payload. A
					// payload without from throws and is only logged.
					JSONArray jsonarray = new JSONArray(json);
					JSONObject myobject = jsonarray.getJSONObject(0);
					JSONObject theobject = myobject
							.getJSONObject("nameValuePairs");

					String from = theobject.getString("from");
					String action = null;

					if(theobject.has("action"))
						action = theobject.getString("action");

					// Only a decline closes the dialog; any other action leaves it ringing.
					if("decline".equals(action) && broadcastdialog != null){
						runOnUiThread(new Runnable() {
							public void run() {

								// Checked again on the UI thread because a button or timer tick
								// may have cleared the dialog since the socket thread looked.
								if (broadcastdialog != null) {
									broadcastdialog.dismiss();
									broadcastdialog = null;
								}
							}
						});
					}



				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};


	/**
	 * Sends the same payload as the accept path, with action decline.
	 */
	void sendDecline(){

		JSONObject obj = new JSONObject();
		try {
			obj.put("from", sessionManager.getPhoneNumberOfCurrentUser());
			obj.put("to",broadcast_req_recvid);
			obj.put("action","decline");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.w(TAG, "Broadcastreq decline: " + obj.toString());
		AppController.getInstance().emit(ServerEvents.broadcastRequest.value, obj);


	}




	void StartBroadcast(){

		// front records whether the app was in the foreground when the request arrived; if not,
		// LoginCheckClass is opened.
		if(!front) {
			Intent i = new Intent(this, LoginCheckClass.class);
			startActivity(i);
		}

		// The shared AppController.broadcastservice intent and the running flag together keep a
		// second accept from starting another service.
		if(!BroadcastPresenterService.running && AppController.broadcastservice == null) {
			AppController.broadcastservice = new Intent(AppController.getInstance().getApplicationContext(), BroadcastPresenterService.class);
			AppController.broadcastservice.putExtra(BroadcastPresenterService.id, sessionManager.getPhoneNumberOfCurrentUser());
			startService(AppController.broadcastservice);
		}

		exit = true;
	}





	/**
	 * Each tick posts to the UI thread, so the dialog, counter and exit flag are touched only
	 * there.
	 */
	class CallTimer extends TimerTask {

		@Override
		public void run() {
			try {

				runOnUiThread(new Runnable() {
					public void run() {

						if (mediaPlayer != null && broadcastdialog != null
								&& broadcastdialog.isShowing()
								&& !BroadcastPresenterService.running) {

							// Calling start() each tick restarts the tone once it has completed,
							// so it repeats while the dialog shows.
							mediaPlayer.start();
						}

						broadcast_req_recvid_cnt = broadcast_req_recvid_cnt - 1;
						if (broadcast_req_recvid_cnt <= 0) {
							exit = true;
						}
						if (exit) {
							// Reset first so that finish runs once even if another tick is already
							// queued.
							exit = false;
							if (broadcastdialog != null)
								broadcastdialog.dismiss();
							finish();
						}
					}
				});

			} catch (Exception e) {

			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new player is needed on every resume because onPause releases and clears it.
		mediaPlayer = MediaPlayer.create(this, R.raw.calling);
		mSocket.on(ServerEvents.broadcastRequest.value, broadcastArrives);
		if (ringTimer != null) {
			ringTimer.cancel();
			ringTimer.purge();
			ringTimer = null;
		}
		ringTimer = new Timer();
		// Delay 0, period 1500 ms; the old timer is cancelled above, so only one CallTimer runs.
		ringTimer.scheduleAtFixedRate(new BroadcastCall.CallTimer(), 0, 1500);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors the registration in onResume, so server events are handled only while the screen
		// is resumed.
		mSocket.off(ServerEvents.broadcastRequest.value, broadcastArrives);
		if (ringTimer != null) {
			ringTimer.cancel();
			ringTimer.purge();
		}
		ringTimer = null;

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}



	/**
	 * Entry point that builds the extras onCreate reads: from for the message, fromid as the reply
	 * target, front for StartBroadcast.
	 */
	public static void OpenIncomingCallScreen( String from, String fromid, Context ctx) {

		Log.d("133","9Notification data : "+from);

		Intent incomingCallScreen = new Intent(ctx, BroadcastCall.class);

		// Read when the request arrives; false if AppController has no instance yet.
		boolean isForeground = AppController.getInstance() != null && AppController.getInstance()
						.isForeground();
		// Needed because ctx may be a non-activity context such as a service.
		incomingCallScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		incomingCallScreen.putExtra("from",from);
		incomingCallScreen.putExtra("fromid",fromid);
		incomingCallScreen.putExtra("front", isForeground);
		ctx.startActivity(incomingCallScreen);

	}
}
