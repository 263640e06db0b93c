package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalvavik.fudtime.utils.SessionMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the signed-in user's online state on the chat server: online while the app is in front,
 * offline once it is not. AppController starts it again at each change.
 */
public class ChangeStatus extends Service {
    public static boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SessionMgr session = SessionMgr.getInstance(this);
        if (session.getlogin()) {
            try {
                JSONObject state = new JSONObject();
                state.put("from", session.getPhoneNumberOfCurrentUser());
                state.put("status", AppController.getInstance().isForeground() ? "1" : "0");
                AppController.getInstance().emit(ServerEvents.ChangeOnlineStatus.value, state);
            } catch (JSONException e) {
                Log.e("ChangeStatus", "state", e);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
