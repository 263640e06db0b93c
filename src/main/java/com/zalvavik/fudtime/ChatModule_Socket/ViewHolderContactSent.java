package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.zalvavik.fudtime.R;

/** The bubble of contact sent (layout contact_sent). */
public class ViewHolderContactSent extends RecyclerView.ViewHolder {
    TextView senderName;
    TextView time;
    TextView contactName;
    TextView contactNumber;
    ImageView clock;
    ImageView singleTick;
    ImageView doubleTickGreen;
    ImageView doubleTickBlue;

    public ViewHolderContactSent(View view) {
        super(view);
        senderName = (TextView) view.findViewById(R.id.lblMsgFrom);
        time = (TextView) view.findViewById(R.id.ts);
        contactName = (TextView) view.findViewById(R.id.contactName);
        contactNumber = (TextView) view.findViewById(R.id.contactNumber);
        clock = (ImageView) view.findViewById(R.id.clock);
        singleTick = (ImageView) view.findViewById(R.id.single_tick_green);
        doubleTickGreen = (ImageView) view.findViewById(R.id.double_tick_green);
        doubleTickBlue = (ImageView) view.findViewById(R.id.double_tick_blue);
    }
}
