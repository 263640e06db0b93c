/*
 * Fragment that shows the video-call controls: the caller name and picture, buttons for hang-up,
 * camera switch and mute, and a running stopwatch. Button presses go to the host activity through
 * OnCallEvents, which onAttach casts the activity to, so the host must implement it. Static fields
 * keep the inflated view, context, callbacks and image so that the static startStopWatch can be
 * called from outside once the call connects, and it needs onCreateView to have run first. Each
 * stopwatch tick writes Common.CALL_DURATION, which the hang-up button reports, and ends an
 * agent's call once the session's call time is used up.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.CouchDbController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.util.Map;

public class VideoCallFragment extends Fragment {

    /**
     * The static fields are overwritten by the latest onCreateView and onAttach and are shared by
     * every instance.
     */
    private static View controlView;
    private static Context mContext;
    private ImageButton cancelCall;
    private static TextView tvStopWatch;
    private static int Count = 0;
    private ImageButton camera;
    private ImageButton mute;
    boolean isMute = false;
    boolean isFrontCamera = false;
    private static OnCallEvents callEvents;
    private WebVideoPlayer videoPlayer;
    static Chronometer stopWatch;
    /**
     * Whole seconds since the stopwatch base, recomputed on each tick.
     */
    static long countUp;
    Map<String, String> myUserDetail;
    TextView tvCallerName;
    static ImageView userImage;
    CouchDbController db = AppController.getInstance().getDbController();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        controlView = inflater.inflate(R.layout.activity_video, container, false);
        mContext = getActivity();
        camera = controlView.findViewById(R.id.camera);
        cancelCall = controlView.findViewById(R.id.cancelCall);
        mute = controlView.findViewById(R.id.mute);
        // The filter is applied at start to match isFrontCamera being false, and the camera button
        // toggles it.
        camera.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        tvCallerName = controlView.findViewById(R.id.tvCallerName);
        userImage = controlView.findViewById(R.id.userImage);
        String caller_id = getActivity().getIntent().getStringExtra("CallerId");
        String Username = getActivity().getIntent().getStringExtra("Username");
        String Image = getActivity().getIntent().getStringExtra("Image");
        // When the caller id equals the current user's own number, the screen shows
        // Common.callername with the user's own profile picture; otherwise it uses the name and
        // picture from the intent.
        if (caller_id.equals(SessionMgr.getInstance(getActivity()).getPhoneNumberOfCurrentUser())) {
            tvCallerName.setText(Common.callername);
            String image = SessionMgr.getInstance(getActivity()).getUserProfilePic();
            if (userImage == null)
                userImage = controlView.findViewById(R.id.userImage);
            Glide.with(getActivity()).load(image).asBitmap().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame).into(new BitmapImageViewTarget(userImage) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    userImage.setImageDrawable(circularBitmapDrawable);
                }
            });
        } else {
            tvCallerName.setText(Username);
            // With no image extra, no load is made and the view keeps whatever the layout sets.
            if (Image != null)
                Glide.with(getActivity()).load(Image).asBitmap().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame).into(new BitmapImageViewTarget(userImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        userImage.setImageDrawable(circularBitmapDrawable);
                    }
                });
        }


        cancelCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the last value written by the stopwatch tick, which is elapsed seconds.
                callEvents.onCallHangUp(Common.CALL_DURATION);
            }
        });


        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is told first, then the local flag and the icon tint are flipped
                // together.
                callEvents.onCameraSwitch();
                isFrontCamera = !isFrontCamera;
                if (!isFrontCamera) {
                    camera.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                } else {

                    camera.getDrawable().clearColorFilter();
                }
            }
        });

        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callEvents.onMute();
                // The flag starts false, so the first press switches the icon to video_hide and a
                // second press restores video_show.
                isMute = !isMute;
                if (!isMute) {
                    mute.setImageDrawable(getResources().getDrawable(R.drawable.video_show));
                } else {
                    mute.setImageDrawable(getResources().getDrawable(R.drawable.video_hide));

                }
            }
        });


        return controlView;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (videoPlayer != null) {
            videoPlayer.Close();
            videoPlayer = null;
        }
    }


    /**
     * Call-control callbacks implemented by the hosting activity.
     **/
    public interface OnCallEvents {
        /**
         * Receives the elapsed call time in seconds.
         */
        public void onCallHangUp(Long countup);

        public void onCameraSwitch();

        public void onMute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement OnCallEvents.
        callEvents = (OnCallEvents) activity;
    }


    /**
     * Hides the caller picture and starts counting from zero; it reads the static controlView, so
     * it must run after onCreateView.
     */
    public static void startStopWatch() {
        userImage.setVisibility(View.INVISIBLE);
        stopWatch = controlView.findViewById(R.id.chrono);
        tvStopWatch = controlView.findViewById(R.id.tvStopWatch);

        stopWatch.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                Log.d("DurationText vid 1", SystemClock.elapsedRealtime() + "  " + chronometer.getBase());

                // For example, 3725 elapsed seconds format as 01:02:05, because 3725 / 3600 = 1,
                // (3725 % 3600) / 60 = 2 and 3725 % 60 = 5.
                countUp = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;

                Log.d("DurationText vid 2", countUp + "");
                String asText = String.format("%02d:%02d:%02d", countUp / 3600, (countUp % 3600) / 60, countUp % 60);
                Integer duration = (int) countUp;
                // The call time in seconds, as stored by the duration request, truncated to an
                // int.
                Integer plandur = (int) SessionMgr.getInstance(mContext).getCallTime();
                Log.d("DurationText vid 3", duration + "" + plandur);
                // agents are cut off once the plan's call time is used up
                if (SessionMgr.getInstance(mContext).getIsAgent() && duration >= plandur) {
                    // Non-agents are never cut off here; an agent with 150 seconds of plan is hung
                    // up at the tick that reads 150, and again on each later tick while the
                    // stopwatch runs.
                    callEvents.onCallHangUp(countUp);
                    Log.d("DurationText vid 4", "onCallHangUp");
                }
                // Shared static value that the hang-up button reads.
                Common.CALL_DURATION = countUp;

                tvStopWatch.setText(asText);
            }
        });
        // The listener is set before the base is reset to now, so the first tick already counts
        // from zero.
        stopWatch.setBase(SystemClock.elapsedRealtime());
        stopWatch.start();
    }
}
