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

        playButton = (ImageView) view.findViewById(R.id.imageView26);

        senderName = (TextView) view.findViewById(R.id.lblMsgFrom);
        time = (TextView) view.findViewById(R.id.ts);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        download = (ImageView) view.findViewById(R.id.download);
    }
}
