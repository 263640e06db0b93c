/*
 * Holds the single TextView of a date separator row, found once when the holder is made.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvavik.fudtime.R;

public class ViewHolderDate extends RecyclerView.ViewHolder {
    public TextView date;

    public ViewHolderDate(View view) {
        super(view);

        // Init view
        date = view.findViewById(R.id.dateView);
    }
}
