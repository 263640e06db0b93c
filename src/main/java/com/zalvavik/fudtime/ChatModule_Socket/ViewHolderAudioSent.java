/*
 * Holds the views of one sent-audio row, looked up once when the holder is created so binding a
 * recycled row needs no further lookups. An id absent from the inflated layout leaves its field
 * null.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.zalvavik.fudtime.R;

/** The bubble of audio sent (layout audio_sent). */
public class ViewHolderAudioSent extends RecyclerView.ViewHolder {
    TextView senderName;
    TextView time;
    ImageView playButton;
    ImageView eye;
    ImageView clock;
    ImageView singleTick;
    ImageView doubleTickGreen;
    ImageView doubleTickBlue;

    public ViewHolderAudioSent(View view) {
        super(view);
        senderName = view.findViewById(R.id.lblMsgFrom);
        time = view.findViewById(R.id.ts);
        playButton = view.findViewById(R.id.playButton);
        eye = view.findViewById(R.id.eye);
        clock = view.findViewById(R.id.clock);
        // The field named singleTick maps to the id single_tick_green.
        singleTick = view.findViewById(R.id.single_tick_green);
        doubleTickGreen = view.findViewById(R.id.double_tick_green);
        doubleTickBlue = view.findViewById(R.id.double_tick_blue);
    }
}
