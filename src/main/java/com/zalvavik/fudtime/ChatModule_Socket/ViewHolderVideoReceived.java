/*
 * Holds the views of a received video bubble, looked up once in the constructor: sender name,
 * time, thumbnail, a progress bar with percentage text, and download and play icons.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.zalvavik.fudtime.R;

/** The bubble of video received (layout video_received). */
public class ViewHolderVideoReceived extends RecyclerView.ViewHolder {
    TextView senderName;
    TextView time;
    ImageView thumbnail;
    ProgressBar progressBar;
    ImageView download;
    ImageView play;
    TextView percent;

    public ViewHolderVideoReceived(View view) {
        super(view);
        senderName = view.findViewById(R.id.lblMsgFrom);
        time = view.findViewById(R.id.ts);
        thumbnail = view.findViewById(R.id.vidshow);
        progressBar = view.findViewById(R.id.progress);
        download = view.findViewById(R.id.download);
        // The play field takes the view with id overlay, so the layout must provide that id,
        // whatever the field is called.
        play = view.findViewById(R.id.overlay);
        percent = view.findViewById(R.id.percent);
    }
}
