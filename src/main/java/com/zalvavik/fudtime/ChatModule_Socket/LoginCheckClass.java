package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zalvavik.fudtime.deeplink.Deeplink;
import com.zalvavik.fudtime.supnew.WelcomeScreen;
import com.zalvavik.fudtime.utils.SessionMgr;

/**
 * The launcher: the main screen for a signed-in user, else the welcome screen. What a notification
 * left for the screens (the chat to open, or the users tab) is handed on through Deeplink.
 */
public class LoginCheckClass extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String chat = getIntent().getStringExtra("move_to_chat");
        if (chat != null) {
            Deeplink.move_to_chat = chat;
        }
        SharedPreferences prefs = getSharedPreferences("defaultPreferences", MODE_PRIVATE);
        if (prefs.getInt("move_to_userlist", -1) == 1) {
            Deeplink.move_to_userlist = 1;
            prefs.edit().remove("move_to_userlist").apply();
        }
        boolean signedIn = SessionMgr.getInstance(this).getlogin();
        startActivity(new Intent(this, signedIn ? MainActivity.class : WelcomeScreen.class));
        finish();
    }
}
