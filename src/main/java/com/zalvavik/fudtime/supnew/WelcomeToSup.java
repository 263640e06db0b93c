/*
 * Finishes onboarding after verification: the continue button marks the first login, stores a
 * contact-update id, tells the socket server the connection type, and then asks the server whether
 * the user is an agent. The GET response sets the agent flag in SessionMgr and opens MainActivity.
 * A failed request is only logged, so the user stays here and can press continue again. Both steps
 * read the phone number that SessionMgr holds for the current user.
 */
package com.zalvavik.fudtime.supnew;

import com.zalvavik.fudtime.utils.Common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.MainActivity;
import com.zalvavik.fudtime.R;
import io.socket.client.Socket;
import com.zalvavik.fudtime.paymentModule.IsAgentPojo;
import com.zalvavik.fudtime.utils.SessionMgr;

import io.socket.client.Ack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity updates the connection type of the user and checks whether the user is an agent.
 */
public class WelcomeToSup extends Activity {
    private static final String TAG = WelcomeToSup.class.getSimpleName();
    private Button continue_btn;
    private Socket mSocket;
    private int userAuthenticated = 0;
    BroadcastReceiver mRegistrationBroadcastReceiver;
    SessionMgr mSessionManager;

    ProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_to_sup);
        setTitle(getResources().getString(R.string.welcomepagetitle));
        // The socket comes from the shared AppController connection and is used here only for the
        // giveToFav emit.
        mSocket = AppController.getInstance().getConnection();
        mSessionManager = SessionMgr.getInstance(WelcomeToSup.this);

        continue_btn = findViewById(R.id.continueToChats);
        continue_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionMgr session = SessionMgr.getInstance(WelcomeToSup.this);

                session.setLoggedInFirstTime("true");

                // The id is the stored phone number and name joined by "_", e.g. "abc" and "Ann"
                // give "abc_Ann".
                session.setUniqueIdForserverContactUpdate(session.getPhoneNumberOfCurrentUser() + "_" + session.getnameOfCurrentUser());
                JSONObject dummyConTypeObj = new JSONObject();
                try {
                    dummyConTypeObj.put("conType", "1");
                    dummyConTypeObj.put("from", SessionMgr.getInstance(WelcomeToSup.this).getPhoneNumberOfCurrentUser());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The emit does not wait for its acknowledgement: the ack callback is empty and
                // isAgentReq runs right after.
                mSocket.emit("giveToFav", dummyConTypeObj, new Ack() {
                    @Override
                    public void call(Object... args) {

                    }
                });

                isAgentReq();
            }
        });
    }

    private void isAgentReq(){
        Uri.Builder builder = Uri.parse(Common.isAgent).buildUpon();
        // msisdn is added as a query parameter, so Uri.Builder percent-encodes characters such as
        // a leading "+".
        builder.appendQueryParameter("msisdn", SessionMgr.getInstance(getBaseContext()).getPhoneNumberOfCurrentUser());
        Log.d(TAG, "msisdn: " + SessionMgr.getInstance(getBaseContext()).getPhoneNumberOfCurrentUser());
        String url = builder.build().toString();
        AppController.getInstance().getRequestQueue();
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "response: "+response);
                if (response != null) {
                    //save in session
                    Gson gson = new Gson();
                    IsAgentPojo isAgentPojo = gson.fromJson(response, IsAgentPojo.class);
                    // errNum "0" marks the user as an agent and "1" as not; any other value leaves
                    // the stored flag unchanged, but the screen still moves to MainActivity.
                    if (isAgentPojo.getErrNum().equals("0")) {
                        mSessionManager.setIsAgent(true);
                    } else if (isAgentPojo.getErrNum().equals("1")) {
                        mSessionManager.setIsAgent(false);
                    }

                    Intent intent = new Intent(WelcomeToSup.this,
                            MainActivity.class);
                    startActivity(intent);
                    WelcomeToSup.this.finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure only logs; there is no navigation and no dialog, so the continue
                // button stays available.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Log.d(TAG, "error: "+error);
            }
        }) {
        };
        // A 20000 ms timeout with 0 retries means a slow server fails once after 20 seconds
        // instead of the GET being sent again.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq,
                "checkIsAgentApiRequest");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
