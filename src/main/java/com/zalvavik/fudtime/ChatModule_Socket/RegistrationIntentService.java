/*
 * Handles each start intent on the IntentService worker thread, fetching this installation's
 * Firebase token and passing it to AppController as the push token.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    String token=" ";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PreferenceManager.getDefaultSharedPreferences(this);
        // Any failure is only logged, and setPushToken is then not called, so an earlier push
        // token stays as it was.
        try {
            this.token = FirebaseInstanceId.getInstance().getToken();
            Log.i(TAG, "GCM Registration Token: " + token);
            AppController.getInstance().setPushToken(this.token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
