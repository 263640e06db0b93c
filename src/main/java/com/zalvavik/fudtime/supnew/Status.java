/*
 * Lets the user set a status by typing it or by picking one from a locally stored history, then
 * posts it to the server. The save button trims the text, stores it in the history, clears the
 * field, reloads the list and sends it. A tap on a list row only sends that row's text, and a long
 * press deletes it from the history. send posts the phone number and the Base64 status through the
 * app's shared Volley queue. Only a reply with errNum "0" updates the session and the label; any
 * other reply or a network failure only shows a toast.
 */
package com.zalvavik.fudtime.supnew;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.database.StatusDB;
import com.zalvavik.fudtime.model.UserStatusModel;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's status: typed anew or picked from its history (newest first; a long press deletes
 * one), sent to the server and kept once the server takes it.
 */
public class Status extends Activity {
    /**
     * Local status store; the list is always rebuilt from it, never edited directly.
     */
    private StatusDB history;
    /**
     * Backing list handed to the adapter, so positions in the ListView match indexes here; reload
     * refills this same list in place rather than replacing it.
     */
    private final ArrayList<String> statuses = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Shows the last status the server accepted, seeded from the session.
     */
    private TextView current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status);
        setTitle("Status");
        history = new StatusDB(this);
        current = findViewById(R.id.currentStatus);
        current.setText(SessionMgr.getInstance(this).getcurrentUserstatus());
        final EditText typed = findViewById(R.id.statusText);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, statuses);
        ListView list = findViewById(R.id.statusHistory);
        list.setAdapter(adapter);
        // Must run after the adapter is created, since reload calls notifyDataSetChanged on it.
        reload();
        findViewById(R.id.saveStatus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String status = typed.getText().toString().trim();
                // Whitespace-only input such as "  " trims to nothing and is neither stored nor
                // sent.
                if (status.isEmpty()) return;
                // The status goes into the history before the server answers, so it stays listed
                // even if the send then fails.
                history.insetData(status);
                typed.setText("");
                reload();
                send(status);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                send(statuses.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                history.deleteStatus(statuses.get(position));
                reload();
                // Returning true consumes the long press, so the row's click listener does not
                // also fire and send the deleted status.
                return true;
            }
        });
    }

    /**
     * Clears and refills in the order displayStatusList returns, then tells the adapter to redraw.
     */
    private void reload() {
        statuses.clear();
        statuses.addAll(history.displayStatusList());
        adapter.notifyDataSetChanged();
    }

    private void send(final String status) {
        final SessionMgr session = SessionMgr.getInstance(this);
        // The request is added with "UpdateStatus" as the second argument of addToRequestQueue.
        AppController.getInstance().addToRequestQueue(new StringRequest(Request.Method.POST, Common.UPDATE_STATUS, new Response.Listener<String>() {
            public void onResponse(String response) {
                UserStatusModel answer = new Gson().fromJson(response, UserStatusModel.class);
                // Comparing as "0".equals keeps a missing errNum from throwing; it is then treated
                // as a refusal.
                if ("0".equals(answer.getErrNum())) {
                    session.setcurrentUserstatus(status);
                    current.setText(status);
                } else {
                    Toast.makeText(Status.this, answer.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure shows the same network message, and the session and label
                // keep the old status.
                Toast.makeText(Status.this, R.string.networkcheckmgs, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the form body, after this method has
                // returned.
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", session.getPhoneNumberOfCurrentUser());
                // The status is sent as Base64 of its default-charset bytes with NO_WRAP, so no
                // line breaks are added; for example "Hi" becomes "SGk=".
                params.put("Status", Base64.encodeToString(status.getBytes(), Base64.NO_WRAP));
                return params;
            }
        }, "UpdateStatus");
    }
}
