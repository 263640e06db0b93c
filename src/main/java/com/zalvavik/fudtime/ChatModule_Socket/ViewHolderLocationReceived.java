/*
 * Finds the sender and timestamp views of one received-location row; positionSelected is not taken
 * from the layout and stays null until it is set on the holder.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.zalvavik.fudtime.R;

/** The bubble of location received (layout location_received). */
public class ViewHolderLocationReceived extends RecyclerView.ViewHolder {
    TextView senderName;
    TextView time;
    LatLng positionSelected;

    public ViewHolderLocationReceived(View view) {
        super(view);
        senderName = view.findViewById(R.id.lblMsgFrom);
        time = view.findViewById(R.id.ts);
    }
}
