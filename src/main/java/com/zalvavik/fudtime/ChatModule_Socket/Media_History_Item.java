package com.zalvavik.fudtime.ChatModule_Socket;

import android.view.View;

/**
 * One picture or video of a chat's media history: where it is, and the thumbnail view made of it.
 */
public class Media_History_Item {
    public final String messageType;
    public final String path;
    public final View thumbnail;

    public Media_History_Item(String messageType, String path, View thumbnail) {
        this.messageType = messageType;
        this.path = path;
        this.thumbnail = thumbnail;
    }
}
