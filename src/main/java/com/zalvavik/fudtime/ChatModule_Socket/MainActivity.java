/*
 * Builds the main tab screen according to the session's role, links a TabLayout and ViewPager so
 * each follows the other, and consumes a pending request to open the users tab. On a first sign-in
 * it shows a non-cancelable progress dialog and starts the contact sync service. On every create
 * it starts the registration service and sets the wakeful alarm.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.deeplink.Deeplink;
import com.zalvavik.fudtime.supnew.BroadcastMessage;
import com.zalvavik.fudtime.supnew.ParticipantProvider;
import com.zalvavik.fudtime.utils.SessionMgr;

/**
 * The main screen: a customer's tabs are Agents, Chats, Calls and Credits, an agent's are Chats,
 * Users and Calls. After the first sign-in a dialog waits while the contacts are synced.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Exposes the live activity statically; onDestroy clears it only if it still points here.
     */
    public static MainActivity instance;
    /**
     * Static, so the progress dialog can be reached without a reference to this activity.
     */
    public static ProgressDialog dialog;
    public BroadcastMessage broadcastMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        SessionMgr session = SessionMgr.getInstance(this);
        String agentId = getIntent().getStringExtra("agentid");
        // Stored only when the launch intent carries "agentid"; otherwise the session's value is
        // left as it was.
        if (agentId != null) {
            session.setUserIdToStartImmediateChat(agentId);
        }

        boolean agent = session.getIsAgent();
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Tab order fixes the page indices: an agent gets 3 tabs and a customer 4, so index 1 is
        // Users for an agent but Chats for a customer.
        for (String title : agent ? new String[]{"Chats", "Users", "Calls"} : new String[]{"Agents", "Chats", "Calls", "Credits"}) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        ViewPager viewPager = findViewById(R.id.pager);
        // The page count passed is the number of tabs just added, so tabs and pages always match
        // in number.
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount()));
        // These two listeners keep swiping and tab taps in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        // Only the agent layout has Users at index 1; resetting to -1 makes the jump happen once,
        // not on every later create.
        if (agent && Deeplink.move_to_userlist == 1) {
            viewPager.setCurrentItem(1);
            Deeplink.move_to_userlist = -1;
        }

        // Comparing from the literal side means a null flag counts as not first time, without a
        // NullPointerException.
        if ("true".equals(session.getIsloggeggInfirsttime())) {
            // Indeterminate and not cancelable, so the user cannot dismiss it.
            dialog = ProgressDialog.show(this, null, "Syncing your contacts…", true, false);
            startService(new Intent(this, ParticipantProvider.class));
        }
        startService(new Intent(this, RegistrationIntentService.class));
        new WakefulReceiver().setAlarm(this);
    }

    /** Asks for the text and sends it to every chat that broadcastMessage holds. */
    public void openBroadcastMsgDialog() {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("Broadcast")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Empty input sends nothing; broadcastMessage must be set before OK is
                        // pressed.
                        if (input.getText().length() > 0) {
                            broadcastMessage.msgText = input.getText().toString();
                            broadcastMessage.send();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // A newer MainActivity can run onCreate before this one's onDestroy, so the field is
        // cleared only if it still refers to this one.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
