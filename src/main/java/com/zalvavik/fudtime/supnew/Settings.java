/*
 * Builds the settings list from two lists kept in step: the titles shown and the screen class each
 * row opens. A tap starts that row's screen. The name screen is started for a result, and a
 * returned name is saved in the session and then posted, Base64 encoded, to Common.UPDATE_DATA.
 */
package com.zalvavik.fudtime.supnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.SettingContact;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings: your name, notifications, account, statistics (agents only) and saved contacts.
 */
public class Settings extends Activity {
    private static final int EDIT_NAME = 1;
    /**
     * Filled in step with the titles list in onCreate, so a row's position picks its screen class.
     */
    private final List<Class<?>> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setTitle("Settings");
        final SessionMgr session = SessionMgr.getInstance(this);
        List<String> titles = new ArrayList<>();
        titles.add("Your name");
        screens.add(EnterURName.class);
        titles.add(getString(R.string.Notifications));
        screens.add(NotificationsActivity.class);
        titles.add("Account");
        screens.add(Account.class);
        // The statistics row exists only for agents, so the contacts row sits at position 4 for an
        // agent and 3 otherwise. Taps look the class up in screens rather than at fixed positions.
        if (session.getIsAgent()) {
            titles.add(getString(R.string.statistic));
            screens.add(Statistics.class);
        }
        titles.add(getString(R.string.titlesettinfcontact));
        screens.add(SettingContact.class);

        ListView list = findViewById(R.id.settingsList);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Settings.this, screens.get(position));
                // Only the name screen is opened for a result, with the current name passed in the
                // UserName extra.
                if (screens.get(position) == EnterURName.class) {
                    startActivityForResult(intent.putExtra("UserName", session.getnameOfCurrentUser()), EDIT_NAME);
                } else {
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a canceled result, changes nothing.
        if (requestCode == EDIT_NAME && resultCode == RESULT_OK) {
            final String name = data.getStringExtra("SetName");
            final SessionMgr session = SessionMgr.getInstance(this);
            // The session takes the new name before the post is sent. Both response listeners do
            // nothing, so the local name stays set whatever the server answers.
            session.setnameOfCurrentUser(name);
            AppController.getInstance().addToRequestQueue(new StringRequest(Request.Method.POST, Common.UPDATE_DATA, new Response.Listener<String>() {
                public void onResponse(String response) {
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("msisdn", session.getPhoneNumberOfCurrentUser());
                    // name.getBytes() uses the platform default charset, which is UTF-8 on
                    // Android; e.g. "Ann" is posted as QW5u.
                    params.put("Name", Base64.encodeToString(name.getBytes(), Base64.NO_WRAP));
                    return params;
                }
            }, "UpdateData");
        }
    }
}
