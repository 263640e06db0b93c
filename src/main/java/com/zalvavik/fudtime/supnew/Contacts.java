/*
 * Shows the contacts stored locally under the current contacts document id as a list, and opens a
 * chat screen when one is tapped. The fragment owns contactEntries, and its adapter is handed the
 * same list object, so every clear and add here followed by notifyDataSetChanged changes the rows
 * on screen. loadContacts fills the full list at creation, when the search view closes, and
 * whenever a local "CONTACT_STATUS_UPDATED" broadcast arrives while the fragment is resumed.
 * ListSearch rebuilds the list with only the contacts whose name contains the search text.
 */
package com.zalvavik.fudtime.supnew;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.ChatMessagesScreen;
import com.zalvavik.fudtime.ChatModule_Socket.Utilities;
import com.zalvavik.fudtime.R;
import io.socket.client.Socket;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Contacts extends Fragment implements AdapterView.OnItemClickListener{

	private Socket mSocket;
	/**
	 * Maps keys to names for getallLocalname, which matches a phone number against the keys by
	 * substring.
	 */
	private Map<String, String> mycontact = new HashMap<String, String>();

	/**
	 * Backing list for the adapter, shared by reference, so list positions are adapter positions.
	 */
	List<ContactsSocketPojo> contactEntries;
	ContactsAdapterSocket adapter;
	
	ListView lvContacts;
	InputMethodManager inputMethodManager;
	private SearchView searchView;
	
	private EditText  mSearchEt;
	
	BroadcastReceiver mRegistrationBroadcastReceiver;
	
	ProgressDialog dialog;
	private String TAG = Contacts.class.getSimpleName();
	
	SessionMgr sessionManager;
	
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.contacts, container, false);
		setHasOptionsMenu(true);
		
		
		
		mSocket=AppController.getInstance().getConnection();
		inputMethodManager =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		contactEntries = new ArrayList<>();
		
		// The adapter keeps this exact list, so later mutations of contactEntries need only a
		// notifyDataSetChanged to show.
		adapter = new ContactsAdapterSocket(getActivity(), contactEntries);
		lvContacts = rootView.findViewById(R.id.listContacts);
		lvContacts.setAdapter(adapter);
		lvContacts.setOnItemClickListener(this);

		sessionManager =SessionMgr.getInstance(getActivity());
		
		// The list is filled before the receiver exists; the receiver is only registered in
		// onResume, which runs after this method, so the field is set by then.
		loadContacts();
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadContacts();
			}
		};
		
		
		return rootView;
	}
	
	
	
	public void onResume() {
		super.onResume();
		// Registration is paired with onPause, so status broadcasts reload the list only while the
		// fragment is in the foreground.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("CONTACT_STATUS_UPDATED"));

		
	}
	
	
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
	
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		Intent intent = new Intent(getActivity(), ChatMessagesScreen.class);
		// The position indexes contactEntries directly because the adapter displays that same
		// list.
		intent.putExtra("receiverUid", contactEntries.get(position).getUid());
		intent.putExtra("receiverName", contactEntries.get(position).getFirstName());
		// The document id is resolved from the receiver's uid, the current GMT timestamp, the name
		// and the avatar URL.
		intent.putExtra("documentId", AppController.getInstance().findDocumentIdOfReceiver(contactEntries.get(position).getUid(), Utilities.tsInGmt(),contactEntries.get(position).getFirstName(),contactEntries.get(position).getAvatarImageUrl()));
		intent.putExtra("Username", contactEntries.get(position).getFirstName());
		intent.putExtra("Image", contactEntries.get(position).getAvatarImageUrl());
		intent.putExtra("ratings", 0.0f);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
		
		
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The menu is inflated with the activity's inflater, not the one passed in.
		MenuInflater menuInflater = getActivity().getMenuInflater();

		menuInflater.inflate(R.menu.contact_screen, menu);
		final MenuItem searchItem = menu.findItem(R.id.chats_searchIcon);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				Log.d(TAG, query);
				// Collapses the view and empties its text before filtering, so the list stays
				// filtered by the submitted query even though the field is cleared.
				searchView.setIconifiedByDefault(true);
				searchView.setIconified(true);
				searchView.setQuery("", false);
				searchView.clearFocus();
				ListSearch(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				Log.d(TAG, newText);

				// On empty text only focus is dropped; ListSearch("") still runs and, since every
				// name contains the empty string, lists every contact.
				if (newText.equals("") && newText.isEmpty())
					searchView.clearFocus();

				ListSearch(newText);
				return false;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				// Closing the search shows the add-contact icon again, which the search-open
				// listener hides, and restores the unfiltered list.
				menu.findItem(R.id.chats_contactIcon).setVisible(true);

				loadContacts();
				return false;
			}
		});

		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);

		searchView.setIconifiedByDefault(true);
		searchView.setQuery("", false);
		searchView.clearFocus();
		searchView.setIconified(true);
		searchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menu.findItem(R.id.chats_contactIcon).setVisible(false);

			}
		});
        /*reset the cursor drawable of the search field*/
        AutoCompleteTextView searchTextView = searchView.findViewById(R.id.search_src_text);
        try {
            // Sets TextView's private cursor drawable field to 0 through reflection; any exception
            // is swallowed, so the search view works either way.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0); //This sets the cursor resource ID to 0 or @null
        } catch (Exception e) {}
	}

	
	private void closeKeypad() {
		
		// Hide the keyboard only if a view has focus
		View view = getActivity().getCurrentFocus();
		if (view != null) {
		    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
	}

	/**
	 * Rebuilds contactEntries from the local contacts for the current document id, keeping a
	 * contact when its lowercased name contains the lowercased query. For example, query "An"
	 * keeps "Dana" and "ANNA" but not "Bob". Called from the query listeners on the UI thread, so
	 * the posted clear runs at once, before the list is refilled.
	 */
	private void ListSearch(String query) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contactEntries.clear();
				adapter.notifyDataSetChanged();
			}
		});

		String contactsDocId= AppController.getInstance().getContactsDocId();
		// The id is also stored in the session as the chat document.
		SessionMgr.getInstance(getActivity()).setChatdoc(contactsDocId);
		
		// A null id only shows a toast; the lookup below still runs with it.
		if(contactsDocId==null){
			Toast.makeText(getActivity(),getResources().getString(R.string.Nocontactstoshow)+"..." , Toast.LENGTH_SHORT).show();
		}

		List<Map<String, String>> contacts_list =AppController.getInstance().getDbController().getContactsInfo(contactsDocId);
		ContactsSocketPojo contact;
		if(contacts_list!=null) {
			// Passing through a HashSet drops entries whose key-value pairs are all equal; the
			// list order then follows hash order, not stored order.
			Set<Map<String, String>> hs = new HashSet<>();
			hs.addAll(contacts_list);
			contacts_list.clear();
			contacts_list.addAll(hs);

			for (int i = 0; i < contacts_list.size(); i++) {
				Log.d(TAG,"log45"+i);
				contact = new ContactsSocketPojo();
				Map<String, String> contact_iThPosition = contacts_list.get(i);
				contact.setUid(contact_iThPosition.get("contactUid"));
				contact.setFirstName(contact_iThPosition.get("contactName"));
				contact.setAvatarImageUrl(contact_iThPosition.get("contactPicUrl"));
				contact.setStatus(contact_iThPosition.get("contactStatus"));

				String compare1 = contact_iThPosition.get("contactName").toLowerCase();
				String compare2 = query.toLowerCase();
				
				if (compare1.contains(compare2)) {
					contactEntries.add(contact);
				}
				
				for(int j=0;j<contactEntries.size();j++) {
					Log.d(TAG, "Contact " + contactEntries.get(j).getFirstName());
				}

				// A refresh is posted after each contact, not once at the end.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});

			}
			// Checked after the loop, so the toast appears only when no contact at all matched.
			if (contactEntries.size() < 1) {
				Toast toast = Toast.makeText(getActivity(), "No match found", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				Log.d(TAG, "B9"+"no match");
			}
		}

	}

	
	/**
	 * True only when an active network exists and reports both available and connected.
	 */
	public boolean isConnected(){
        ConnectivityManager cm =
                (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null &&
                activeNetwork.isAvailable() &&
                activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Each of the three screen items starts its screen with the same slide animation; home
	 * finishes the host activity; the contact icon opens the system's insert-contact screen; any
	 * other id goes to the superclass, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;

		int id = item.getItemId();
		switch (id) {
		case R.id.menu_makeagent:
			Intent i = new Intent(getActivity(), MakeAgent.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.contact_status:
			Intent s = new Intent(getActivity(), Status.class);
			startActivity(s);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case R.id.contact_settings:
			Intent st = new Intent(getActivity(), Settings.class);
			startActivity(st);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;

		case android.R.id.home:
			getActivity().finish();
			break;

		case R.id.chats_contactIcon:
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			startActivity(intent);
			break;	
			
		default:
			status = super.onOptionsItemSelected(item);

		}

		return status;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	/**
	 * Same build as ListSearch without the name test or the session update, so every stored
	 * contact is listed. The connectivity check only shows a toast; loading continues, since it
	 * reads local storage.
	 */
	public void loadContacts(){
		Log.d("Ben ", "loadContactsIN");

		if (!isConnected()) {
			Log.d("Ben ", "internet is NOT connected");
			Toast.makeText(getActivity(),getResources().getString(R.string.networkcheckmgs)+"..." , Toast.LENGTH_SHORT).show();
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contactEntries.clear();
				adapter.notifyDataSetChanged();
			}
		});
		String contactsDocId=AppController.getInstance().getContactsDocId();
		if(contactsDocId==null){
			Toast.makeText(getActivity(),getResources().getString(R.string.Nocontactstoshow)+"..." , Toast.LENGTH_SHORT).show();
		}
		List<Map<String, String>> contacts_list =AppController.getInstance().getDbController().getContactsInfo(contactsDocId);
		ContactsSocketPojo contact;
		if(contacts_list!=null) {
			Set<Map<String, String>> hs = new HashSet<>();
			hs.addAll(contacts_list);
			contacts_list.clear();
			contacts_list.addAll(hs);

			for (int i = 0; i < contacts_list.size(); i++) {
				Log.d("log45", i + "");
				contact = new ContactsSocketPojo();
				Map<String, String> contact_iThPosition = contacts_list.get(i);
				contact.setUid(contact_iThPosition.get("contactUid"));
				contact.setFirstName(contact_iThPosition.get("contactName"));
				contact.setAvatarImageUrl(contact_iThPosition.get("contactPicUrl"));
				contact.setStatus(contact_iThPosition.get("contactStatus"));

				contactEntries.add(contact);

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
			if (contactEntries.size() > 0) {
				for(int i=0;i<contactEntries.size();i++) {

				}
			}
		}
	}
	/**
	 * Drops the first countrycode.length() characters of the number and returns the value of the
	 * last key, in map iteration order, that contains the rest; "" when none matches or the
	 * fragment has no activity. For example, "+15551234" with code "+1" searches for "5551234". A
	 * code longer than the number makes substring throw.
	 */
	private String getallLocalname(String ContactNumber,
			String countrycode) {
		String LocalNAme = "";
		int LenghtOfCountryCode =countrycode.length();
		String phonenumbertoCompare = ContactNumber.substring(LenghtOfCountryCode);
		if (getActivity() != null)
		{
			
			for (Iterator<String> myVeryOwnIterator = mycontact.keySet().iterator(); myVeryOwnIterator.hasNext();)
			{
				String key = myVeryOwnIterator.next();
				String value = mycontact.get(key);
				if (key.contains(phonenumbertoCompare)) {
					LocalNAme = value;
				}

			} 
		}
		return LocalNAme;
	}
	
}
