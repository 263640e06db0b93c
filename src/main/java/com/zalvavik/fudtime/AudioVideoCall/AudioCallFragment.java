/*
 * Builds and runs the on-call screen for an audio call. onCreateView inflates the layout, shows
 * the other party's name and a circular picture, and wires the hang-up, mute and speaker buttons
 * to the host activity through OnCallEvents. The view and the timer widgets are kept in static
 * fields so that the static startStopWatch can later find the chronometer, count elapsed seconds,
 * publish them in Common.CALL_DURATION and hang up agents who reach their time limit. An optional
 * web video panel is shown when WebVideoPlayer.video_url is set, and onStop closes it. onAttach
 * must run before any button or tick handler fires, since they all report through callEvents.
 */
package com.zalvavik.fudtime.AudioVideoCall;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.CouchDbController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.RendererCommon;

public class AudioCallFragment extends Fragment {
    /**
     * Static so startStopWatch can reach the inflated layout. Each onCreateView replaces it, so
     * the latest fragment's view wins, and startStopWatch needs onCreateView to have run first.
     */
    private static View controlView;
    private static  TextView tvCallerName;
    private static  TextView tvStopWatch;
    private ImageView thumbnail;
    /**
     * Whole seconds since the stopwatch base, rewritten on every tick.
     */
    static  long countUp;
    private  static Context mContext;
    /**
     * Host activity cast in onAttach; shared by all instances because it is static.
     */
    private static OnCallEvents callEvents;
    private RendererCommon.ScalingType scalingType;
    public WebVideoPlayer videoPlayer;
    static Chronometer stopWatch;

    static ImageView cancelButton, speaker, mute;
    private boolean videoCallEnabled = true;
    boolean isMute = false;
    boolean isSpeaker = false;
    Map<String,String> myUserDetail = new HashMap<>();
    CouchDbController db = AppController.getInstance().getDbController();

    /**
     * Shows the web video panel only when WebVideoPlayer.video_url holds a link, which
     * OpenIncomingCallScreen sets from the call payload; otherwise the panel is hidden. The reload
     * and close buttons check video_url again at click time.
     */
    public void StartWebVideo(){
        if(WebVideoPlayer.video_url != null) {
            controlView.findViewById(R.id.video_frame).setVisibility(View.VISIBLE);
            videoPlayer = new WebVideoPlayer(controlView.findViewById(R.id.video2));
            controlView.findViewById(R.id.video_reload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(WebVideoPlayer.video_url != null){
                        // Closes the current player before a fresh one is bound to the same video2
                        // view.
                        if(videoPlayer != null){
                            videoPlayer.Close();
                        }
                        videoPlayer = new WebVideoPlayer(controlView.findViewById(R.id.video2));
                    }
                }
            });
            controlView.findViewById(R.id.video_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(WebVideoPlayer.video_url != null){
                        if(videoPlayer != null){
                            videoPlayer.CloseDialog(mContext, controlView.findViewById(R.id.video_frame));
                        }
                    }
                }
            });
        }else {
            controlView.findViewById(R.id.video_frame).setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks the host activity must implement. onAttach casts the activity to this type, so a
     * host without it fails at attach time with ClassCastException.
     */
    public interface OnCallEvents {
        public void onCallHangUp(Long callDuration);
        void onMute();
        public void onSpeaker();
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         controlView = inflater.inflate(R.layout.audio, container, false);
		 thumbnail = controlView.findViewById(R.id.thumbnail);
        mContext = getActivity();

        cancelButton = controlView.findViewById(R.id.diconnect_btn);

        mute = controlView.findViewById(R.id.mute);
        speaker = controlView.findViewById(R.id.speaker);
        // Both icons start dimmed by a translucent black SRC_ATOP overlay. Dimmed means off and a
        // cleared filter means on, which matches isMute and isSpeaker starting out false.
        mute.getDrawable().clearColorFilter();
        speaker.getDrawable().clearColorFilter();
        speaker.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        mute.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);

        tvCallerName =controlView.findViewById(R.id.tvCallerName);

        String caller_id = getActivity().getIntent().getStringExtra("CallerId");
        String Username = getActivity().getIntent().getStringExtra("Username");
        String Image = getActivity().getIntent().getStringExtra("Image");
        // When the CallerId extra equals the signed-in user's number, the name comes from
        // Common.callername and the picture from the user's own profile. Otherwise the Username
        // and Image extras are shown, and only this second branch can open the web video panel.
        if(caller_id.equals(SessionMgr.getInstance(getActivity()).getPhoneNumberOfCurrentUser())) {
            tvCallerName.setText(Common.callername);
            String image = SessionMgr.getInstance(getActivity()).getUserProfilePic();
            Glide.with(getActivity()).load(image)
                    .asBitmap().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                    .into(new BitmapImageViewTarget(thumbnail) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            thumbnail.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }else{
            tvCallerName.setText(Username);
            // With no Image extra the thumbnail keeps the picture from the layout.
            if(Image!=null){
                Glide.with(getActivity()).load(Image)
                        .asBitmap().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                        .into(new BitmapImageViewTarget(thumbnail) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                thumbnail.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }
            StartWebVideo();
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                        // Agents report the seconds last published by the stopwatch tick; other
                        // users always report 0.
                        if(SessionMgr.getInstance(getActivity()).getIsAgent()){
                            callEvents.onCallHangUp(Common.CALL_DURATION);
                        }else{
                            callEvents.onCallHangUp(0L);
                        }
            }
        });
        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is told first and then the local flag flips. The first press sets
                // isMute true and clears the dim; the second press restores it. The icon follows
                // this flag only, not any state kept by the host.
                callEvents.onMute();
                isMute = !isMute;
                if(!isMute){
                    mute.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                }else{
                    mute.getDrawable().clearColorFilter();
                }

            }
        });

        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle scheme as mute: isSpeaker true means a bright icon.
                callEvents.onSpeaker();
                isSpeaker = !isSpeaker;
                if(!isSpeaker) {
                    speaker.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                }else{
                    speaker.getDrawable().clearColorFilter();
                }
            }
        });
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        return controlView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // videoCallEnabled keeps its default of true when there are no arguments or the key is
        // missing.
        Bundle args = getArguments();
        if (args != null) {
            videoCallEnabled = args.getBoolean("org.appspot.apprtc.VIDEO_CALL",true);
        }
    }
    @Override
    public void onStop() {
        // Releases the player and drops the reference; a new one is built only by StartWebVideo.
        if(videoPlayer != null){
            videoPlayer.Close();
            videoPlayer = null;
        }
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callEvents = (OnCallEvents) activity;
    }

    /**
     * Static so callers without a fragment reference can start timing. It relies on controlView
     * from an earlier onCreateView.
     */
    public static void startStopWatch(){
        stopWatch = controlView.findViewById(R.id.chrono);
        tvStopWatch =controlView.findViewById(R.id.tvStopWatch);
        stopWatch.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                 Log.d("DurationText 1" , SystemClock.elapsedRealtime()+"  " + chronometer.getBase() );
                // Elapsed whole seconds since the base set below. For example, 3725000 ms later
                // countUp is 3725, which is formatted as 01:02:05 (3725/3600=1, 3725/60%60=2,
                // 3725%60=5).
                countUp = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                Log.d("DurationText 2" , ""+countUp );
                 String asText = String.format("%02d:%02d:%02d",
                         countUp / 3600, (countUp / 60) % 60, countUp % 60);
                 Integer elapsedSeconds = (int) countUp;
                 // getCallTime is narrowed to int before it is compared with the elapsed seconds.
                 Integer callTimeLimit = (int) SessionMgr.getInstance(mContext).getCallTime();
                 Log.d("DurationText" , ""+elapsedSeconds+callTimeLimit);
                // Agents are hung up once the allowed call time is reached.
                if(SessionMgr.getInstance(mContext).getIsAgent()) {
                       if (elapsedSeconds >= callTimeLimit) {
                           callEvents.onCallHangUp(countUp);
                       }
                   }
               // Written on every tick after the limit check, so the agent path of the hang-up
               // button reads the count from the latest tick.
               Common.CALL_DURATION = countUp;
                tvStopWatch.setText(asText);


            }
        });

        // The base is set to now just before start, so counting begins at zero; the listener is
        // attached first so the first tick is handled.
        stopWatch.setBase(SystemClock.elapsedRealtime());
        stopWatch.start();
    }

}
