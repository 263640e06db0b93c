/*
 * Receives Firebase push messages and handles each data entry, parsed as JSON, as one of a few
 * kinds. A broadcast request opens the broadcast incoming-call screen, and an "alert" entry opens
 * the call screen. Group entries only set a name and text. Any other entry is a chat message: it
 * gets a sender name from the contacts database or from the decoded payload, is prepended to a
 * list kept as JSON in shared preferences, and createChatNotification then rebuilds one
 * notification from that whole list. Parsed values live in instance fields, so an entry that does
 * not set them keeps the values left by an earlier one.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvavik.fudtime.AudioVideoCall.CallingApis;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.supnew.BroadcastCall;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends FirebaseMessagingService {

    JSONObject data;
    /**
     * payload is split as "name::Base64 text"; from ends up as the display name used in the stored
     * list and the notification title.
     */
    String payload, from, message, callvalue, senderNumber;
    Boolean iscall = false;
    /**
     * Read when the service is constructed, so AppController.getInstance() must already return a
     * ready instance at that point.
     */
    CouchDbController db = AppController.getInstance().getDbController();

    /**
     * Each key's value is handled on its own: a JSONException from one entry is logged and the
     * loop goes on to the next key, while a broadcast request returns at once and skips any keys
     * after it.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.w("133", "FACECALL Notification data Body: " + message.getData());
        Map<String, String> mymessage = message.getData();
        for (String key : mymessage.keySet()) {
            // Unlike the fields, this flag is reset for every entry; it becomes true only when the
            // entry carries a payload and its type is 400, and it turns the notification into a
            // call notice.
            boolean type400 = false;
            String value = mymessage.get(key);
            System.out.println(key + " " + value);

            Log.w("133", "FACECALL2 Notification data Body: " + key + " " + value);

            try {


                // Every value must be a JSON object string; anything else throws JSONException and
                // ends up in the catch at the bottom of the loop.
                JSONObject jsonObj = new JSONObject(value);


                if (jsonObj.has("broadcastRequest")) {
                    String fromName = jsonObj.getString("fromName");
                    String fromid = jsonObj.getString("from");
                    // The caller's display name arrives Base64-encoded and is turned back into
                    // text with the platform default charset.
                    String text = new String(Base64.decode(fromName.getBytes(), Base64.DEFAULT));
                    BroadcastCall.OpenIncomingCallScreen(text, fromid, this);
                    return;
                } else if (jsonObj.has("payload")) {
                    payload = jsonObj.getString("payload");
                    senderNumber = jsonObj.getString("from");

                    if (jsonObj.has("type")) {
                        type400 = jsonObj.getInt("type") == 400;
                    }

                }
                // An entry is handled as exactly one of group, call alert or direct chat, checked
                // in that order.
                if (jsonObj.has("isGroup")) {
                    from = jsonObj.getString("groupName");
                    messageText = jsonObj.getString("message");
                } else if (jsonObj.has("alert")) {
                    callvalue = jsonObj.getString("alert");
                    try {
                        Log.d("133", "1Notification data Body: " + key + " " + value);


                        Log.d("133", "2Notification data Body: " + callvalue);
                        // The whole entry, not just the alert text, is parsed again and given err
                        // "0" before being passed to the call screen as a string.
                        JSONObject call = new JSONObject(value);
                        Log.d("133", "3Notification data Body: " + call.toString());
                        call.put("err", "0");
                        Log.d("133", "4Notification data Body: " + call.toString());
                        CallingApis.OpenIncomingCallScreen(call.toString(), this);

                    } catch (JSONException e) {
                        // If building or opening the call screen fails,
                        // CallingApis.CheckForLiveCall is run instead.
                        CallingApis.CheckForLiveCall(this);
                        e.printStackTrace();
                    } catch (Exception e) {

                        e.printStackTrace();

                        CallingApis.CheckForLiveCall(this);

                    }
                } else {
                    // The contacts document id from AppController is preferred; the session's chat
                    // document is used only when that id is null.
                    if (AppController.getInstance().getContactsDocId() != null) {
                        myUserDetail = db.userNameWithNumber(AppController.getInstance()
                                .getContactsDocId(), senderNumber);
                    } else {
                        myUserDetail = db.userNameWithNumber(
                                SessionMgr.getInstance(this).getChatdoc(), senderNumber);
                    }

                    // When no contact name is found, from keeps whatever value it already had.
                    if (myUserDetail != null && myUserDetail.get("contactName") != null) {
                        from = myUserDetail.get("contactName");
                    }

                    // The payload is decoded only while the app is in the background or the open
                    // chat has another receiver id; otherwise messageText keeps its earlier value.
                    if (!AppController.getInstance().isForeground() || !AppController.getInstance().getActiveReceiverId()
                            .equals(from)) {
                        if (payload != null) {
                            // Example: payload "Bob::<Base64 text>" gives from = "Bob" and
                            // messageText = "Bob: " followed by the decoded UTF-8 text, so the
                            // payload's name replaces the contact name found above.
                            String[] parts = payload.trim().split("::");
                            from = parts[0];


                            byte[] data;

                            data = Base64.decode(parts[1], Base64.DEFAULT);
                            try {
                                // Every Java platform must support UTF-8, so this catch is not
                                // expected to run.
                                messageText = new String(data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            messageText = from + ": " + messageText;
                        }
                    }
                }

                // Group messages and call alerts are not stored or shown as chat notifications
                if (!jsonObj.has("isGroup") && !jsonObj.has("alert")) {
                    // Gson needs this TypeToken to rebuild the generic list of maps from JSON.
                    Type type = new TypeToken<ArrayList<Map<String, String>>>() {
                    }.getType();
                    Gson gson = new Gson();
                    String json = getSharedPreferences("defaultPreferences", MODE_PRIVATE)
                            .getString("chatNotificationArray", "");
                    ArrayList<Map<String, String>> arr =
                            gson.fromJson(json, type);
                    // Gson returns null for the empty default string, so the first stored message
                    // starts a new list.
                    if (arr == null) {
                        arr = new ArrayList<>();
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put("from", from);
                    map.put("message", messageText);
                    // The newest entry goes first, so the inbox lines list messages from newest to
                    // oldest.
                    arr.add(0, map);

                    // Counts distinct senders in the list, including the entry just added.
                    int num = numOfUniqueChats(arr);

                    json = new Gson().toJson(arr);

                    SharedPreferences.Editor prefsEditor =
                            getSharedPreferences("defaultPreferences", MODE_PRIVATE).edit();
                    prefsEditor.putString("chatNotificationArray", json);
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // createChatNotification, which reads the list again, already sees the new
                    // entry.
                    prefsEditor.apply();

                    String title = "";
                    // One sender gives a title with that sender's name; several senders give a
                    // fixed app title.
                    if (num == 1) {
                        title = from;
                    } else {
                        title = "FACEcall";
                    }


                    // An entry whose payload contains "alert" is still stored in the list but
                    // raises no notification.
                    if (payload == null || !payload.contains("alert")) {

                        Log.e("FC_NOTIFY", "" + senderNumber + " - " + Common.whoIsTaking + " = " +
                                title);
                        // The notification is skipped only when the sender equals
                        // Common.whoIsTaking and the chat screen instance exists and is active.
                        if ((!Common.whoIsTaking.equals(senderNumber)) || !(ChatMessagesScreen
                                .instance != null && ChatMessagesScreen.instance.active)) {
                            createChatNotification(title, num, type400, from);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("133", "5Notification data Body: " + key + " " + e.toString());

            }
            Log.d("push", key + " " + value);
        }
    }


    String messageText;
    /**
     * Result of the contact lookup; only its "contactName" value is read.
     */
    Map<String, String> myUserDetail;


    /**
     * Posts a big-picture-style notification that opens LoginCheckClass; its expanded title comes
     * from the from field, not a parameter, and it uses id 0, the same as chat notifications, so
     * each replaces the other.
     */
    private void createBroadcastNotification(String title, String message) {
        Intent intent = new Intent(this, LoginCheckClass.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        SharedPreferences sharedPreferences = getSharedPreferences("defaultPreferences",
                MODE_PRIVATE);

        Type type = new TypeToken<ArrayList<Map<String, String>>>() {
        }.getType();

        NotificationCompat.BigPictureStyle inboxStyle =
                new NotificationCompat.BigPictureStyle();
        inboxStyle.setSummaryText(message);
        inboxStyle.setBigContentTitle(from);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder notificationBuilder;
        notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(icon)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(inboxStyle)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_HIGH);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVibrate(new long[0]);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Rebuilds the single chat notification from the whole stored list, so it must run after the
     * caller has saved the new entry; iscall is the type-400 flag and userid the sender name, used
     * as the chat to open.
     */
    private void createChatNotification(String title, int num, boolean iscall, String userid) {
        Intent intent = new Intent(this, LoginCheckClass.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // For a type-400 call notice the target travels as a shared-preferences flag instead of an
        // intent extra.
        if (iscall) {
            SharedPreferences.Editor prefsEditor =
                    getSharedPreferences("defaultPreferences", MODE_PRIVATE).edit();
            prefsEditor.putInt("move_to_userlist", 1);
            prefsEditor.apply();
        } else {
            intent.putExtra("move_to_chat", userid);
        }

        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        SharedPreferences sharedPreferences = getSharedPreferences("defaultPreferences",
                MODE_PRIVATE);

        Type type = new TypeToken<ArrayList<Map<String, String>>>() {
        }.getType();

        String json;
        ArrayList<Map<String, String>> arr;
        Gson gson = new Gson();
        json = sharedPreferences.getString("chatNotificationArray", "");
        // arr is not null here because the caller has just saved a list holding at least the new
        // entry.
        arr = gson.fromJson(json, type);

        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();
        String message = "";
        if (iscall) {
            message = getResources().getString(R.string.message400);
            inboxStyle.setSummaryText(title + " " + message);
            inboxStyle.setBigContentTitle(title);
        } else {
            // Example: three stored entries all from one sender give the summary "3 new messages"
            // with that sender as the expanded title.
            if (num == 1) {
                message = arr.size() + " new messages";
                inboxStyle.setSummaryText(message);
                inboxStyle.setBigContentTitle(from);

                // Show each message without its "sender:" prefix
                for (int i = 0; i < arr.size(); i++) {
                    // Drops the text up to and including the first ':'. For example, "alice: hi"
                    // becomes " hi", keeping the leading space; a text without ':' stays whole.
                    int j = 0;
                    String msg = arr.get(i).get("message");
                    if (msg != null) {
                        while (j < msg.length()) {
                            if (msg.charAt(j) == ':') {
                                break;
                            }
                            j++;
                        }
                    }
                    if (inboxStyle != null && msg != null) {
                        inboxStyle.addLine(j < msg.length() ? msg.substring(j + 1) : msg);
                    }
                }
            } else {
                // Example: three entries from two senders give "3 messages from 2 chats"; these
                // lines keep their "sender: " prefix so the chats can be told apart.
                message = arr.size() + " messages from " + num + " chats";
                inboxStyle.setSummaryText(message);
                inboxStyle.setBigContentTitle(getResources().getString(R.string.app_name));
                for (int i = 0; i < arr.size(); i++) {
                    inboxStyle.addLine(arr.get(i).get("message"));
                }
            }
        }


        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        NotificationCompat.Builder notificationBuilder;
        // The badge number counts every stored message, not distinct chats.
        notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setNumber(arr.size())
                .setStyle(inboxStyle)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        SharedPreferences sharedSubPreferences = getSharedPreferences("Sup_preference",
                MODE_PRIVATE);

        // Sound and vibration are both on when the user has never set these preferences.
        if (sharedSubPreferences.getBoolean("notificationSound", true)) {
            notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() +
                    "/" + R.raw.notification));
        }
        if (sharedSubPreferences.getBoolean("notificationVibration", true)) {
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        if (sharedSubPreferences.getBoolean("notificationVibration", true) && android.os.Build
                .VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVibrate(new long[0]);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means each call replaces the shown notification instead of adding one,
        // which is why the full list is drawn again every time.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Counts distinct "from" values; entries with a null sender count together as one. Example:
     * senders A, B, A give 2.
     */
    private int numOfUniqueChats(ArrayList<Map<String, String>> arr) {
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < arr.size(); i++) {
            if (!set.contains(arr.get(i).get("from"))) {
                set.add(arr.get(i).get("from"));
            }
        }
        return set.size();
    }
}
