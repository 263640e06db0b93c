/*
 * Holds the views of a sent message bubble, all looked up once in the constructor from the
 * bubble's layout: sender name, time and text, plus four status icons.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.zalvavik.fudtime.R;

/** The bubble of message sent (layout message_sent). */
public class ViewHolderMessageSent extends RecyclerView.ViewHolder {
    TextView senderName;
    TextView time;
    TextView message;
    ImageView clock;
    ImageView singleTick;
    ImageView doubleTickGreen;
    ImageView doubleTickBlue;

    public ViewHolderMessageSent(View view) {
        super(view);
        senderName = view.findViewById(R.id.lblMsgFrom);
        time = view.findViewById(R.id.ts);
        message = view.findViewById(R.id.txtMsg);
        // The clock and the three tick images are separate views, and nothing here sets their
        // visibility, so whatever binds this holder decides which one shows.
        clock = view.findViewById(R.id.clock);
        singleTick = view.findViewById(R.id.single_tick_green);
        doubleTickGreen = view.findViewById(R.id.double_tick_green);
        doubleTickBlue = view.findViewById(R.id.double_tick_blue);
    }
}
