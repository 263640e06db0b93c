/*
 * Adds a sticker image to the views that the received-message holder already finds.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.view.View;
import android.widget.ImageView;

import com.zalvavik.fudtime.R;

public class ViewHolderStickerReceived extends ViewHolderMessageReceived {
    ImageView sticker;

    public ViewHolderStickerReceived(View view) {
        super(view);

        sticker = view.findViewById(R.id.sticker);
    }
}
