/*
 * Adds the sticker image to the sent bubble's views, so a sticker bubble keeps the same name,
 * time, text and status-icon fields.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.view.View;
import android.widget.ImageView;
import com.zalvavik.fudtime.R;

/** The bubble of sticker sent (layout sticker_sent). */
public class ViewHolderStickerSent extends ViewHolderMessageSent {
    ImageView sticker;

    public ViewHolderStickerSent(View view) {
        super(view);
        sticker = view.findViewById(R.id.sticker);
    }
}
