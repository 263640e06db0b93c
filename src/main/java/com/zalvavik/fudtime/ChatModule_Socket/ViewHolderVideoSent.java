package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvavik.fudtime.R;

public class ViewHolderVideoSent extends RecyclerView.ViewHolder {
    ImageView thumbnail;
    ProgressBar progressbar;
    ImageView playbtn;
    ImageView singleTick;
    ImageView doubleTickGreen;
    ImageView doubleTickBlue;
    ImageView eye;
    TextView percent;
    ImageView clock;
    TextView time;
    TextView senderName;

    public ViewHolderVideoSent(View itemView) {
        super(itemView);
        itemView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.senderName = (TextView) itemView.findViewById(R.id.lblMsgFrom);
        this.time = (TextView) itemView.findViewById(R.id.ts);
        this.singleTick = (ImageView) itemView.findViewById(R.id.single_tick_green);
        this.doubleTickGreen = (ImageView) itemView.findViewById(R.id.double_tick_green);
        this.doubleTickBlue = (ImageView) itemView.findViewById(R.id.double_tick_blue);
        this.eye = (ImageView) itemView.findViewById(R.id.Video_eye);
        this.percent = (TextView) itemView.findViewById(R.id.percent);
        this.clock = (ImageView) itemView.findViewById(R.id.clock);
        this.thumbnail = (ImageView) itemView.findViewById(R.id.vidshow);
        this.progressbar = (ProgressBar) itemView.findViewById(R.id.progressbar);
        this.playbtn = (ImageView) itemView.findViewById(R.id.overlay);
    }
}
