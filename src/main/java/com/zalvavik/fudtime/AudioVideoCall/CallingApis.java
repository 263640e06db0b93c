/*
 * Static helpers for call signalling and call launch. initiateCall creates a random call id, sends
 * CallInit2 with the caller's name, picture and optional video link, opens the local call screen
 * through startCall, and stores the id in global_settings. On the receiving side,
 * OpenIncomingCallScreen parses the pushed payload, skips an id that matches the stored one, sets
 * WebVideoPlayer.video_url and launches the incoming screen. It posts "Cancel Call" on the Otto
 * bus when the payload reports an error or cannot be read. The other methods emit call status and
 * end events keyed by the user's phone number, and chargeForCall posts a billing request through
 * Volley.
 */
package com.zalvavik.fudtime.AudioVideoCall;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;
import io.socket.client.Socket;
import com.zalvavik.fudtime.utils.SessionMgr;
import com.squareup.otto.Bus;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalvavik.fudtime.utils.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class CallingApis {

    /**
     * Fetched once when the class loads, and every method that emits through this field uses that
     * same object. sendCallEvent emits through AppController.emit instead.
     */
    private static Socket socket = AppController.getInstance().getConnection();
    /**
     * Used in this class only to post the "Cancel Call" string from OpenIncomingCallScreen.
     */
    private static Bus bus = AppController.getInstance().getBus();
    /** The last call this side accepted: its call screen starts timing at once. */
    public static String acceptedCallId;

    /**
     * Charges a call that lasted durationSeconds to the number SessionMgr.setUserMsisdn stored
     * before the call; callType is "1" for audio and "2" for video.
     */
    public static void chargeForCall(Context context, final String callType, final String peer, final long durationSeconds) {
        // The payer and caller numbers are read now, when the request is built, and captured as
        // finals. getParams runs later, when Volley sends the request, and copies them into form
        // fields together with peer, type and duration.
        final String payer = SessionMgr.getInstance(context).getUserMsisdn();
        final String me = SessionMgr.getInstance(context).getPhoneNumberOfCurrentUser();
        AppController.getInstance().addToRequestQueue(new StringRequest(Request.Method.POST, Common.chargeForCall, new Response.Listener<String>() {
            // Responses and errors are only logged; nothing is returned, so the caller cannot tell
            // whether the charge went through.
            public void onResponse(String response) {
                Log.d("chargeForCall", response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e("chargeForCall", "failed", error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("msisdn", payer);
                params.put("from", me);
                params.put("peer", peer);
                params.put("callType", callType);
                params.put("duration", String.valueOf(durationSeconds));
                return params;
            }
        }, "chargeForCall");
    }

    /**
     * Asks the server for the current user's call status; nothing is sent when the session has no
     * phone number stored.
     */
    public static void CheckForLiveCall(Context context){
        JSONObject obj = new JSONObject();
        context.getSharedPreferences("global_settings", context.MODE_PRIVATE).getString("userId", "");
        if(!SessionMgr.getInstance(context).getPhoneNumberOfCurrentUser().contentEquals("")) {
            try {
                obj.put("from", SessionMgr.getInstance(context).getPhoneNumberOfCurrentUser());
                socket.emit("getCallStatus",obj);
                Log.d("Mira cal",SessionMgr.getInstance(context).getPhoneNumberOfCurrentUser());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Entry is the JSON body of an incoming-call notification and must carry err. When err is "0"
     * it must also carry call_id, callType, call_from, userNameFrom and imageurl, because
     * getString throws JSONException on a missing key and that path posts "Cancel Call".
     */
    public static void OpenIncomingCallScreen(String Entry, Context context){

        Log.d("133","6Notification data Body: "+ Entry);
        try {
            JSONObject data = new JSONObject(Entry);
            SharedPreferences m_prefs = context.getSharedPreferences("global_settings", context.MODE_PRIVATE);
            // The id of the last call opened or started on this device; the empty string when none
            // is stored.
            String previosCallId= m_prefs.getString("call_id", "");
            if(data != null) {
                if (data.getString("err").contentEquals("0")) {

                    // A payload whose call_id matches the stored id is ignored, so a repeated
                    // notification for the same call does not open the incoming screen again.
                    if (!previosCallId.contentEquals(data.getString("call_id"))) {
                        Log.e("Tomas previosCallId", previosCallId);
                        Log.e("Tomas current call id", data.getString("call_id"));
                        Log.e("Tomas current callType", data.getString("callType"));

                        // The screen is addressed by an action string rather than by class.
                        // FLAG_ACTIVITY_NEW_TASK lets it start from a context that is not an
                        // activity.
                        Intent incomingScreen = new Intent("com.zalvavik.AudioVideoCall.IncomingCallScreen");
                        incomingScreen.putExtra("call_from", data.getString("call_from"));
                        incomingScreen.putExtra("call_id", data.getString("call_id"));
                        incomingScreen.putExtra("callType", data.getString("callType"));
                        incomingScreen.putExtra("userNameFrom", data.getString("userNameFrom"));
                        incomingScreen.putExtra("imageurl", data.getString("imageurl"));
                        // Only a videourl longer than four characters is kept. For example, the
                        // empty string that callInit sends when there is no video becomes null, so
                        // StartWebVideo hides the panel.
                        if(data.has("videourl")){
                            String vidurl = data.getString("videourl");
                            if(vidurl.length() > 4){
                                WebVideoPlayer.video_url = vidurl;
                            }else{
                                WebVideoPlayer.video_url = null;
                            }
                        }else{
                            WebVideoPlayer.video_url = null;
                        }

                        incomingScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The current time cast to int serves as the request code, which changes
                        // between launches so an earlier PendingIntent is not reused; send() fires
                        // it right away.
                        PendingIntent pendingIntent= PendingIntent.getActivity(context, (int) System.currentTimeMillis(), incomingScreen, 0);
                        pendingIntent.send();

                        // The id is stored only after the screen was launched, so a failed send
                        // leaves the old id and a retry of the same call is not filtered out.
                        SharedPreferences.Editor editor = m_prefs.edit();
                        editor.putString("call_id", data.getString("call_id"));
                        editor.commit();
                    }

                } else {
                    // Any err value other than "0" cancels the call through the bus.
                    bus.post("Cancel Call");
                }
            }
        } catch (JSONException e) {
            bus.post("Cancel Call");
            e.printStackTrace();
            Log.d("133","7Notification data Body: "+ e.toString());
        } catch (PendingIntent.CanceledException e) {
            bus.post("Cancel Call");
            e.printStackTrace();
            Log.d("133","8Notification data Body: "+ e.toString());
        }
    }

    /**
     * Emits CallEvent2 with the given status. "Accept" records call_id in acceptedCallId, and
     * "Reject" also emits callEnd with the same from, to and call_id.
     */
    public static void sendCallEvent(Context context, String status,String to, String call_id){

        JSONObject obj = new JSONObject();
        AppController.getInstance().getConnection();
        try {
            obj.put("from",SessionMgr.getInstance(context).getPhoneNumberOfCurrentUser());
            obj.put("to",to);
            obj.put("status",status);
            obj.put("call_id",call_id);
            AppController.getInstance().emit("CallEvent2", obj);
            if(status.contentEquals("Accept")){
                acceptedCallId = call_id;
            }
            if(status.contentEquals("Reject")){
                Log.e("Karl", "CALL REJECTED INSIDE CALL API!!!!!!!!!!!!!!!!!!!");
                JSONObject callEndObj = new JSONObject();
                callEndObj.put("from", SessionMgr.getInstance(context).getPhoneNumberOfCurrentUser());
                callEndObj.put("to", to);
                callEndObj.put("call_id", call_id);
                AppController.getInstance().emit("callEnd", callEndObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void sendCallEndEvent(Context context, String to, String call_id){

        // When SessionMgr reports that the application was killed, getConnection is called before
        // the emit. The event itself always goes through the static socket field.
        if(SessionMgr.getInstance(context).getapplicationisKilled()){
            AppController.getInstance().getConnection();
            }
        try {
            JSONObject callEndObj = new JSONObject();
            callEndObj.put("from", SessionMgr.getInstance(context).getPhoneNumberOfCurrentUser());
            callEndObj.put("to", to);
            callEndObj.put("call_id", call_id);
            socket.emit("callEnd", callEndObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the call offer that the peer's OpenIncomingCallScreen reads: caller number, name,
     * profile picture, call type, id and videourl. videourl is an empty string when no web video
     * is set.
     */
    public static void callInit(Context context, String callType,String to, String call_id){
        JSONObject obj = new JSONObject();
        context.getSharedPreferences("global_settings", context.MODE_PRIVATE).getString("userId", "");
        try {
            obj.put("from",SessionMgr.getInstance(context).getPhoneNumberOfCurrentUser());
            obj.put("to",to);
            obj.put("callType",callType);
            obj.put("call_id",call_id);
            obj.put("userNameFrom",SessionMgr.getInstance(context).getnameOfCurrentUser());
            obj.put("imageurl",SessionMgr.getInstance(context).getUserProfilePic());
            if(WebVideoPlayer.video_url != null) {
                obj.put("videourl", WebVideoPlayer.video_url);
            }else{
                obj.put("videourl", "");
            }

            socket.emit("CallInit2",obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * callType "0" opens AudioCallView with video disabled; any other value opens VideoCallView.
     * The remaining settings come from the default shared preferences, fall back to
     * string-resource defaults, and are passed to the call screen as extras.
     */
    public static void startCall(Context context, String callType,String call_id,String caller_id,String Username, String Image){
        // With readAgain false, the defaults from the preferences XML are applied only if they
        // were never applied before, and values already set are kept.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(context);
        String roomUrl = sharedPref.getString(keyprefRoomServerUrl,
                context.getString(R.string.pref_room_server_url_default));

        // Video call enabled flag.
        boolean videoCallEnabled = true;
        Intent intent ;
        if(callType.contentEquals("0")){
            // Audio call
            videoCallEnabled = false;
            intent = new Intent(context, AudioCallView.class);
        }
        else{
            // Video call
            intent = new Intent(context, VideoCallView.class);
        }


        // Get default codecs
        String videoCodec =
                sharedPref.getString(keyprefVideoCodec, context.getString(R.string.pref_videocodec_default));
        String audioCodec =
                sharedPref.getString(keyprefAudioCodec, context.getString(R.string.pref_audiocodec_default));
        boolean noAudioProcessing = sharedPref.getBoolean(
                keyprefNoAudioProcessingPipeline, Boolean.valueOf(context.getString(R.string.pref_noaudioprocessing_default)));

        // Check HW codec flag.
        boolean   hwCodec = sharedPref.getBoolean(
                keyprefHwCodecAcceleration, Boolean.valueOf(context.getString(R.string.pref_hwcodec_default)));

        boolean captureToTexture = sharedPref.getBoolean(keyprefCaptureToTexture, Boolean.valueOf(context.getString(R.string.pref_capturetotexture_default)));

        // Get video resolution from settings.
        int videoWidth = 0;
        int videoHeight = 0;
        String resolution =
                sharedPref.getString(keyprefResolution, context.getString(R.string.pref_resolution_default));
        // Splits on runs of spaces and x's, so "1280 x 720" gives ["1280","720"]. Any other piece
        // count, or a piece that is not a number, leaves 0 x 0.
        String[] dimensions = resolution.split("[ x]+");
        if (dimensions.length == 2) {
            try {
                videoWidth = Integer.parseInt(dimensions[0]);
                videoHeight = Integer.parseInt(dimensions[1]);
            } catch (NumberFormatException e) {
                videoWidth = 0;
                videoHeight = 0;
            }
        }

        // Get camera fps from settings.
        int cameraFps = 0;
        String fps = sharedPref.getString(keyprefFps, context.getString(R.string.pref_fps_default));
        // Uses the same split as the resolution but keeps only the first piece, so "30 fps" gives
        // ["30","fps"] and a cameraFps of 30. A value that does not split into exactly two pieces
        // leaves 0.
        String[] fpsValues = fps.split("[ x]+");
        if (fpsValues.length == 2) {
            try {
                cameraFps = Integer.parseInt(fpsValues[0]);
            } catch (NumberFormatException e) {
                cameraFps = 0;
            }
        }

        // Check capture quality slider flag.
        boolean captureQualitySlider =
                sharedPref.getBoolean(keyprefCaptureQualitySlider,Boolean.valueOf(context.getString(R.string.pref_capturequalityslider_default)));

        // Get video and audio start bitrate.
        int videoStartBitrate = 0;

        String bitrateTypeDefault = context.getString(R.string.pref_startvideobitrate_default);
        String bitrateType = sharedPref.getString(keyprefVideoBitrateType, bitrateTypeDefault);
        // A bitrate value is read only when the chosen type differs from the default type;
        // otherwise 0 is passed. The audio bitrate below follows the same rule.
        if (!bitrateType.equals(bitrateTypeDefault)) {
            String bitrateValue = sharedPref.getString(keyprefVideoBitrateValue,
                    context.getString(R.string.pref_startvideobitratevalue_default));
            videoStartBitrate = Integer.parseInt(bitrateValue);
        }
        int audioStartBitrate = 0;
        bitrateTypeDefault = context.getString(R.string.pref_startaudiobitrate_default);
        bitrateType = sharedPref.getString(keyprefAudioBitrateType, bitrateTypeDefault);
        if (!bitrateType.equals(bitrateTypeDefault)) {
            String bitrateValue = sharedPref.getString(keyprefAudioBitrateValue,
                    context.getString(R.string.pref_startaudiobitratevalue_default));
            audioStartBitrate = Integer.parseInt(bitrateValue);
        }

        // Check statistics display option.
        boolean displayHud = sharedPref.getBoolean(keyprefDisplayHud,
                Boolean.valueOf(context.getString(R.string.pref_displayhud_default)));

        boolean tracing = sharedPref.getBoolean(keyprefTracing, Boolean.valueOf(context.getString(R.string.pref_tracing_default)));

        boolean aecDump = sharedPref.getBoolean(
                keyprefAecDump, Boolean.valueOf(context.getString(R.string.pref_aecdump_default)));

        boolean useOpenSLES = sharedPref.getBoolean(
                keyprefOpenSLES, Boolean.valueOf(context.getString(R.string.pref_opensles_default)));

        // The call id becomes the room id, and the room server URL becomes the intent data.
        String roomId = call_id;
        Uri uri = Uri.parse(roomUrl);
        intent.setData(uri);
        // CallerId, Username and Image supply the name and picture that AudioCallFragment shows.
        intent.putExtra("CallerId",caller_id);
        intent.putExtra("Username",Username);
        intent.putExtra("Image",Image);
        intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", false);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", videoCallEnabled);
        intent.putExtra("org.appspot.apprtc.VIDEO_WIDTH", videoWidth);
        intent.putExtra("org.appspot.apprtc.VIDEO_HEIGHT", videoHeight);
        intent.putExtra("org.appspot.apprtc.VIDEO_FPS", cameraFps);
        intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", captureQualitySlider);
        intent.putExtra("org.appspot.apprtc.VIDEO_BITRATE", videoStartBitrate);
        intent.putExtra("org.appspot.apprtc.VIDEOCODEC", videoCodec);
        intent.putExtra("org.appspot.apprtc.HWCODEC", hwCodec);
        intent.putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", captureToTexture);
        intent.putExtra("org.appspot.apprtc.NOAUDIOPROCESSING", noAudioProcessing);
        intent.putExtra("org.appspot.apprtc.AECDUMP", aecDump);
        intent.putExtra("org.appspot.apprtc.OPENSLES", useOpenSLES);
        intent.putExtra("org.appspot.apprtc.AUDIO_BITRATE", audioStartBitrate);
        intent.putExtra("org.appspot.apprtc.AUDIOCODEC", audioCodec);
        intent.putExtra("org.appspot.apprtc.DISPLAY_HUD", displayHud);
        intent.putExtra("org.appspot.apprtc.TRACING", tracing);
        intent.putExtra("org.appspot.apprtc.CMDLINE", false);
        intent.putExtra("org.appspot.apprtc.RUNTIME", 0);

        context.startActivity(intent);
    }

    /**
     * The peer is signalled with CallInit2 before the local call screen opens. The id is stored
     * last, so OpenIncomingCallScreen ignores a payload carrying this same call_id.
     */
    public static void initiateCall(Context context,String to,String callType, String username, String Image){
        Log.d("Mira call soc",""+socket);

        String call_id = randomString();

        callInit(context, callType, to, call_id);
        startCall(context,callType,call_id,to,username,Image);

        SharedPreferences m_prefs = context.getSharedPreferences("global_settings", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = m_prefs.edit();
        editor.putString("call_id",call_id);
        editor.commit();
    }
    /**
     * Picks 20 characters with SecureRandom from 62 letters and digits, then appends a fixed
     * 14-character suffix, giving a 34-character id.
     */
    public static String randomString(){
        char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new SecureRandom();
        for (int i = 0; i < 20; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        String output = sb.toString();

        output += "SampleCo3Embed";
        return output;
    }

    /**
     * Keys that startCall uses to read call settings from the default shared preferences.
     */
    private static String keyprefVideoCallEnabled;
    private static String keyprefResolution;
    private static String keyprefFps;
    private static String keyprefCaptureQualitySlider;
    private static String keyprefVideoBitrateType;
    private static String keyprefVideoBitrateValue;
    private static String keyprefVideoCodec;
    private static String keyprefHwCodecAcceleration;
    private static String keyprefCaptureToTexture;
    private static String keyprefAudioBitrateType;
    private static String keyprefAudioBitrateValue;
    private static String keyprefAudioCodec;
    private static String keyprefNoAudioProcessingPipeline;
    private static String keyprefAecDump;
    private static String keyprefOpenSLES;
    private static String keyprefDisplayHud;
    private static String keyprefTracing;
    private static String keyprefRoomServerUrl;
    private static String keyprefRoom;
    private static String keyprefRoomList;
    private static final int CONNECTION_REQUEST = 1;
}
