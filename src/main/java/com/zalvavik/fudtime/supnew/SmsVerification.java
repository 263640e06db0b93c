/*
 * Takes the SMS code from the user and posts it with the number to Common.VERIFY_SMS_CODE, then
 * acts on the JSON answer. errNum "0" marks the session signed in and verified, and replaces this
 * screen with WelcomeToSup. Any other answer, an unparsable reply or a network failure shows a
 * dialog and leaves the user here to retry.
 */
package com.zalvavik.fudtime.supnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The user types the code that was texted to the number (extra "msisdn"); the server checks it,
 * and a right code signs the user in and opens WelcomeToSup.
 */
public class SmsVerification extends Activity {
    private EditText code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_verification);
        setTitle(getString(R.string.Verify_phone_number));
        final String msisdn = getIntent().getStringExtra("msisdn");
        ((TextView) findViewById(R.id.smsNumber)).setText(getIntent().getStringExtra("code") + " " + getIntent().getStringExtra("Phone"));
        code = findViewById(R.id.smsCode);
        findViewById(R.id.verifyCode).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Blank or whitespace-only input sets an error on the field and sends nothing.
                // Otherwise the trimmed text is sent, e.g. " 1234 " posts as 1234.
                if (code.getText().toString().trim().isEmpty()) {
                    code.setError("Enter the code from the SMS");
                } else {
                    verify(msisdn, code.getText().toString().trim());
                }
            }
        });
    }

    /**
     * Posts the number and code as form fields, and handles the answer through Volley's listeners
     * on the main thread.
     */
    private void verify(final String msisdn, final String smsCode) {
        StringRequest request = new StringRequest(Request.Method.POST, Common.VERIFY_SMS_CODE, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    JSONObject answer = new JSONObject(response);
                    if ("0".equals(answer.getString("errNum"))) {
                        // the number is the user's: signed in from now on
                        SessionMgr.getInstance(SmsVerification.this).Islogedin(true);
                        SessionMgr.getInstance(SmsVerification.this).IsnumberVerified(true);
                        startActivity(new Intent(SmsVerification.this, WelcomeToSup.class));
                        // Finishing removes this screen from the back stack, so pressing back in
                        // WelcomeToSup does not return here.
                        finish();
                    } else {
                        // The server's message is shown as is, and a missing message key gives a
                        // dialog with an empty body.
                        error(answer.optString("message"));
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks errNum, lands here and shows the
                    // generic network error.
                    error(getString(R.string.networkerror));
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError e) {
                // Transport failures, such as no connection or an HTTP error status, show the
                // connection-check message.
                error(getString(R.string.networkcheckmgs));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("number", msisdn);
                params.put("code", smsCode);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "VerifyMsisdn");
    }

    private void error(String message) {
        // Each failure opens a new dialog whose OK button only dismisses it.
        new AlertDialog.Builder(this).setTitle(R.string.LoginError).setMessage(message).setPositiveButton(R.string.Ok, null).show();
    }
}
