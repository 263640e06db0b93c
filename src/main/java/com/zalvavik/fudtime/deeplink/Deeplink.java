/*
 * Reads the URI that opened this activity, copies its agent and link query values into public
 * static fields, then starts LoginCheckClass and closes itself.
 */
package com.zalvavik.fudtime.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zalvavik.fudtime.ChatModule_Socket.LoginCheckClass;
import com.zalvavik.fudtime.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Deeplink extends Activity {

    public static String target_agent_id;
    public static int move_to_userlist = -1;
    public static String move_to_chat = null;
    public static String deeplink;

    static String TAG = "Facecall_Deeplink";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_layout);

        Intent intent = getIntent();
        Uri data = intent.getData();

        Log.w(TAG, data.toString());

        String data_token = data.toString();
        // Splitting on ? and & turns a URI ending in ?agent=42&link=a%2Fb into the part before ?,
        // agent=42 and link=a%2Fb. A repeated key is overwritten, so the last one wins, and a key
        // that is missing keeps whatever value the static field already held.
        String[] query_params = data_token.split("[?&]");

        for (int i = 0; i < query_params.length; i++) {
            if (query_params[i].startsWith("agent=")) {
                // 6 is the length of "agent=". This value is kept as it is and not URL-decoded,
                // unlike link.
                target_agent_id = query_params[i].substring(6);
            }

            if (query_params[i].startsWith("link=")) {
                try {
                    deeplink = URLDecoder.decode(query_params[i].substring(5), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    deeplink = "";
                }
            }
        }

        Intent confirm = new Intent(this, LoginCheckClass.class);

        startActivity(confirm);

        // finish removes this activity, so pressing back does not return to it.
        finish();

    }
}
