/*
 * Holds the views of one received-image row, found once when the holder is created; any id missing
 * from the layout leaves its field null.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.zalvavik.fudtime.R;

/** The bubble of image received (layout image_received). */
public class ViewHolderImageReceived extends RecyclerView.ViewHolder {
    TextView senderName;
    TextView time;
    ImageView imageView;
    ImageView download;
    ProgressBar progressBar;

    public ViewHolderImageReceived(View view) {
        super(view);
        senderName = view.findViewById(R.id.lblMsgFrom);
        time = view.findViewById(R.id.ts);
        imageView = view.findViewById(R.id.imgshow);
        // The download icon and the progress bar are only found here; their visibility is left
        // unchanged.
        download = view.findViewById(R.id.download);
        progressBar = view.findViewById(R.id.progress);
    }
}
