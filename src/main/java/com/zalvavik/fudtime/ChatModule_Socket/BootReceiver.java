package com.zalvavik.fudtime.ChatModule_Socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the reminder alarm again after the phone starts; WakefulReceiver enables it while an alarm
 * is set.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new WakefulReceiver().setAlarm(context);
        }
    }
}
