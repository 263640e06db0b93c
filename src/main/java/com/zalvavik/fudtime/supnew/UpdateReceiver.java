/*
 * On any broadcast received, closes the task stacks of the main and chat screens if either is
 * open, then ends the whole process with System.exit(0).
 */
package com.zalvavik.fudtime.supnew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvavik.fudtime.ChatModule_Socket.ChatMessagesScreen;
import com.zalvavik.fudtime.ChatModule_Socket.MainActivity;

public class UpdateReceiver extends BroadcastReceiver {
    public UpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(MainActivity.instance != null)
            MainActivity.instance.finishAffinity();
        if(ChatMessagesScreen.instance != null)
            ChatMessagesScreen.instance.finishAffinity();
        System.exit(0);
    }
}
