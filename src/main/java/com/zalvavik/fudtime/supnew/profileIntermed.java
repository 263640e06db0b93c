/*
 * Shows one agent's profile and lets the user chat, place an audio or video call, or ask to watch
 * the agent's live broadcast, stepping left and right through AppController.mAgentDataAll.
 * onCreate builds the views and the request dialog, then Setup fills them for the agent named by
 * the receiverUid extra, so Setup must run after those views and ring_builder exist. StartRing
 * shows a broadcast request as a dialog; RingTimer, alive only between onResume and onPause,
 * repeats the request over the socket, plays the ringtone and times it out, and
 * broadcastRequestRespond closes the dialog when the reply comes. Calls first ask the server for
 * the allowed duration, then log the call and hand off to CallingApis.
 */
package com.zalvavik.fudtime.supnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.zalvavik.fudtime.AudioVideoCall.CallingApis;
import com.zalvavik.fudtime.AudioVideoCall.WebVideoPlayer;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.ChatMessagesScreen;
import com.zalvavik.fudtime.ChatModule_Socket.CouchDbController;
import com.zalvavik.fudtime.ChatModule_Socket.MainActivity;
import com.zalvavik.fudtime.ChatModule_Socket.ServerEvents;
import com.zalvavik.fudtime.ChatModule_Socket.SocketResponseHandler;
import com.zalvavik.fudtime.ChatModule_Socket.Utilities;
import com.zalvavik.fudtime.R;
import io.socket.client.Socket;
import com.zalvavik.fudtime.paymentModule.Agents_pojo;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import io.socket.emitter.Emitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class profileIntermed extends AppCompatActivity implements View.OnClickListener {
    /**
     * Points at the activity only while it is resumed: onResume sets it and onPause clears it, so
     * other code sees null whenever the screen is not in front.
     */
    public static profileIntermed instance = null;
    static String TAG ="Facecall_profI";
    private Socket mSocket;
    /**
     * Counts RingTimer ticks while the request dialog is showing; StartRing resets it to 0, and it
     * drives both the repeat rhythm of the request and the timeout.
     */
    private int ringcnt;
    /**
     * Index into AppController.mAgentDataAll of the agent shown now; it is negative if the
     * receiverUid extra was not found, and the left and right buttons wrap it around the list.
     */
    private int agent_idx;
    public float ratings;
    String receiverUid;
    String receiverName;
    AlertDialog.Builder ring_builder;
    Dialog ringdialog;
    private MediaPlayer mediaPlayer;
    ImageView profilepic;
    private SessionMgr sessionMgr ;
    /**
     * Chat document of the receiver, passed on to the chat screen and the video share dialog.
     */
    String documentId;
    String username ,Image,currentDateTimeString;
    public AppCompatRatingBar rating;
    private CouchDbController db;
    Timer ringtimer;
    TextView tvStatus;
    private BroadcastSocket broadcastinfo;

    /**
     * A single map reused for every call log entry, so each call overwrites the keys that the
     * previous call wrote.
     */
    Map<String, String> miscallItem = new HashMap<>();

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        // A new player is created on each resume because onPause releases the old one.
        mediaPlayer = MediaPlayer.create(this, R.raw.calling);
        // onPause cancels the timer and sets it to null, so each resume starts exactly one fresh
        // timer; the first tick comes after 2000 ms and later ticks every 1500 ms.
        if (ringtimer == null) {
            ringtimer = new Timer();
            /* Schedule the ring timer task */
            ringtimer.scheduleAtFixedRate(new RingTimer(), 2000, 1500);
        }
        mSocket = AppController.getInstance().getConnection();
        // Added here and removed in onPause, so replies to broadcast requests reach this screen
        // only while it is in front.
        mSocket.on(ServerEvents.broadcastRequest.value, broadcastRequestRespond);
        // The broadcast watcher is made only for non-agent users and is pointed at the current
        // receiver's room.
        if (broadcastinfo == null && !sessionMgr.getIsAgent()) {
            broadcastinfo = new BroadcastSocket();
            BroadcastSocket.setSingleroom(receiverUid);
        }
    }

    @Override
    protected void onPause() {
        // Undoes each step of onResume so no listener, timer tick or sound outlives the paused
        // screen.
        instance = null;
        mSocket.off(ServerEvents.broadcastRequest.value, broadcastRequestRespond);
        if (broadcastinfo != null) {
            broadcastinfo.StopThread();
            broadcastinfo = null;
            BroadcastSocket.Reset();
        }

        if (ringtimer != null) {
            ringtimer.cancel();
            ringtimer.purge();
            ringtimer = null;
        }


        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();

            mediaPlayer = null;
        }
        super.onPause();
    }


    /**
     * Fills the screen for one agent and makes that agent the target of chat, calls and broadcast
     * requests. onCreate calls it before onResume, so broadcastinfo is still null on the first
     * call; the room is switched here only when the user changes agent on a screen that is already
     * running. The name is stored Base64 encoded and is decoded for the dialog text, the chat
     * lookup and the header.
     */
    void Setup(Agents_pojo agent) {
        ratings = agent.getRate();
        receiverUid = agent.getMsisdn();
        if (broadcastinfo != null) {
            BroadcastSocket.Reset();
            BroadcastSocket.setSingleroom(receiverUid);
        }
        receiverName = new String(Base64.decode(agent.getName().getBytes(), Base64.DEFAULT));
        ring_builder.setMessage(getString(R.string.bc_request_send) + " " + receiverName);
        documentId = AppController.getInstance().findDocumentIdOfReceiver(agent.getMsisdn(), Utilities.tsInGmt(), new String(Base64.decode(agent.getName().getBytes(), Base64.DEFAULT)), agent.getProfilePic());
        Image = agent.getProfilePic();
        username = new String(Base64.decode(agent.getName().getBytes(), Base64.DEFAULT));

        boolean broadcasting = BroadcastSocket.isRoomLive(agent.getMsisdn());
        if (broadcasting) {
            findViewById(R.id.img_broadcast_live).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.img_broadcast_live).setVisibility(View.GONE);
        }
        rating.setRating(agent.getRate());
        // An agent with an empty language string shows "?" in place of a blank field.
        if (agent.getLanguages().length() <= 0) {
            ((TextView) findViewById(R.id.txt_languages)).setText("?");
        } else {
            ((TextView) findViewById(R.id.txt_languages)).setText(agent.getLanguages());
        }
        ((TextView) findViewById(R.id.txt_lastchat)).setText("-");
        ((TextView) findViewById(R.id.username)).setText(username);

        JSONObject obj = new JSONObject();
        try {
            obj.put("to", receiverUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppController.getInstance().emit(ServerEvents.getCurrentTimeStatus.value, obj);
        UserDetail(receiverUid);
        // With no picture URL the default frame is shown, so a previous agent's picture does not
        // stay on screen after the user switches agent.
        if (Image != null && !Image.isEmpty()) {
            Glide.with(this)
                    .load(Image)
                    .crossFade()
                    .fitCenter()
                    .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                    .into(profilepic);
        } else {
            profilepic.setImageResource(R.mipmap.chat_attachment_profile_default_image_frame);
        }
    }

    /**
     * Starts a broadcast request. If the room is already live it goes straight to the chat screen;
     * otherwise it shows the dialog unless one is already showing. Resetting ringcnt makes
     * RingTimer begin its count again, so the first request it sends is "calling".
     */
    void StartRing() {
        boolean broadshow = false;
        ringcnt = 0;
        broadshow = BroadcastSocket.isRoomLive(receiverUid);
        if (broadshow) {
            onClick(findViewById(R.id.btn_chat));
        } else if (ringdialog == null || !ringdialog.isShowing()) {
            ringdialog = ring_builder.show();
        }
    }

    /**
     * Tells the agent that the request was dropped; it is sent both when the user presses cancel
     * and when RingTimer gives up waiting.
     */
    void SendDecline() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("from", sessionMgr.getPhoneNumberOfCurrentUser());
            obj.put("to", receiverUid);
            obj.put("action",  "decline");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.w(TAG, "Send broadcast request");
        AppController.getInstance().emit(ServerEvents.broadcastRequest.value, obj);
    }

    /**
     * Runs on the socket thread. Gson serialises the received JSONObject through its fields, so
     * the actual payload is read from under the key nameValuePairs. Replies with action "ringing"
     * or "calling" leave the dialog open; any other reply closes it. After that, err 1 means the
     * agent is offline, and err 0 with "decline" or "accept" shows a refusal or opens the chat.
     */
    private Emitter.Listener broadcastRequestRespond = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Gson gson = new Gson();
            String json = gson.toJson(args);
            Log.w(TAG, "respond: " + json);
            try {
                JSONArray arr = new JSONArray(json);
                JSONObject myobject = arr.getJSONObject(0);
                myobject = myobject.getJSONObject("nameValuePairs");

                final int err = myobject.getInt("err");
                String action = "";
                if (myobject.has("action")) {
                    action = myobject.getString("action");
                }
                final String finalAction = action;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reply that arrives after the dialog has been cancelled or timed out is
                        // ignored.
                        if (ringdialog == null) return;
                        if (finalAction.equals("ringing")) return;
                        if (finalAction.equals("calling")) return;
                        ringdialog.cancel();
                        ringdialog.dismiss();
                        ringdialog = null;
                        if (err == 1) {
                            Toast.makeText(profileIntermed.this, R.string.br_offline, Toast.LENGTH_LONG).show();
                        } else if ((err == 0) && (finalAction.equals("decline"))) {
                            Toast.makeText(profileIntermed.this, R.string.br_deny, Toast.LENGTH_LONG).show();
                        } else if ((err == 0) && (finalAction.equals("accept"))) {
                            onClick(findViewById(R.id.btn_chat));
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Request type "1" on the server means audio; after the server answers, callDuration passes
     * "0" to CallingApis.initiateCall.
     */
    public void StartAudioCall(){
        long id  = PrepareCall();
        callDuration("1", id);
    }
    /**
     * Request type "2" on the server means video, which is passed on as "1" to
     * CallingApis.initiateCall.
     */
    public void StartVideoCall(){
        long id  = PrepareCall();
        callDuration("2", id);
    }
    /**
     * Gets the call ready. It updates the security provider, checks for a call that is already
     * live, and stores the current time as text in currentDateTimeString for the call log. It
     * returns the time parsed back from that text as epoch milliseconds, which becomes the id of
     * the call log entry. The network check only shows a toast; the caller still sends the server
     * request.
     */
    private long PrepareCall()
    {
        updateAndroidSecurityProvider(this);
        CallingApis.CheckForLiveCall(this);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df3 = new SimpleDateFormat("dd-MM-yyyy HH:mm a");
        currentDateTimeString = df3.format(c.getTime());
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm a");
        Date date=null;
        try {
            date = df.parse(currentDateTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long epoch = date.getTime();
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if ( conMgr.getActiveNetworkInfo() == null || !conMgr.getActiveNetworkInfo().isAvailable()|| !conMgr.getActiveNetworkInfo().isConnected()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(profileIntermed.this,
                            R.string.No_Internet, Toast.LENGTH_LONG).show();
                }
            });
        }
        return epoch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_intermed);
        // Builds the screen. The order matters: the rating bar, profile picture, status text,
        // socket handler and ring_builder must all exist before Setup runs, because Setup writes
        // to each of them and emits getCurrentTimeStatus.
        getSharedPreferences(getPackageName() + "_prefs", Context.MODE_PRIVATE);
        rating = findViewById(R.id.ratingBar);
        db = AppController.getInstance().getDbController();
        CollapsingToolbarLayout layout = findViewById(R.id.collapsing_toolbar);
        Bundle bundle = getIntent().getExtras();
        sessionMgr = SessionMgr.getInstance(this);
        profilepic = findViewById(R.id.bigprofile);
        tvStatus = findViewById(R.id.txt_status);

        // Only getCurrentTimeStatus events are handled here; every other event that reaches this
        // handler is logged and dropped.
        AppController.initSocketHandlerInstance(new SocketResponseHandler(this) {
            @Override
            public void execute(String event, JSONObject jsonObject) throws JSONException {
                Log.d("log966", jsonObject.toString() + "  ev1 " + event);
                if (event.equals(ServerEvents.getCurrentTimeStatus.value)) {
                    Log.d("log966", "getCurrentTimeStatus");
                    updateLastSeen(jsonObject);
                }
            }
        });

        ring_builder = new AlertDialog.Builder(this);
        ring_builder.setTitle(R.string.bc_request_send_title);
        ring_builder.setMessage("Request to watch LIVE CAMERA of ...");
        // On cancel the ringtone is paused and rewound to the start, so the next request plays it
        // from the beginning. The decline is sent to the agent, and ringdialog is cleared so
        // RingTimer stops ringing.
        ring_builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ringdialog != null)
                    ringdialog.dismiss();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(0);
                }
                SendDecline();
                ringdialog = null;
            }
        });

        // If there is no extra, or the uid is not in the agent list, Setup never runs and the
        // screen keeps its layout defaults; ratings then stays 0.
        if (bundle != null) {
            receiverUid = bundle.getString("receiverUid");
            agent_idx = AppController.getInstance().getAgentIdxByID(receiverUid);
            if (agent_idx >= 0) {
                Agents_pojo agent = AppController.mAgentDataAll.get(agent_idx);
                Setup(agent);
            }
        }
        rating.setRating(ratings);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            //  set the color
            window.setStatusBarColor(getResources().getColor(R.color.Statusbar));
        }
        findViewById(R.id.backButton).setOnClickListener(this);
        findViewById(R.id.btn_profile_left).setOnClickListener(this);
        findViewById(R.id.btn_profile_right).setOnClickListener(this);
        findViewById(R.id.btn_broad).setOnClickListener(this);
        findViewById(R.id.btn_chat).setOnClickListener(this);

        findViewById(R.id.callvideoshare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebVideoPlayer.UrlDialog(profileIntermed.this, receiverUid, documentId);
            }
        });

        findViewById(R.id.btn_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder=new AlertDialog.Builder(profileIntermed.this);
                builder.setTitle(getString(R.string.Start_Call));
                builder.setMessage("Start Audio/Video call");
                            // The positive button starts an audio call and the negative button
                            // starts a video call; both clear WebVideoPlayer.video_url first.
                            builder.setPositiveButton(R.string.Audio_Call,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    WebVideoPlayer.video_url=null;
                                    StartAudioCall();
                                }
                            });
                builder.setNegativeButton(R.string.Video_Call,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        WebVideoPlayer.video_url=null;
                        StartVideoCall();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Writes the agent's presence into txt_lastchat. The status is read from OnlineStatus, or from
     * Status if that key is missing. "1" shows online. "0" parses DateTime as a GMT timestamp and
     * reformats it in the device's time zone as date_time, then splits it on "_". If the date part
     * matches today, or the date 86,400,000 ms (24 × 60 × 60 × 1000) earlier, the short "today" or
     * "yesterday" text is used; otherwise the full date is shown. Any other status changes
     * nothing.
     */
    private void updateLastSeen(JSONObject obj) {
        try {
            String status = "";
            if (obj.has("OnlineStatus"))
                status = obj.getString("OnlineStatus");
            else if (obj.has("Status"))
                status = obj.getString("Status");
            if (status.equals("1")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.txt_lastchat)).setText(getResources().getString(R.string.online));
                    }
                });
            } else if (status.equals("0")) {
                // getString throws if DateTime is missing; the outer catch then ends the update
                // and leaves the text as it was.
                String lastSeen = obj.getString("DateTime");

                if (lastSeen != null) {
                    try {
                        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        formater.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date convertedDate = formater.parse(lastSeen);
                        SimpleDateFormat formater1 = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
                        lastSeen = formater1.format(convertedDate);
                    } catch (ParseException e) {

                        e.printStackTrace();
                    }

                    String[] parts = lastSeen.split("_");
                    final String date = parts[0];
                    final String time = parts[1];

                    final String today;
                    final String yesterday;
                    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");

                    Date cal = new Date();
                    cal.setTime(Calendar.getInstance().getTimeInMillis());
                    today = formater.format(cal);

                    // Yesterday is found by stepping back exactly one day in milliseconds from now
                    // and formatting that moment with the same pattern as today.
                    cal.setTime(Calendar.getInstance().getTimeInMillis() - 24 * 60 * 60 * 1000);
                    yesterday = formater.format(cal);
                    final String s;

                    if (today.equals(date) == true) {

                        s = getResources().getString(R.string.SeenAtToday) + " " + time;

                    } else if (yesterday.equals(date) == true) {
                        s = getResources().getString(R.string.SeenAt) + time;
                    } else {
                        s = "Seen at " + date + " " + time;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.txt_lastchat)).setText(s);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure the Play Services security provider is installed before the call starts; if Play
     * Services can repair the problem, its error dialog is shown over the given activity.
     */
    private  void updateAndroidSecurityProvider(Activity callingActivity ) {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed, up-to-date, or enabled
            // Show dialog to allow users to install, update, or otherwise enable Google Play services.
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), callingActivity, 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }

    }

    @Override
    public void onBackPressed() {
        // The task is cleared and MainActivity is started again, so back never returns to an
        // earlier screen left on the stack.
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("dummyFlag", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
        finish();
    }

    /**
     * Shows the receiver's status line from the contacts saved in the local database, found by a
     * linear search on contactUid. The first match wins. If the receiver is not among the
     * contacts, a fixed text is shown; if the database returns no list, the status text is left
     * unchanged.
     */
    public void UserDetail(String receiverUid) {

        String contactsDocId = AppController.getInstance().getContactsDocId();

        if (contactsDocId == null) {
            Toast.makeText(this, "problem while loading...", Toast.LENGTH_SHORT).show();
        }
        List<Map<String, String>> contacts_list = AppController.getInstance().getDbController().getContactsInfo(contactsDocId); // gets all saved contact list from DB
        if (contacts_list != null) {

            boolean found = false;
            for (int i = 0; i < contacts_list.size(); i++) {

                Map<String, String> contact_iThPosition = contacts_list.get(i);
                if (contact_iThPosition.get("contactUid").equals(receiverUid)) {
                    tvStatus.setText(contact_iThPosition.get("contactStatus"));
                    found = true;
                    break;
                }
            }
            if (!(found)) {
                tvStatus.setText(getResources().getString(R.string.abaiableonsub));

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Read on every click so that the left and right steps wrap over the agent list as it is
        // at that moment.
        int maxsize = AppController.mAgentDataAll.size();
        switch (v.getId()) {
            case R.id.backButton:
                onBackPressed();
                break;

            case R.id.btn_chat: {
                // The profile screen finishes before the chat opens, so back from the chat does
                // not return here. The live flag is read at click time and passed along.
                finish();
                Intent intent = new Intent(this, ChatMessagesScreen.class);
                intent.putExtra("receiverUid", receiverUid);
                intent.putExtra("receiverName", receiverName);
                intent.putExtra("documentId", documentId);
                intent.putExtra("Username", username);
                intent.putExtra("Image", Image);
                intent.putExtra("ratings", ratings);
                intent.putExtra("broadcasting", BroadcastSocket.isRoomLive(receiverUid));
                startActivity(intent);
                break;
            }

            case R.id.btn_profile_left:
                if (maxsize > 1) {
                    Agents_pojo agent;
                    do {
                        // Steps back with wraparound: with 5 agents and index 0, (0 − 1 + 5) % 5 =
                        // 4. Entries with no msisdn are skipped.
                        agent_idx = (agent_idx - 1 + maxsize) % maxsize;
                        agent = AppController.mAgentDataAll.get(agent_idx);
                    } while (agent.getMsisdn() == null);
                    if (agent != null)
                        Setup(agent);

                }
                break;

            case R.id.btn_profile_right:
                if (maxsize > 1) {
                    Agents_pojo agent;
                    do {
                        // Steps forward with wraparound: with 5 agents and index 4, (4 + 1) % 5 =
                        // 0. Entries with no msisdn are skipped.
                        agent_idx = (agent_idx + 1) % maxsize;
                        agent = AppController.mAgentDataAll.get(agent_idx);
                    } while (agent.getMsisdn() == null);
                    if (agent != null)
                        Setup(agent);
                }
                break;
            case R.id.btn_broad:
                StartRing();
                break;

            default:
                break;
        }
    }
    /**
     * Asks the server how long the call may last and only then places it. errNum "0" stores the
     * allowed time in seconds: "no limit" gives 1500.0, and a total of 2.5 minutes gives 2.5 × 60
     * = 150.0. It then writes the call log entry under the epoch id and starts the call. errNum
     * "1" offers a top-up to non-agents and shows a toast to agents. Any other errNum does
     * nothing.
     */
    private void callDuration(final String callType, final long epoch) {
        StringRequest strReq = new StringRequest(Request.Method.POST, Common.getMyCallDuration, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.d(TAG, "resultb9 " + result);
                JSONObject result_obj = null;
                try {
                    result_obj = new JSONObject(result);
                    if (result_obj.getString("errNum").equals("0")) {
                        result_obj.getInt("costOfCall");
                        if (result_obj.getString("totalMinutes").equals("no limit")) {
                            sessionMgr.setCallTime(1500.0);
                        } else {
                            double time = result_obj.getDouble("totalMinutes");

                            sessionMgr.setCallTime(time * 60);
                        }
                        // The same log fields are written for both types; only call_type and the
                        // media flag given to initiateCall differ.
                        if(callType.equals("1"))
                        {

                            miscallItem.put("to_from", receiverName);
                            miscallItem.put("pictureUrl", Image);
                            miscallItem.put("Phonenumber", receiverUid);
                            miscallItem.put("time", currentDateTimeString);
                            miscallItem.put("receive_called", "true");
                            miscallItem.put("id", String.valueOf(epoch));
                            miscallItem.put("call_type", "AUDIO CALL");
                            Log.d("dev call detail",miscallItem.get("Phonenumber"));
                            db.addnewmiscall(AppController.getInstance().getMiscallDocId(), miscallItem);
                            // also initiate audio call here
                            Common.callername=receiverName;

                            CallingApis.initiateCall(profileIntermed.this, receiverUid,"0",receiverName,Image);


                        } else if(callType.equals("2"))
                        {

                            miscallItem.put("to_from", receiverName);
                            miscallItem.put("pictureUrl", Image);
                            miscallItem.put("Phonenumber", receiverUid);
                            miscallItem.put("time", currentDateTimeString);
                            miscallItem.put("receive_called", "true");
                            miscallItem.put("id", String.valueOf(epoch));
                            miscallItem.put("call_type", "VIDEO CALL");
                            db.addnewmiscall(AppController.getInstance().getMiscallDocId(), miscallItem);
                            CallingApis.initiateCall(profileIntermed .this, receiverUid,"1",receiverName,Image);
                            Common.callername=receiverName;

                        }

                    } else if (result_obj.getString("errNum").equals("1")) {
                        if (!SessionMgr.getInstance(profileIntermed.this).getIsAgent()) {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(profileIntermed.this, 0);
                            builder.setMessage(getString(R.string.Your_balance_is_too_low_calls));
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Common.MainScreenCalled = false;
                                    Intent intent = new Intent(profileIntermed.this, MainActivity.class);
                                    startActivity(intent);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        } else {
                            Toast.makeText(profileIntermed.this, R.string.This_user_does_not, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "error" + error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("callType", callType);
                if (sessionMgr.getIsAgent() == true) {
                    sessionMgr.setUserMsisdn(receiverUid);
                    params.put("msisdn", receiverUid);
                    params.put("isAgent", "0");
                } else {
                    sessionMgr.setUserMsisdn(sessionMgr.getPhoneNumberOfCurrentUser());
                    params.put("msisdn", sessionMgr.getPhoneNumberOfCurrentUser());
                    params.put("isAgent", "0");

                }
                Log.d("request", params.toString());
                return params;
            }

        };
        // A 20000 ms timeout with 0 retries, so a slow reply is never sent again and the same call
        // is not requested twice.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "getAgentsPlansApiRequest");
    }
    /* class to ring timer task for dialog. */
    class RingTimer extends TimerTask {
        @Override
        public void run() {
            // A tick with no network is skipped without touching ringcnt, so offline time does not
            // count toward the timeout.
            if (AppController.getInstance().isNetworkAvailable()
                    == false) {
                return;
            }
            boolean broadcasting = BroadcastSocket.isRoomLive(receiverUid);
            boolean dialog_is_on = false;
            // the UI thread may drop the dialog meanwhile: this tick keeps the one it saw
            final Dialog dialog = ringdialog;
            if (dialog != null) {
                synchronized(dialog) {
                    dialog_is_on = dialog.isShowing();
                }
            }
            // While the dialog shows, a room that goes live during the request opens the chat at
            // once. Otherwise the tick counts up: on tick 39 (about 39 × 1.5 = 58.5 s) the request
            // is dropped with a decline and a timeout toast.
            if (dialog_is_on) {
                if (broadcasting) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onClick(findViewById(R.id.btn_chat));
                        }
                    });
                } else {
                    ringcnt++;
                    if (ringcnt > 38) {
                        dialog.dismiss();
                        ringdialog = null;
                        SendDecline();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(profileIntermed.this, R.string.br_timout, Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                    // Only odd ticks send a request, so with 1500 ms ticks the agent is reminded
                    // about every 3 s. Tick 1 sends "calling" and later odd ticks send "ringing";
                    // the reply handler keeps the dialog open for both.
                    if ((ringcnt & 1) == 1) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("from", sessionMgr.getPhoneNumberOfCurrentUser());
                            obj.put("to", receiverUid);
                            if (ringcnt == 1)
                                obj.put("action", "calling");
                            else
                                obj.put("action", "ringing");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.w(TAG, "Send broadcast request");
                        AppController.getInstance().emit(ServerEvents.broadcastRequest.value, obj);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because the dialog or the player may
                            // have gone since this tick looked.
                            if ((mediaPlayer != null) && (ringdialog != null) && ringdialog.isShowing()) {
                                mediaPlayer.start();
                            }
                        }
                    });
                }
            }
            // Runs on every tick that has network, dialog or not, so the live badge follows the
            // room's state while the screen is open.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (broadcasting) {
                        findViewById(R.id.img_broadcast_live).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.img_broadcast_live).setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
