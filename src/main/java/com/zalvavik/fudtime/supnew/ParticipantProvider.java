/*
 * Syncs the phone's address book with the server over socket.io. onHandleIntent obtains a
 * connected socket and starts getAllContactOfPhone, which fills mycontact (digits-only number to
 * display name) and then calls refresh. refresh scans the contacts again, records them through
 * SavingTheUpdate, emits the numbers as "GetFavorite" and listens for "GetContacts". onNewMessage
 * matches each returned user against mycontact, stores the matches, updates the chat list and
 * broadcasts CONTACT_STATUS_UPDATED.
 */
package com.zalvavik.fudtime.supnew;

import com.zalvavik.fudtime.utils.Common;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.MainActivity;
import io.socket.client.IO;
import io.socket.client.Socket;
import com.zalvavik.fudtime.utils.SessionMgr;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantProvider extends IntentService {
	private static final String TAG = "TAG";
	private Context context;
	private SessionMgr sessionMgr;
	String mUserId;
	SharedPreferences mSharedPreferences;
	/**
	 * refresh proceeds only while this is at most 1, and each "GetContacts" reply decrements it.
	 */
	private final AtomicInteger mRefreshRequestCounter = new AtomicInteger(0);
	// phone number -> local contact name
	private Map<String, String> mycontact = new HashMap<String, String>();
	private Socket mSocket;
	

	public ParticipantProvider() {
		super("ParticipantProvider");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mSharedPreferences = getSharedPreferences("contacts", MODE_PRIVATE);
		sessionMgr = SessionMgr.getInstance(this);
		context = this;
		Log.d("Mira", "called again 2");
		mSocket = AppController.getInstance().getConnection();
        // Reuses the app-wide connection when it is already connected; otherwise opens a new
        // socket to Common.PARTICIPANT. If the URI is invalid, mSocket keeps whatever
        // getConnection returned.
        if (mSocket == null || !mSocket.connected())
		{
			{
				try {
					mSocket = IO.socket(Common.PARTICIPANT);
					
					if(!mSocket.connected()){
						
						mSocket.connect();
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
		// Reads the address book once the service has its context and socket; refresh() follows.
		new getAllContactOfPhone().execute();
	}

	/**
	 * Runs the contact scan and server request on a background task. The reply arrives later
	 * through onNewMessage, not through this task's result, which is always null.
	 */
	public synchronized void refresh() {
		if (mRefreshRequestCounter.get() <= 1) {
			new AsyncTask<Void, Void, List<ContactsSocketPojo>>() {

				@Override
				protected List<ContactsSocketPojo> doInBackground(Void... params) {
					List<Map<String, String>> savingOnServerContact = new ArrayList<Map<String,String>>();
					HashMap<String, String> savingOnServerMap = new HashMap<String, String>();
					String contacts = "";
					ContentResolver cr = getContentResolver();
					Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null,
							null, null);
					if (cur.getCount() > 0) {

						while (cur.moveToNext()) {

							String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
							String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							if (Integer
									.parseInt(cur.getString(cur
											.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
								Cursor pCur = cr
										.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
												null,
												ContactsContract.CommonDataKinds.Phone.CONTACT_ID
														+ " = ?",
												new String[] { contactId },
												null);
								while (pCur
										.moveToNext()) {
									String phoneNo = pCur
											.getString(pCur
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									// Whitespace is removed before the number is stored in the
									// upload map, so symbols such as "+" and "-" survive there.
									// Everything except digits and "." is stripped only for the
									// request string. For example, "+1 555-0100" is stored as
									// "+1555-0100" and sent as "15550100".
									phoneNo = phoneNo.replaceAll("\\s+","");	        	  	 
									savingOnServerMap.put(phoneNo, name);	        	  	
        	               				   
									phoneNo = phoneNo.replaceAll("[^\\d.]", "");
									if(!phoneNo.trim().equals("null")){
										contacts = contacts + phoneNo.trim() + ",";
									}

								}
								pCur.close();
							}

						}

					}
					// The list holds one map that covers every scanned number, with a later
					// contact's name overwriting an earlier one for the same number.
					savingOnServerContact.add(savingOnServerMap);
        		
					SavingTheUpdate(savingOnServerContact);

					// Drops the trailing comma, so "123,456," becomes "123,456". An empty string
					// is left unchanged.
					if(!contacts.contentEquals("")){
						contacts = contacts.substring(0, contacts.length()-1);
					}

					mSocket.connect();
					JSONObject obj = new JSONObject();
					try{
						SharedPreferences m_prefs = getSharedPreferences("global_settings", MODE_PRIVATE);
						mUserId = m_prefs.getString("userId", "");
						obj.put("msisdn",sessionMgr.getPhoneNumberOfCurrentUser());
						obj.put("Contacts",contacts);
						Log.d("mira request", obj.toString());
					}catch(JSONException e){
						e.printStackTrace();
					}
					// The ack callback does nothing; the server's answer is handled by the
					// "GetContacts" listener registered just after.
					mSocket.emit("GetFavorite", obj, new Ack() {

						@Override
						public void call(Object... args) {
							
						}

					});
					mSocket.on("GetContacts", onNewMessage);
					return null;
				}

				@Override
				protected void onPostExecute(List<ContactsSocketPojo> participant) {
					

				}

			}.execute();
		}
	}

	/**
	 * Hands the scanned contacts to the database controller along with an update id read from
	 * SessionMgr.
	 */
	private void SavingTheUpdate(List<Map<String, String>> savingOnServerContact) {
		SessionMgr session = SessionMgr.getInstance(this);
		String updateId = session.getUniqueIdForSERVERCONTACTUPDATE();
		
		AppController.getInstance().getDbController().contactSendToServer(savingOnServerContact, updateId);
	}

	/**
	 * The HashSet compares maps by content, so identical entries collapse to one; the list's
	 * original order is lost. This method always returns true.
	 */
	protected boolean save(List<Map<String, String>> contactsList) {
		Log.d("Mira", "called again");
		// drop duplicate entries
		Set<Map<String, String>> hs = new HashSet<Map<String, String>>();
		hs.addAll(contactsList);
		contactsList.clear();
		contactsList.addAll(hs);

		AppController.getInstance().getDbController().insertContactsInfo(contactsList, AppController.getInstance().getContactsDocId());
		return true;
	}

	/**
	 * Strips as many leading characters as the country code has and looks for local numbers that
	 * contain the rest. With msisdn "15550100" and CountryCode "1", "5550100" is searched.
	 * countrycode must not be longer than ContactNumber, or substring throws.
	 */
	private String getallLocalname(String ContactNumber, String countrycode) {
String LocalNAme = "";
int LenghtOfCountryCode = countrycode.length();
String phonenumbertoCompare = ContactNumber.substring(LenghtOfCountryCode);

       Iterator<String> myVeryOwnIterator = mycontact.keySet().iterator();
       while(myVeryOwnIterator.hasNext()) 
       {
           String key=myVeryOwnIterator.next();
           String value=mycontact.get(key);
           // If several keys match, the last one in HashMap iteration order wins. An empty
           // remainder matches every key.
           if(key.contains(phonenumbertoCompare))
           {
        	   
        	   LocalNAme = value;
           }
       }


		return LocalNAme;
    }

	/**
	 * Fills mycontact from the address book on a background thread, then calls refresh from
	 * onPostExecute so the lookup map is ready before any server reply is matched.
	 */
	class getAllContactOfPhone extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refresh();
		}

		@Override
		protected Void doInBackground(Void... params) {
			ContentResolver cv = null;
			try {
				cv = getContentResolver();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(cv != null){
				try {
					String contacts = "";
					ContentResolver cr = getContentResolver();
					Cursor cur =cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
					
					if (cur.getCount() > 0) {
			               while (cur.moveToNext()) {
			                   String id = cur.getString(
			                           cur.getColumnIndex(ContactsContract.Contacts._ID));
			                   String name = cur.getString(cur.getColumnIndex(
			                           ContactsContract.Contacts.DISPLAY_NAME));
			        	  	 
			        	  	 if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
			        	  	        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
			        	  	               null, 
			        	  	               ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", 
			        	  	               new String[]{id}, null);
			        	  	        while (pCur.moveToNext()) {
			        	  	        	String phoneNo = pCur
												.getString(pCur
														.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
												phoneNo = phoneNo.replaceAll("\\s+","");	        	  	 
												phoneNo = phoneNo.replaceAll("[^\\d.]", "");
												if(!phoneNo.trim().equals("null")){
													contacts = contacts + phoneNo.trim() + ",";
													// Keys are digits-only numbers, the same form that
													// is sent to the server and searched by
													// getallLocalname.
													mycontact.put(phoneNo.trim(), name);
												}
			        	  	        }
			        	  	        pCur.close();
			        	  	 }
			               
			        	  
			        	  	 }
			           }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

	return null;
}
	}
	/**
	 * Handles the server's list of registered users that match the sent numbers.
	 */
	private Emitter.Listener onNewMessage = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			mRefreshRequestCounter.decrementAndGet();
			// Removing the listener makes it fire once per refresh, so a later refresh registers
			// it again.
			mSocket.off("GetContacts");
			if(MainActivity.dialog != null){
				MainActivity.dialog.dismiss();
			}
			 
			sessionMgr.setLoggedInFirstTime("false");
			
			try {
				JSONObject data = new JSONObject(args[0].toString());
				 Log.d("log2", data.toString());
				// Every entry must have the keys msisdn, CountryCode, ProfilePic and Status. A
				// missing key throws JSONException, which skips the rest of the list, the save and
				// the broadcast.
				JSONArray array = data.getJSONArray("Favorites");
				List<Map<String, String>> contacts_list = new ArrayList<Map<String,String>>();
				for (int i = 0; i < array.length(); i++) {
					
				Map<String, String> map = new HashMap<String, String>();	
					JSONObject obj =  new JSONObject(array.get(i).toString());
					 Log.d("Mira server response", obj.toString());

					map.put("contactUid", obj.getString("msisdn"));
					
					String localname = getallLocalname(obj.getString("msisdn"), obj.getString("CountryCode"));
					map.put("contactName", localname);
					map.put("contactPicUrl", obj.getString("ProfilePic"));
					map.put("CountryCode", obj.getString("CountryCode"));
					// The chat list is updated for every returned user, including those with no
					// local name; only the entries filtered below are saved as contacts.
					AppController.getInstance().getDbController().updateChatListOnAddingNewContact(obj.getString("msisdn"),obj.getString("ProfilePic"), localname,AppController.getInstance().getChatDocId());

					String status = obj.getString("Status");
			    	  // An empty status, or one that fails Base64 decoding, falls back to the
			    	  // fixed text "Available on Sup".
			    	  try {
			    		  if(status.equals("")){
			    			  
			    			  map.put("contactStatus", "Available on Sup");
			       	 	  	}else{
			       	 	  		map.put("contactStatus",new String(Base64.decode(status, Base64.DEFAULT)));
			       	 	  	}
			    		  
			    		
			    		
					} catch (Exception e) {
						map.put("contactStatus", "Available on Sup");
					}
			    	 
					// only keep contacts known in the local address book
					if(!localname.equals("")){
						contacts_list.add(map);
					}
					
				}
				// The broadcast is sent only after a fully parsed reply, so receivers can reload
				// their contact data from the database.
				save(contacts_list);
				Intent intent = new Intent("CONTACT_STATUS_UPDATED");
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
}
