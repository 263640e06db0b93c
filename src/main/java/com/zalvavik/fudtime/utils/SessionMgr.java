/*
 * Wraps the app's private Sup_preference SharedPreferences as a process-wide singleton holding the
 * user's identity, session flags and notification settings. Every setter writes through one shared
 * editor and commits at once. Every getter reads with a fixed default, so a missing key reads as
 * empty, false or zero, or as true for the push display, notification sound and vibration
 * settings. Reset applies ResetIfNeeds to the current instance and drops it, so the next
 * getInstance builds a new one.
 */
package com.zalvavik.fudtime.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalvavik.fudtime.ChatModule_Socket.ChangeStatus;

public class SessionMgr {
	private SharedPreferences.Editor editor;
	/**
	 * Static though assigned in the constructor: a new instance after Reset repoints it, and
	 * getters read whichever was assigned last.
	 */
	private static SharedPreferences pref;
	private static SessionMgr sessionMgr = null;

	/**
	 * With no instance this only keeps the field null; with one, it may clear the unverified
	 * user's flags before dropping it.
	 */
	public static void Reset() {
		if (sessionMgr != null)
			sessionMgr.ResetIfNeeds();
		sessionMgr = null;
	}

	public static SessionMgr getInstance(Context mContext) {
		// Checked on every call, not only the first, so the ChangeStatus service is started again
		// whenever its running flag is false.
		if (!ChangeStatus.running)
			mContext.startService(new Intent(mContext, ChangeStatus.class));
		if (sessionMgr == null) {
			// Built from the application context, so the long-lived singleton does not hold on to
			// the activity or service passed in.
			sessionMgr = new SessionMgr(mContext.getApplicationContext());
		}
		return sessionMgr;
	}

	private SessionMgr(Context mContext) {
		pref = mContext.getSharedPreferences("Sup_preference", Context.MODE_PRIVATE);
		editor = pref.edit();
		// Commits an edit with no changes, so nothing is written here.
		editor.commit();
	}
	
	/**
	 * Removes every key, including login and verification flags, so all getters fall back to their
	 * defaults afterwards.
	 */
	public void clearSharedPrefs(){
		editor.clear();
		editor.commit();
	}

	/**
	 * Stores the value under DEVICE_ID, which getIsloggeggInfirsttime reads back.
	 */
	public void setLoggedInFirstTime(String code) {
		editor.putString("DEVICE_ID", code);
		editor.commit();
	}

	public String getIsloggeggInfirsttime() {
		return pref.getString("DEVICE_ID", "");
	}

	public void setUniqueIdForserverContactUpdate(String ContactUpdateId) {
		editor.putString("CONTACT_UPDATE_ID", ContactUpdateId);
		editor.commit();
	}

	public String getUniqueIdForSERVERCONTACTUPDATE() {
		return pref.getString("CONTACT_UPDATE_ID", "");
	}

	// ------------------user phone number-----------------------------
	public void setPhoneNumberOfCurrentUser(String ContactCurrentUser) {
		editor.putString("CONTACT_current_user", ContactCurrentUser);
		editor.commit();
	}

	public String getPhoneNumberOfCurrentUser() {
		return pref.getString("CONTACT_current_user", "");
	}

	// ------------------user current country-----------------------------
	public void setCountryCodeOfCurrentUser(String ContactCurrentUser) {
		editor.putString("CONTACT_current_user_country", ContactCurrentUser);
		editor.commit();
	}

	public String getCountryCodeOfCurrentUser() {
		return pref.getString("CONTACT_current_user_country", "");
	}

	public void setIsAgent(Boolean IsAgent) {
		editor.putBoolean("isAgent", IsAgent);
		editor.commit();
	}

	public Boolean getIsAgent() {
		return pref.getBoolean("isAgent", false);
	}
	
	/**
	 * Narrowed to float, so the stored minutes keep only float precision when read back through
	 * getCallTime.
	 */
	public void setCallTime(double totalMinute) {
		editor.putFloat("totalMinutes", (float) totalMinute);
		editor.commit();
	}

	public float getCallTime() {
		return pref.getFloat("totalMinutes", 0);
	}
	
	public void setUserMsisdn(String userNo) {
		editor.putString("userNo", userNo);
		editor.commit();
	}
	
	public String getUserMsisdn() {
		return pref.getString("userNo", "");
	}
	
	/**
	 * Kept under a key separate from setUserMsisdn, so the two numbers can differ.
	 */
	public void setUserRealMsisdn(String userNo) {
		editor.putString("realUserNo", userNo);
		editor.commit();
	}
	
	public String getUserRealMsisdn() {
		return pref.getString("realUserNo", "");
	}

	public void setnameOfCurrentUser(String ContactCurrentUser) {
		editor.putString("CONTACT_current_name", ContactCurrentUser);
		editor.commit();
	}

	public String getnameOfCurrentUser() {
		return pref.getString("CONTACT_current_name", "");
	}

	public void setUserProfilePic(String pic_path) {
		editor.putString("PROFILE_PIC", pic_path);
		editor.commit();
	}

	public String getUserProfilePic() {
		return pref.getString("PROFILE_PIC", "");
	}

	public void setcurrentUserstatus(String code) {
		editor.putString("Status", code);
		editor.commit();
	}

	public String getcurrentUserstatus() {
		return pref.getString("Status", "");
	}

	public void Islogedin(Boolean staus) {
		editor.putBoolean("loginStatus", staus);
		editor.commit();
	}

	public Boolean getlogin() {
		return pref.getBoolean("loginStatus", false);
	}

	/**
	 * Acts only when the number is unverified: it then clears the verification, profile and login
	 * flags together, so an unfinished sign-up starts over logged out. A verified user keeps all
	 * three flags.
	 */
	public void ResetIfNeeds() {
		if (getnumberVerified() == false) {
			IsnumberVerified(false);
			IsprofileUpdate(false);
			Islogedin(false);
		}
	}

	public void IsprofileUpdate(Boolean profileUpdate) {
		editor.putBoolean("profileStatus", profileUpdate);
		editor.commit();
	}

	public Boolean getIsprofileUpdate() {
		return pref.getBoolean("profileStatus", false);
	}

	public void IsnumberVerified(Boolean numberVerified) {
		editor.putBoolean("numberVerified", numberVerified);
		editor.commit();
	}

	// check number is verified or not

	public Boolean getnumberVerified() {
		return pref.getBoolean("numberVerified", false);
	}

	public void setChatdoc(String chatdoc) {
		editor.putString("chatdoc", chatdoc);
		editor.commit();
	}

	public String getChatdoc() {
		return pref.getString("chatdoc", "");
	}

	public void IsapplicationisKilled(Boolean appiskilled) {
		editor.putBoolean("appiskilled", appiskilled);
		editor.commit();
	}

	public Boolean getapplicationisKilled() {
		return pref.getBoolean("appiskilled", false);
	}

	public void setPushdisplay(Boolean Pushdisplay) {
		editor.putBoolean("Pushdisplay", Pushdisplay);
		editor.commit();
	}

	public Boolean getPushdisplay() {
		// Defaults to true, so push notifications show until this is set false.
		return pref.getBoolean("Pushdisplay", true);
	}

	public void setUserIdToStartImmediateChat(String userName) {
		editor.putString("userIdToStartImmediateChat", userName);
		editor.commit();
	}

	public String getUserIdToStartImmediateChat() {
		return pref.getString("userIdToStartImmediateChat", "");
	}

	public void setUserToStartImmediateChat(String userName) {
		editor.putString("userToStartImmediateChat", userName);
		editor.commit();
	}

	public String getUserToStartImmediateChat() {
		return pref.getString("userToStartImmediateChat", "");
	}

	// notification sound
	public void setNotificationSoundEnable(Boolean enable) {
		editor.putBoolean("notificationSound", enable);
		editor.commit();
	}

	public Boolean getNotificationSoundEnable() {
		// Sound and vibration both default to true, so notifications use them until switched off.
		return pref.getBoolean("notificationSound", true);
	}

	// notification vibration
	public void setNotificationVibrationEnable(Boolean enable) {
		editor.putBoolean("notificationVibration", enable);
		editor.commit();
	}

	public Boolean getNotificationVibrationEnable() {
		return pref.getBoolean("notificationVibration", true);
	}

	// last notification request
	public void setLastNotificationTimeRequest(long lastDt) {
		editor.putLong("lastNotificationTimeRequest", lastDt);
		editor.commit();
	}

	public long getLastNotificationTimeRequest() {
		// Zero means no notification request has been recorded yet.
		return pref.getLong("lastNotificationTimeRequest", 0);
	}

	public void setNotifyJSON(String notifyJSON) {
		editor.putString("NotifyJSON", notifyJSON);
		editor.commit();
	}

	public String getNotifyJSON() {
		return pref.getString("NotifyJSON", "");
	}

	public void setNotificationCounter(int cnt) {
		editor.putInt("notificationCounter", cnt);
		editor.commit();
	}

	public int getNotificationCounter() {
		// Starts at zero when nothing is stored; the count changes only through
		// setNotificationCounter.
		return pref.getInt("notificationCounter", 0);
	}


}
