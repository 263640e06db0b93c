/*
 * Holds the views of one sent-contact row, found once when the holder is created so a recycled row
 * is bound without repeated lookups; any id missing from the layout leaves its field null.
 */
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
        senderName = view.findViewById(R.id.lblMsgFrom);
        time = view.findViewById(R.id.ts);
        contactName = view.findViewById(R.id.contactName);
        contactNumber = view.findViewById(R.id.contactNumber);
        // The clock and the three tick images are only found here; this holder sets no visibility
        // on them.
        clock = view.findViewById(R.id.clock);
        singleTick = view.findViewById(R.id.single_tick_green);
        doubleTickGreen = view.findViewById(R.id.double_tick_green);
        doubleTickBlue = view.findViewById(R.id.double_tick_blue);
    }
}
