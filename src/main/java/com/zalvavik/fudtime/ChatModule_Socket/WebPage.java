/*
 * Opens a WebView on Common.SERVER plus "/pp/av-fudtime.html" with JavaScript enabled. The back
 * button finishes the activity.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import com.zalvavik.fudtime.utils.Common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zalvavik.fudtime.R;

public class WebPage extends Activity {
    WebView webView;
    ImageView backButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        this.webView = this.findViewById(R.id.webView1);
        this.backButton = this.findViewById(R.id.backButton);

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);


       this.webView.loadUrl(Common.SERVER + "/pp/av-fudtime.html");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // getActionBar can return null or fail under some themes. The exception is swallowed, so
        // hiding the bar is best-effort.
        try {
            this.getActionBar().hide(); // To hide the TitleBar...
        } catch (Exception e) {}
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
