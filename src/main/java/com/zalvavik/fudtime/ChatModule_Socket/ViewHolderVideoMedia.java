/*
 * Holds the thumbnail image of one video media item, looked up once from its row view.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.zalvavik.fudtime.R;

public class ViewHolderVideoMedia extends RecyclerView.ViewHolder {
    public ImageView thumbnail;

    public ViewHolderVideoMedia(View view) {
        super(view);
        thumbnail = view.findViewById(R.id.vidshow);
    }
}
