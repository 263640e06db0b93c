/*
 * Collects a room id and opens either the presenter or the viewer screen for it. Each button calls
 * launchActivity with its LaunchType. launchActivity trims the typed text and refuses an empty
 * result with a toast. Otherwise it starts the chosen activity with the id stored under
 * EXTRA_ROOM_ID.
 */
package com.tellazo.onetomanyapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvavik.fudtime.R;

public class MainActivity extends Activity {

    /**
     * Key under which both PresenterActivity and ViewerActivity read the room id from the intent
     * that launched them.
     */
    public static final String EXTRA_ROOM_ID = "MainActivity_RoomId";
    private EditText mRoomIdEdt;
    private enum LaunchType { PRESENTER, VIEWER };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcast_main);

        mRoomIdEdt = findViewById(R.id.edtRoomId);

        Button presenterBtn = findViewById(R.id.btnPresenter);
        presenterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity(LaunchType.PRESENTER);
            }
        });

        Button viewerBtn = findViewById(R.id.btnViewer);
        viewerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchActivity(LaunchType.VIEWER);
            }
        });
    }

    private void launchActivity(LaunchType launchType) {
        // Trimming sends "  room1 " as "room1", while input made only of spaces becomes empty and
        // is rejected below.
        String roomId = mRoomIdEdt.getText().toString().trim();
        if (roomId.length() == 0) {
            Toast.makeText(this, "Please enter a room id.", Toast.LENGTH_LONG).show();
        } else {
            Intent intent;
            if (launchType == LaunchType.PRESENTER) {
                intent = new Intent(this, PresenterActivity.class);
            }else {
                intent = new Intent(this, ViewerActivity.class);
            }
            intent.putExtra(EXTRA_ROOM_ID, roomId);
            startActivity(intent);
        }
    }
}
