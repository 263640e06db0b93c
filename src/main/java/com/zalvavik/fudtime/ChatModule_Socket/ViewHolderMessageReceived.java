/*
 * Holds the sender-name, time and text views of a received message bubble, looked up once in the
 * constructor so binding code can fill them without searching the view again.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.zalvavik.fudtime.R;

/** The bubble of message received (layout message_received). */
public class ViewHolderMessageReceived extends RecyclerView.ViewHolder {
    TextView senderName;
    TextView time;
    TextView message;

    public ViewHolderMessageReceived(View view) {
        super(view);
        senderName = view.findViewById(R.id.lblMsgFrom);
        time = view.findViewById(R.id.ts);
        message = view.findViewById(R.id.txtMsg);
    }
}
