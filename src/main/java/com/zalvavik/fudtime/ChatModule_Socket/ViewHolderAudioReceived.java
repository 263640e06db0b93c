/*
 * Holds the views of one received-audio chat row, found by id once so the adapter can bind the
 * play and download icons, sender name, time and progress bar without repeated lookups.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvavik.fudtime.R;

public class ViewHolderAudioReceived extends RecyclerView.ViewHolder {

    ImageView playButton;
    TextView senderName;
    TextView time;
    ProgressBar progressBar;
    ImageView download;

    public ViewHolderAudioReceived(View view) {
        super(view);

        playButton = view.findViewById(R.id.imageView26);

        senderName = view.findViewById(R.id.lblMsgFrom);
        time = view.findViewById(R.id.ts);
        progressBar = view.findViewById(R.id.progress);
        download = view.findViewById(R.id.download);
    }
}
