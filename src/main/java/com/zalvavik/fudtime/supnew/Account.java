/*
 * Shows the account settings screen as a fixed list of five labels in a single-line ListView, with
 * the action bar's up arrow turned on.
 */
package com.zalvavik.fudtime.supnew;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvavik.fudtime.R;

public class Account extends Activity {
	private String[] values = new String[] { "Privacy", "Payment info",
			"Change number", "Delete my account", "Network usage" };
	private ListView lv_Settings;
	protected void onResume(){
		super.onResume();
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.account);
			setTitle("Account");
			try {
				// getActionBar() returns null when the theme has no action bar; the catch lets the
				// screen still open in that case, just without the up arrow.
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		lv_Settings = findViewById(R.id.accountListView);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, values);

		// Assign adapter to ListView
		lv_Settings.setAdapter(adapter);
	}
}
