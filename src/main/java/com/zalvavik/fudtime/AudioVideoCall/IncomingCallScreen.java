/*
 * Shows an incoming audio or video call over the lock screen, plays the default ringtone, and
 * waits for the user or a bus event to settle the call. Intent extras supply the call id, caller,
 * call type and display name and picture; callType "0" means audio and any other value means
 * video. Accepting posts a call-duration request, stores a call record, sends an Accept event and
 * starts the call, while rejecting sends a Reject event and stores a record. A 60-second timer
 * closes the screen unanswered, with an extra 15-second timer when the session says the app had
 * been killed. Bus registration in onCreate is paired with unregistration in onDestroy, which also
 * cancels the timers and stops the ringtone.
 */
package com.zalvavik.fudtime.AudioVideoCall;

import com.zalvavik.fudtime.utils.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.CouchDbController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.supnew.BaseActivity;
import com.zalvavik.fudtime.utils.SessionMgr;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IncomingCallScreen extends BaseActivity implements View.OnClickListener {

    static MediaPlayer mp;
    Ringtone ringtone;
    TextView tvCallerName, tvAudioVideoCall;
    Button btAcceptCall, btRejectCall;

    /**
     * Set to true only by the accept button; the 15-second timer checks it before closing the
     * screen, but the 60-second timer does not.
     */
    private boolean isAttendbuttonisclicked = false;

    CountDownTimer timer, killedTimer;

    /**
     * Filled from intent extras in onCreate; they stay null when the intent carries no extras.
     */
    String call_id, caller_id, callType, user_id, UserName, Image;

    /**
     * Read in onClick; while it is null, the stored pictureUrl is an empty string.
     */
    Map<String, String> myUserDetail;
    Bus bus = AppController.getInstance().getBus();
    /**
     * One map is reused by accept and reject, and both fill the same keys before it is passed to
     * the database.
     */
    Map<String, String> miscallItem = new HashMap<String, String>();
    CouchDbController db = AppController.getInstance().getDbController();
    ImageView userImage;
    /**
     * The time the screen opened, formatted in onCreate and parsed back in onClick to build the
     * record id.
     */
    String currentDateTimeString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming);
        Window window = getWindow();
        // These four flags wake the device and show the activity above the keyguard, so a call can
        // be answered without unlocking first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Calendar cal = Calendar.getInstance();
        // The pattern stops at minutes, so seconds are lost and two calls shown within the same
        // minute parse back to the same millisecond value in onClick.
        SimpleDateFormat dfr = new SimpleDateFormat("dd-MM-yyyy HH:mm a");
        currentDateTimeString = dfr.format(cal.getTime());
        // When the session marks the app as killed, a second, shorter 15-second timeout runs
        // alongside the 60-second one.
        if (SessionMgr.getInstance(IncomingCallScreen.this).getapplicationisKilled()) {
            killedTimer = new CountDownTimer(15000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (!isAttendbuttonisclicked) {
                        Toast.makeText(IncomingCallScreen.this, "Timeout", Toast.LENGTH_LONG).show();
                        finish();
                    }

                }
            };
            killedTimer.start();
        }

        tvCallerName = findViewById(R.id.tvCallerName);
        tvAudioVideoCall = findViewById(R.id.tvAudioVideoCall);

        btAcceptCall = findViewById(R.id.btAcceptCall);
        btAcceptCall.setOnClickListener(this);
        btRejectCall = findViewById(R.id.btRejectCall);
        btRejectCall.setOnClickListener(this);
        userImage = findViewById(R.id.userImage);
        // Registering lets the @Subscribe method getMessage receive bus events; onDestroy
        // unregisters.
        bus.register(this);

        CallingApis.CheckForLiveCall(this);

        SharedPreferences sharedPref = getSharedPreferences("global_settings", Context.MODE_PRIVATE);
        user_id = sharedPref.getString("userId", "");

        if (getIntent().getExtras() != null) {
            call_id = getIntent().getExtras().getString("call_id", "");
            caller_id = getIntent().getExtras().getString("call_from", "");
            callType = getIntent().getExtras().getString("callType", "");

            UserName = getIntent().getExtras().getString("userNameFrom", "");
            Image = getIntent().getExtras().getString("imageurl", "");
        }

        Log.d("image", Image);
        // Loads the caller picture and replaces the bitmap with a circular drawable before it is
        // shown, using the placeholder until the load finishes.
        Glide.with(IncomingCallScreen.this).load(Image).asBitmap().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame).into(new BitmapImageViewTarget(userImage) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                userImage.setImageDrawable(circularBitmapDrawable);
            }
        });

        // If the ringtone cannot be found or played, the error is only logged and the screen
        // continues silently.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupView();
        // onTick does nothing; only onFinish matters, and it closes the screen after 60 seconds
        // without any answer.
        timer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Toast.makeText(IncomingCallScreen.this, "Timeout", Toast.LENGTH_LONG).show();
                finish();
            }
        };
        timer.start();
    }

    private void setupView() {
        tvCallerName.setText(UserName);
        // Same mapping as in onClick: "0" is audio and any other value, including an empty string,
        // is video.
        if (callType.contentEquals("0")) {
            tvAudioVideoCall.setText("FudTime? Audio Call");
        } else {
            tvAudioVideoCall.setText("FudTime? Video Call");
        }
    }

    /**
     * Left empty so Back cannot dismiss the call; the screen closes only through accept, reject, a
     * bus event or a timeout.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One try covers all three steps, so an exception in an earlier one skips the later ones;
        // bus.unregister sits outside and still runs.
        try {
            timer.cancel();
            if (killedTimer != null) killedTimer.cancel();
            ringtone.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bus.unregister(this);
    }

    @Override
    public void onClick(final View v) {
        // Same pattern as in onCreate, so the parse round-trips currentDateTimeString into a
        // minute-precision epoch value used as the record id.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm a");
        Date date = null;
        try {
            date = formatter.parse(currentDateTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long milliseconds = date.getTime();

        switch (v.getId()) {
            case R.id.btAcceptCall:
                // The duration request uses "1" for audio and "2" for video.
                if (callType.contentEquals("0"))
                    callDuration("1", milliseconds, caller_id);
                else
                    callDuration("2", milliseconds, caller_id);
                isAttendbuttonisclicked = true;

                miscallItem.put("to_from", UserName);
                if (myUserDetail != null) {
                    if (myUserDetail.get("contactPicUrl") != null) {
                        miscallItem.put("pictureUrl", myUserDetail.get("contactPicUrl"));
                    } else {
                        miscallItem.put("pictureUrl", "");
                    }
                } else {
                    miscallItem.put("pictureUrl", "");
                }
                miscallItem.put("Phonenumber", caller_id);
                miscallItem.put("time", currentDateTimeString);
                miscallItem.put("receive_called", "accept");
                miscallItem.put("id", milliseconds + "");
                if (callType.contentEquals("0")) {
                    miscallItem.put("call_type", "AUDIO CALL");
                } else {
                    miscallItem.put("call_type", "VIDEO CALL");
                }
                // Adds the record to the document whose id AppController supplies.
                db.addnewmiscall(AppController.getInstance().getMiscallDocId(), miscallItem);
                CallingApis.sendCallEvent(this, "Accept", caller_id, call_id);
                // The caller name and picture are passed on here, while the bus-driven start in
                // getMessage passes empty strings.
                CallingApis.startCall(this, callType, call_id, caller_id, UserName, Image);
                finish();
                break;
            case R.id.btRejectCall:
                // The Reject event is sent before the record is stored and the screen closes.
                CallingApis.sendCallEvent(this, "Reject", caller_id, call_id);

                if (myUserDetail != null) {
                    miscallItem.put("to_from", UserName);
                    if (myUserDetail.get("contactPicUrl") != null) {
                        miscallItem.put("pictureUrl", myUserDetail.get("contactPicUrl"));
                    } else {
                        miscallItem.put("pictureUrl", "");
                    }
                } else {
                    miscallItem.put("to_from", UserName);
                    miscallItem.put("pictureUrl", "");
                }
                miscallItem.put("Phonenumber", caller_id);
                miscallItem.put("time", currentDateTimeString);
                miscallItem.put("receive_called", "reject");
                miscallItem.put("id", milliseconds + "");
                if (callType.contentEquals("0")) {
                    miscallItem.put("call_type", "AUDIO CALL");
                } else {
                    miscallItem.put("call_type", "VIDEO CALL");
                }
                db.addnewmiscall(AppController.getInstance().getMiscallDocId(), miscallItem);
                // Stopped here as well as in onDestroy; stopping twice is harmless because both
                // calls are wrapped in try blocks.
                try {
                    ringtone.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();
                break;
        }
    }

    /**
     * Posts the call type and an msisdn, then stores the allowed call time in seconds when errNum
     * is "0". For example, "no limit" becomes 25 * 60 = 1500 seconds, and a totalMinutes of 2.5
     * becomes 150 seconds. When errNum is "1", the server message is shown, and network errors are
     * ignored.
     */
    private void callDuration(final String callType, final long milliseconds, final String receiverUid) {
        StringRequest strReq = new StringRequest(Request.Method.POST, Common.getMyCallDuration, new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {

                Log.d("ben", "resultb9 " + result);
                JSONObject obj;
                try {
                    obj = new JSONObject(result);
                    if (obj.getString("errNum").equals("0")) {
                        // The value is discarded, but a missing or non-numeric costOfCall throws,
                        // which skips setCallTime and lands in the catch.
                        obj.getInt("costOfCall");
                        if (obj.getString("totalMinutes").equals("no limit"))
                            SessionMgr.getInstance(IncomingCallScreen.this).setCallTime(25 * 60);
                        else
                            SessionMgr.getInstance(IncomingCallScreen.this).setCallTime(obj.getDouble("totalMinutes") * 60);
                    } else if (obj.getString("errNum").equals("1")) {
                        Toast.makeText(IncomingCallScreen.this, obj.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("callType", callType);
                // Agents send the caller's id as the msisdn, and other users send their own
                // number; in both cases the same value is also saved as the session's user msisdn.
                if (SessionMgr.getInstance(IncomingCallScreen.this).getIsAgent()) {
                    SessionMgr.getInstance(IncomingCallScreen.this).setUserMsisdn(receiverUid);
                    params.put("msisdn", receiverUid);
                    params.put("isAgent", "0");
                } else {
                    SessionMgr.getInstance(IncomingCallScreen.this).setUserMsisdn(SessionMgr.getInstance(IncomingCallScreen.this).getPhoneNumberOfCurrentUser());
                    params.put("msisdn", SessionMgr.getInstance(IncomingCallScreen.this).getPhoneNumberOfCurrentUser());
                    params.put("isAgent", "0");
                }
                Log.d("request", params.toString());
                return params;
            }
        };

        // 20-second timeout with zero retries, so a slow or failed request runs once only.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, "getAgentsPlansApiRequest");
    }


    /**
     * Only "CallEvent2" events act. An Accept status starts the call, a Reject status sends an end
     * event and stops the ringtone, and both close the screen. Any other status is ignored, and a
     * missing key is logged.
     */
    @Subscribe
    public void getMessage(JSONObject object) {
        try {
            if (object.getString("eventName").contentEquals("CallEvent2")) {
                String status = object.getString("status");
                if (status.contentEquals("Accept")) {
                    CallingApis.startCall(this, callType, call_id, caller_id, "", "");
                    finish();
                } else if (status.contentEquals("Reject")) {
                    CallingApis.sendCallEndEvent(this, caller_id, call_id);
                    ringtone.stop();
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
