/*
 * Shows one image full screen in a zoomable TouchImageView. onCreate reads the image location from
 * the launching intent's "imagePath" extra and hands it to Glide, and the action bar's up arrow
 * closes the screen through onOptionsItemSelected.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.bumptech.glide.Glide;
import com.zalvavik.fudtime.R;

public class MediaHistory_FullScreenImage extends AppCompatActivity {

    TouchImageView imgDisplay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fullscreen_image);
        imgDisplay = findViewById(R.id.imgDisplay);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        try {
            // Only the bar colour is guarded here; a failure is logged and the image still loads.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#30c9e8")));
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        Bundle b = getIntent().getExtras();
        // With no extras at all, no load is started and the view stays empty.
        if (b != null) {
            String path = b.getString("imagePath");
            try {
                // Glide loads asynchronously, shows the placeholder until the image arrives, then
                // fades it in scaled to fit the view.
                Glide.with(MediaHistory_FullScreenImage.this)
                        .load(path)
                        .crossFade()
                        .fitCenter()
                        .placeholder(R.drawable.orca_attach_photo_pressed)
                        .into(imgDisplay);
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Plays the reverse activity transition when one was set up, otherwise just
                // finishes.
                this.supportFinishAfterTransition();
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }
}
