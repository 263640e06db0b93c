/*
 * Shows two checkboxes that mirror the notification sound and vibration flags kept in SessionMgr.
 * Each toggle writes its new value straight back to SessionMgr, and onResume reloads both flags so
 * the boxes match any change made while this screen was away. Back navigation, whether through
 * onBackPressed or the back key, finishes the activity with a slide-out animation.
 */
package com.zalvavik.fudtime.supnew;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.SessionMgr;

public class NotificationsActivity extends BaseActivity {
	CheckBox notificationSoundCheckBox,notificationVibrationCheckBox;
	SessionMgr sessionManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setTitle(getString(R.string.Notifications));

        sessionManager = SessionMgr.getInstance(getBaseContext());
        try{

            getActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        notificationSoundCheckBox = findViewById(R.id.checkBox_notification_sound);
        notificationVibrationCheckBox = findViewById(R.id.checkBox_notification_vibration);

        // The initial state is set before the listeners are attached, so loading it does not write
        // back to SessionMgr.
        notificationSoundCheckBox.setChecked(sessionManager.getNotificationSoundEnable());
        notificationVibrationCheckBox.setChecked(sessionManager.getNotificationVibrationEnable());

        notificationSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               sessionManager.setNotificationSoundEnable(isChecked);
            }
        });

        notificationVibrationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sessionManager.setNotificationVibrationEnable(isChecked);
            }
        });
    }

	@Override
	protected void onResume() {
		super.onResume();
		// If a value has changed since the last load, setChecked fires the listener, which writes
		// the same value back to SessionMgr.
		notificationSoundCheckBox.setChecked(sessionManager.getNotificationSoundEnable());
        notificationVibrationCheckBox.setChecked(sessionManager.getNotificationVibrationEnable());
	}

	@Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * The back key finishes the activity here, and the event is still passed to super afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

}
