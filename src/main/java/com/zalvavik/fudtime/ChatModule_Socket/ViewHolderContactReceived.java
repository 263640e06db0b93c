/*
 * Holds the sender, timestamp and shared contact's name and number views of one received-contact
 * row, found once when the holder is created; an id missing from the layout leaves its field null.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.zalvavik.fudtime.R;

/** The bubble of contact received (layout contact_received). */
public class ViewHolderContactReceived extends RecyclerView.ViewHolder {
    TextView senderName;
    TextView time;
    TextView contactName;
    TextView contactNumber;

    public ViewHolderContactReceived(View view) {
        super(view);
        senderName = view.findViewById(R.id.lblMsgFrom);
        time = view.findViewById(R.id.ts);
        contactName = view.findViewById(R.id.contactName);
        contactNumber = view.findViewById(R.id.contactNumber);
    }
}
