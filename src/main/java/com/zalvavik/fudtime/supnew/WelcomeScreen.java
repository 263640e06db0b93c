/*
 * Shows a welcome screen with a terms link and two ways forward: the agree button and the logo
 * each close this screen and open VerifyPhoneNumber, while the terms text opens WebPage. The
 * action bar is hidden when the theme provides one.
 */
package com.zalvavik.fudtime.supnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavik.fudtime.ChatModule_Socket.WebPage;
import com.zalvavik.fudtime.R;

public class WelcomeScreen extends Activity {

    TextView termsandcontio;
    ImageView logo;
    private Button agreeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcomeagreenscreen);

        termsandcontio = findViewById(R.id.termsandcontio);
        logo = findViewById(R.id.logo);
        termsandcontio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent webpage =new Intent(WelcomeScreen.this,WebPage.class);
                startActivity(webpage);


            }
        });
        // getActionBar returns null when the theme has no action bar, so the null check guards the
        // hide.
        try {
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        agreeBtn = findViewById(R.id.agree_continue);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent verify = new Intent(WelcomeScreen.this, VerifyPhoneNumber.class);
                // Finishing first takes the welcome screen off the back stack; startActivity still
                // runs because finish only schedules the close.
                WelcomeScreen.this.finish();
                startActivity(verify);
            }
        });
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent verify = new Intent(WelcomeScreen.this, VerifyPhoneNumber.class);
                WelcomeScreen.this.finish();
                startActivity(verify);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
        /**
         * Returning false lets the WebView load every URL itself rather than passing it to another
         * app.
         */
        private class Callback extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return (false);
            }
        }

}
