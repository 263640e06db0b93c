/*
 * Shows the user's stored contacts in a list and opens a chat screen for the one tapped. onCreate
 * builds one contactEntries list that the adapter also holds, so loadContacts fills that list and
 * then tells the adapter to redraw. A local "CONTACT_STATUS_UPDATED" broadcast clears and reloads
 * the list. The receiver is registered in onResume and unregistered in onPause, so reloads happen
 * only while the screen is in the foreground. Tapping a row, the home button or back each finish
 * this activity with a slide animation.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.supnew.ContactsAdapterSocket;
import com.zalvavik.fudtime.supnew.ContactsSocketPojo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingContact extends Activity implements
        AdapterView.OnItemClickListener {

    InputMethodManager inputMethodManager;
    private EditText mSearchEt;
    /**
     * This is the same list instance the adapter was built on. Rows appended here appear once
     * notifyDataSetChanged runs, and onItemClick reads contacts from it by position.
     */
    List<ContactsSocketPojo> contactEntries;
    ContactsAdapterSocket adapter;
    ListView lvContacts;

    ProgressDialog dialog;
    /**
     * Created in onCreate and used by the register call in onResume and the unregister call in
     * onPause.
     */
    BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);
        this.setTitle(getResources().getString(R.string.titlesettinfcontact));
        getActionBar();
        // Looks up the platform's own action bar title view by resource name in the "android"
        // package, so its colour, size and font can be set.
        int titleId = getResources().
                getIdentifier("action_bar_title", "id", "android");
        TextView abTitle = findViewById(titleId);
        abTitle.setTextColor(Color.WHITE);
        abTitle.setTextSize(17);
        final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/robotoregular.ttf");
        abTitle.setTypeface(font);

        // getActionBar() returns null when the theme has no action bar. The exception is caught
        // and logged so onCreate goes on.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        contactEntries = new ArrayList<ContactsSocketPojo>();
        adapter = new ContactsAdapterSocket(this, contactEntries);

        lvContacts = findViewById(R.id.listContacts);
        lvContacts.setAdapter(adapter);
        lvContacts.setOnItemClickListener(this);
        loadContacts();
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The list is cleared first because loadContacts appends to contactEntries rather
                // than replacing it. Without this, each broadcast would add every contact again.
                contactEntries.clear();
                loadContacts();
            }
        };


    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("CONTACT_STATUS_UPDATED"));
    }

    @Override
    public void onPause() {

        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mRegistrationBroadcastReceiver);
    }

    /**
     * Passes the tapped contact's uid, first name (as both receiverName and Username), avatar URL
     * and a ratings of 0 to ChatMessagesScreen. documentId comes from
     * AppController.findDocumentIdOfReceiver, given the uid, the current time from
     * Utilities.tsInGmt(), the name and the avatar.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent = new Intent(this, ChatMessagesScreen.class);

        intent.putExtra("receiverUid", contactEntries.get(position).getUid());
        intent.putExtra("receiverName", contactEntries.get(position).getFirstName()
        );
        intent.putExtra("documentId",
                AppController.getInstance().findDocumentIdOfReceiver(contactEntries.get(position).getUid(), Utilities.tsInGmt(), contactEntries.get(position).getFirstName(), contactEntries.get(position)
                        .getAvatarImageUrl()));
        intent.putExtra("Username", contactEntries.get(position).getFirstName());
        intent.putExtra("Image", contactEntries.get(position)
                .getAvatarImageUrl());
        intent.putExtra("ratings", (float) 0);

        startActivity(intent);
        // finish() takes this list off the back stack, so back from the chat goes to the activity
        // below it.
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.left_out);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // android.R.id.home is the up arrow enabled in onCreate. It closes the screen the same way
        // back does, but uses right_in/left_out where onBackPressed uses left_in/right_out.
        if (itemId == android.R.id.home) {
            finish();

            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void openSearchBar(String query) {

        // The flags are 0 for showing and HIDE_NOT_ALWAYS for hiding.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setCustomView(R.layout.search_layout);

        mSearchEt = actionBar.getCustomView().findViewById(R.id.etSearch);
        mSearchEt.addTextChangedListener(new SearchWatcher());
        mSearchEt.setText(query);
        mSearchEt.requestFocus();


    }

    private void closeSearchBar() {
        inputMethodManager.hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(), 0);
        adapter.getFilter().filter("");
    }

    private class SearchWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            adapter.getFilter().filter(mSearchEt.getText().toString());
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Reads the contact rows stored under the contacts document id from the database controller.
     * It appends one ContactsSocketPojo per distinct row to contactEntries, reading the keys
     * contactUid, contactName, contactPicUrl and contactStatus.
     */
    public void loadContacts() {
        // read contacts from db

        String contactsDocId = AppController.getInstance().getContactsDocId();
        // A null id only shows a short toast, and the method goes on to the database lookup with
        // that id.
        if (contactsDocId == null) {
            Toast.makeText(this, getResources().getString(R.string.Nocontactstoshow) + "...", Toast.LENGTH_SHORT).show();
        }

        List<Map<String, String>> contacts_list = AppController.getInstance().getDbController().getContactsInfo(contactsDocId);
        // remove Duplicates records from the arrayList if found any.
        if (contacts_list != null) {
            List<Map<String, String>> contacts_listNonDuplicate = new ArrayList<Map<String, String>>();
            // Maps compare by their entries, so rows with identical keys and values collapse into
            // one; for example, rows [A, B, A] leave two contacts. The list is then refilled in
            // HashSet iteration order, so the database order is not kept.
            Set<Map<String, String>> hs = new HashSet<Map<String, String>>();
            hs.addAll(contacts_list);
            contacts_list.clear();
            contacts_list.addAll(hs);

            for (int i = 0; i < contacts_list.size(); i++) {
                Log.d("log45", "" + i);
                ContactsSocketPojo contact = new ContactsSocketPojo();
                Map<String, String> contact_iThPosition = contacts_list.get(i);
                contact.setUid(contact_iThPosition.get("contactUid"));
                contact.setFirstName(contact_iThPosition.get("contactName"));
                contact.setAvatarImageUrl(contact_iThPosition.get("contactPicUrl"));
                contact.setStatus(contact_iThPosition.get("contactStatus"));
                contactEntries.add(contact);
                for (int j = 0; j < contactEntries.size(); j++) {
                    Log.d("Alex Contact", "" + contactEntries.get(j).getAvatarImageUrl());
                }
                // The adapter refresh goes through runOnUiThread, which runs it at once on the
                // main thread or posts it there otherwise. It runs once for each contact added.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

            }


        }


    }
}
