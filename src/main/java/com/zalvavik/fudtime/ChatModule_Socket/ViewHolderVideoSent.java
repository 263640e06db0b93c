/*
 * Holds the child views of one sent-video chat row. They are looked up once in the constructor, so
 * a binding step can set the thumbnail, percent text, progress bar, time, sender name and the
 * single, green or blue delivery ticks without calling findViewById again.
 */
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
        // Renders this whole row in software rather than with hardware acceleration.
        itemView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.senderName = itemView.findViewById(R.id.lblMsgFrom);
        this.time = itemView.findViewById(R.id.ts);
        this.singleTick = itemView.findViewById(R.id.single_tick_green);
        this.doubleTickGreen = itemView.findViewById(R.id.double_tick_green);
        this.doubleTickBlue = itemView.findViewById(R.id.double_tick_blue);
        // The eye image comes from the Video_eye id, not from a generic id shared with other row
        // types.
        this.eye = itemView.findViewById(R.id.Video_eye);
        this.percent = itemView.findViewById(R.id.percent);
        this.clock = itemView.findViewById(R.id.clock);
        this.thumbnail = itemView.findViewById(R.id.vidshow);
        this.progressbar = itemView.findViewById(R.id.progressbar);
        // The play button field is bound to the overlay view id, so the layout has no view named
        // for play.
        this.playbtn = itemView.findViewById(R.id.overlay);
    }
}
