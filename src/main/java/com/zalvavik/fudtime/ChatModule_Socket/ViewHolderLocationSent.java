/*
 * Holds the views of one sent-location row, found once when the holder is created; any id missing
 * from the layout leaves its field null.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.zalvavik.fudtime.R;

/** The bubble of location sent (layout location_sent). */
public class ViewHolderLocationSent extends RecyclerView.ViewHolder {
    TextView senderName;
    TextView time;
    /**
     * Not looked up from the view; stays null until it is assigned on the holder.
     */
    LatLng positionSelected;
    ImageView clock;
    ImageView singleTick;
    ImageView doubleTickGreen;
    ImageView doubleTickBlue;

    public ViewHolderLocationSent(View view) {
        super(view);
        senderName = view.findViewById(R.id.lblMsgFrom);
        time = view.findViewById(R.id.ts);
        clock = view.findViewById(R.id.clock);
        singleTick = view.findViewById(R.id.single_tick_green);
        doubleTickGreen = view.findViewById(R.id.double_tick_green);
        doubleTickBlue = view.findViewById(R.id.double_tick_blue);
    }
}
