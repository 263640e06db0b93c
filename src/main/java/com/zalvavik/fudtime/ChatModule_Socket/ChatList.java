/*
 * Keeps a chat-list screen in step with the local chat store and with incoming messages. The rows
 * live in the static list mChatData, which the RecyclerView adapter reads. addChat and chatSearch
 * rebuild that list from CouchDbController. The socket handler set in onResume and the bus
 * subscriber getMessage move or insert a sender's row at the top. A Timer pass and each socket
 * event run FilterDuplications on the UI thread and then refresh the adapter. onResume also clears
 * the stored notification list and reconnects the socket when needed, and the options menu offers
 * search, agent, broadcast, status and settings actions.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.deeplink.Deeplink;
import com.zalvavik.fudtime.supnew.BroadcastMessage;
import com.zalvavik.fudtime.supnew.MakeAgent;
import com.zalvavik.fudtime.supnew.Settings;
import com.zalvavik.fudtime.supnew.Status;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatList extends Fragment {
    /**
     * Static, so every instance of this fragment and its adapter share one list. Code that changes
     * it should then call notifyDataSetChanged on the UI thread so the RecyclerView matches its
     * contents.
     */
    public static ArrayList<ChatList_Chat_Item> mChatData = new ArrayList<>();
    public Activity context;
    View view;
    TextView userMessagechat;
    /**
     * Last query given to chatSearch. It starts as null, so the first call, even with "", rebuilds
     * the list.
     */
    String prev_query;
    /**
     * One bus from AppController, shared by the whole class. It is joined in onCreate and left in
     * onDestroy.
     */
    private static Bus bus = AppController.getInstance().getBus();
    private SessionMgr sessionMgr;
    private RecyclerView recyclerView_chat;
    private ChatListAdapter mAdapter;
    private SearchView searchView;
    /**
     * Set in onCreateView and cancelled and nulled in onPause. Only onCreateView schedules a new
     * one.
     */
    private Timer timer_autoupdate;
    /**
     * Anchor for the error Snackbars. It stays null until onCreateView runs, and the Snackbar code
     * checks for that.
     */
    private RelativeLayout root;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        sessionMgr = SessionMgr.getInstance(context);
        // Registers this fragment so the @Subscribe method getMessage receives JSONObject events
        // posted on this bus, until onDestroy.
        bus.register(this);
    }

    /**
     * Opens the conversation for one row and then finishes the hosting activity. The receiver's
     * uid, name, document id and image go in as extras, and ratings is always 0.0f.
     */
    public void OpenChat(ChatList_Chat_Item item) {
        Intent intent = new Intent(view.getContext(), ChatMessagesScreen.class);
        intent.putExtra("receiverUid", item.getReceiverUid());
        intent.putExtra("receiverName", item.getReceiverName());
        intent.putExtra("documentId", item.getDocumentId());
        intent.putExtra("Username", item.getReceiverName());
        intent.putExtra("Image", item.getReceiverImageUrl());
        intent.putExtra("ratings", 0.0f);
        // Opening a chat counts as reading it. The in-memory flag is cleared and the store is
        // told, so the next rebuild from the database does not show the chat as unread again.
        if (item.hasNewMessage()) {
            item.sethasNewMessage(false);
            CouchDbController db = AppController.getInstance().getDbController();
            db.updateChatListOnViewingMessage(item.getDocumentId());
        }
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JSONObject obj = new JSONObject();
        try {
            obj.put("to", item.getReceiverUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Finishing the host activity means the chat screen is not stacked on top of this list.
        getActivity().finish();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // Reuse the already inflated view, detaching it from its old parent
        if (view == null) {
            view = inflater.inflate(R.layout.chatlist, container, false);
        } else {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        }
        // Every lookup runs on each call, including when the cached view is reused, so these
        // fields always point into the view being returned.
        root = view.findViewById(R.id.root);
        userMessagechat = view.findViewById(R.id.userMessagechat);
        recyclerView_chat = view.findViewById(R.id.rv);
        recyclerView_chat.setHasFixedSize(true);
        // The adapter is handed the shared static list itself. Later changes to mChatData show up
        // after the next notifyDataSetChanged.
        mAdapter = new ChatListAdapter(view.getContext(), mChatData);
        recyclerView_chat.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView_chat.setItemAnimator(new DefaultItemAnimator());
        recyclerView_chat.setAdapter(mAdapter);
        Common.whoIsTaking = "";

        recyclerView_chat.addOnItemTouchListener(new RecyclerItemClickListener(view.getContext(), recyclerView_chat, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // A negative position can come from the touch listener when nothing was hit, so it
                // is skipped and not used as an index.
                if (position >= 0) {
                    ChatList_Chat_Item item = mChatData.get(position);
                    OpenChat(item);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));


        // Periodically drop duplicate chats and refresh the list
        timer_autoupdate = new Timer();
        // The first run comes 3000 ms after the view is created, then one every 7000 ms. The Timer's
        // thread posts the scan of the shared list to the UI thread, where the adapter reads it.
        // onPause cancels this timer.
        timer_autoupdate.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // On each tick the timer thread calls getActivity(), so a tick that fires after
                // the fragment has left its activity gets null there.
                if (mAdapter != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is refreshed only when at least one duplicate was
                            // removed, so quiet ticks cause no redraw.
                            if (FilterDuplications()) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }, 3000, 7000);


        // Deeplink.move_to_chat holds a receiver name. It is matched with equals against each
        // row's receiver name, so it is case-sensitive.
        if (Deeplink.move_to_chat != null) {
            // on a fresh start the list is not built yet: onResume builds it after this
            addChat();
            // The loop does not stop at the first match, so every row with that name calls
            // OpenChat.
            for (int i = 0; i < mChatData.size(); i++) {
                if (mChatData.get(i).getReceiverName().equals(Deeplink.move_to_chat)) {
                    OpenChat(mChatData.get(i));
                }
            }
            // Cleared so the deep link is acted on only once and not again when the view is
            // recreated.
            Deeplink.move_to_chat = null;

        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated through the activity's inflater rather than the one passed in. Both
        // add to the same menu object.
        getActivity().getMenuInflater().inflate(R.menu.chats_screen, menu);
        MenuItem searchItem = menu.findItem(R.id.chatsc_searchIcon);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Collapses and empties the search box before searching with the submitted text.
            // Returning false leaves SearchView's default submit handling in place.
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.setIconifiedByDefault(true);
                searchView.setIconified(true);
                searchView.setQuery("", false);
                searchView.clearFocus();
                chatSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.equals("") && newText.isEmpty()) {
                    searchView.clearFocus();

                }
                chatSearch(newText);
                return false;

            }
        });

        // Closing the search shows the broadcast item again and searches with "", which matches
        // every name.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                MenuItem v = menu.findItem(R.id.chatsrceen_broadcast);
                if (!v.isVisible()) {
                    menu.findItem(R.id.chatsrceen_broadcast).setVisible(true);
                }
                chatSearch("");
                return false;
            }
        });

        // The broadcast item is hidden while the search field is open and shown again in onClose.
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menu.findItem(R.id.chatsrceen_broadcast).setVisible(false);

            }
        });


        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setIconifiedByDefault(true);
        // Clears any leftover text when the last query is unknown (null) or non-empty, so the menu
        // starts with an empty, collapsed search box.
        if (prev_query == null || !prev_query.equals(""))
            searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);

        AutoCompleteTextView searchTextView = searchView.findViewById(R.id.search_src_text);


        // mCursorDrawableRes is a private field of TextView, so reflection is the only way to
        // reach it. If the field is missing, getDeclaredField throws NoSuchFieldException; it is
        // caught and printed, and the default cursor stays.
        try {
            java.lang.reflect.Field mCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0); //This sets the cursor resource ID to 0 (@null)
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes rows that share a receiver name and keeps the one with the larger numeric
     * newMessageTime. It returns true when at least one row was removed. After each removal i is
     * stepped back, so the scan restarts from the same outer position. Example: rows A(time "5")
     * at 0 and A(time "9") at 2 remove index 0. i becomes -1 and then 0, and the check runs again
     * on the shortened list. On equal times the row at i stays and the row at j goes.
     */
    boolean FilterDuplications() {
        Log.w("FACECALL_MEMDEBUG", "Check for duplications, all db size: " + mChatData.size());
        int filtered = 0;
        for (int i = 0; i < mChatData.size(); i++) {
            ChatList_Chat_Item cm = mChatData.get(i);
            for (int j = i + 1; j < mChatData.size(); j++) {
                ChatList_Chat_Item t = mChatData.get(j);
                if (cm.getReceiverName().equals(t.getReceiverName())) {
                    // Both times must parse as longs. A null or non-numeric time throws
                    // NumberFormatException, which this method does not catch.
                    long cmt = Long.parseLong(cm.getNewMessageTime());
                    long tt = Long.parseLong(t.getNewMessageTime());
                    // keep the entry with the newer message
                    if (tt > cmt) {
                        mChatData.remove(i);
                        i--;
                        // Setting j to the list size ends the inner loop, because indexes shifted
                        // after the removal.
                        j = mChatData.size();
                        filtered++;
                    } else {
                        mChatData.remove(j);
                        i--;
                        j = mChatData.size();
                        filtered++;
                    }
                }
            }
        }

        Log.w("FACECALL_MEMDEBUG", "duplications: " + filtered);
        if (filtered > 0)
            return true;
        return false;
    }

    /**
     * Rebuilds mChatData from the chat store, keeping only rows whose receiver name contains the
     * query, ignoring case. It does nothing when the query equals prev_query.
     */
    private void chatSearch(String query) {
        if(!query.equals(prev_query)){
            prev_query=query;
            // The shared list is emptied before the store is read, so the adapter must not be
            // notified of the empty list until the rebuild below ends.
            mChatData.clear();
            CouchDbController db = AppController.getInstance().getDbController();
            Map<String, Object> map = db.getAllChatDetails(AppController.getInstance().getChatDocId());
            if (map != null) {

                ArrayList<String> receiverUidArray = (ArrayList<String>)
                        map.get("receiverUidArray");

                ArrayList<String> receiverDocIdArray = (ArrayList<String>)
                        map.get("receiverDocIdArray");

                ArrayList<Map<String, Object>> chats_jsonArray = new ArrayList<>();

                if (receiverUidArray != null) {
                    // receiverDocIdArray is read with the same index as receiverUidArray, so it
                    // must hold at least as many entries.
                    for (int i = 0; i < receiverUidArray.size(); i++) {

                        chats_jsonArray.add(db.getParticularChatInfo(receiverDocIdArray.get(i)));

                    }
                }


                // TimestampSorter sets the order of the chat info maps. Rows are added in that
                // order, and the list is then scrolled to position 0.
                Collections.sort(chats_jsonArray, new TimestampSorter());

                boolean changed = false;
                for (int i = 0; i < chats_jsonArray.size(); i++) {
                    Map<String, Object> chat_item = chats_jsonArray.get(i);
                    ChatList_Chat_Item chat = new ChatList_Chat_Item();
                    // Unboxing the value stored under "hasNewMessage" needs a Boolean there. A
                    // missing key gives null and a NullPointerException.
                    boolean hasNewMessage = (boolean) chat_item
                            .get("hasNewMessage");
                    chat.sethasNewMessage(hasNewMessage);
                    if (hasNewMessage == true) {

                        chat.setNewMessageTime((String) chat_item
                                .get("newMessageTime"));

                        chat.setNewMessage((String) chat_item
                                .get("newMessage"));
                        chat.setNewMessageCount((String) chat_item
                                .get("newMessageCount"));
                    } else {

                        Map<String, Object> map2 = db
                                .getLastMessageDetails((String) chat_item
                                        .get("selfDocId"));
                        String message = (String) map2
                                .get("lastMessage");
                        // Chats whose last message is the store's placeholder text are left out of
                        // the list entirely.
                        if ("No Messages To Show!!".equals(message)) {
                            continue;

                        }
                        String time = (String) map2
                                .get("lastMessageTime");


                        chat.setNewMessageTime(time);

                        chat.setNewMessage(message);
                        chat.setNewMessageCount("0");

                        // A null last message is shown as an empty string, so the row still has
                        // text to bind.
                        if (message == null) {
                            chat.setNewMessage("");
                        }

                    }
                    chat.setDocumentId((String) chat_item
                            .get("selfDocId"));

                    chat.setReceiverUid((String) chat_item
                            .get("selfUid"));
                    chat.setReceiverImageUrl((String) chat_item
                            .get("receiverImageUrl"));

                    chat.setReceiverName((String) chat_item
                            .get("receiverName"));
                    Log.d("log47 1", (String) chat_item
                            .get("receiverName"));
                    String name = (String) chat_item.get("receiverName");
                    name = name.toLowerCase();
                    // Both sides are lower-cased before contains. For example, the query "Al"
                    // matches "alice" and "Sal". An empty query matches every name.
                    if (name.contains(query.toLowerCase())) {
                        mChatData.add(chat);
                        changed = true;
                    }

                }
                // Captured in a final local so the UI-thread Runnable can read whether the
                // filtered list ended up empty.
                final boolean none = mChatData.size() == 0;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            userMessagechat .setVisibility(none ? View.VISIBLE : View.GONE);
                    }
                });

                // FilterDuplications is called first, so it runs even when changed is already
                // true.
                if (FilterDuplications() || changed)

                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();


                        }
                    });
                }
                // Jumps back to the top row, where the list's first entry sits after every
                // rebuild.
                recyclerView_chat.scrollToPosition(0);
            }
        }
    }

    /**
     * Agents see the broadcast item and not the make-agent item. Everyone else sees the opposite.
     * Each item is both hidden and disabled, so it cannot be triggered.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (sessionMgr.getIsAgent()) {

            menu.findItem(R.id.menu_makeagent).setVisible(false);
            menu.findItem(R.id.menu_makeagent).setEnabled(false);

            menu.findItem(R.id.chatsrceen_broadcast).setVisible(true);
            menu.findItem(R.id.chatsrceen_broadcast).setEnabled(true);

        } else {
            menu.findItem(R.id.menu_makeagent).setVisible(true);
            menu.findItem(R.id.menu_makeagent).setEnabled(true);

            menu.findItem(R.id.chatsrceen_broadcast).setVisible(false);
            menu.findItem(R.id.chatsrceen_broadcast).setEnabled(false);

        }

    }


    /**
     * Returning true marks the item as handled here. Unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_makeagent:

                Intent i = new Intent(getActivity(), MakeAgent.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                return true;

            case R.id.chatsrceen_broadcast:
                Log.w("BROADCAST_MSG", "Open selector");
                ((MainActivity) getActivity()).broadcastMessage = new BroadcastMessage(getActivity(), sessionMgr, true);
                // Every row currently in mChatData, including a filtered search result, is added
                // to the broadcast with its uid and document id.
                for (int j = 0; j < mChatData.size(); j++) {

                    ChatList_Chat_Item cm = mChatData.get(j);
                    ((MainActivity) getActivity()).broadcastMessage.AddItem(cm.getReceiverUid(), cm.getDocumentId());
                }
                ((MainActivity) getActivity()).openBroadcastMsgDialog();
                return true;

            // The status and settings items each open their screen with the same slide transition
            // as the other items.
            case R.id.chats_status:
                Intent i1 = new Intent(getActivity(), Status.class);
                startActivity(i1);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                return true;
            case R.id.chats_settings:
                Intent s = new Intent(getActivity(), Settings.class);
                startActivity(s);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The Context overload only logs the host. Keeping a reference is left to the Activity
     * overload above.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("onActivity Attached", getActivity().toString());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("onActivity Attached", "off");

    }

    @Override
    public void onDestroy() {
        // a fragment that is gone leaves the bus it joined in onCreate
        bus.unregister(this);
        super.onDestroy();
    }

    /**
     * Cancelling stops later ticks, purge drops the cancelled tasks from the queue, and nulling
     * the field marks that no timer is running.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (timer_autoupdate != null) {
            timer_autoupdate.cancel();
            timer_autoupdate.purge();
            timer_autoupdate = null;
        }
    }

    /**
     * Each return to the screen resets the stored notification list, reconnects the socket when
     * needed, rebuilds the rows and installs a fresh socket handler.
     */
    @Override
    public void onResume() {
        super.onResume();
        sessionMgr = SessionMgr.getInstance(context);
        SharedPreferences sharedPreferences_name = getActivity().getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences_name.edit();
        ArrayList<String> newMessageArray = new ArrayList<String>();

        Gson gson = new Gson();
        // Gson turns the empty list into an empty JSON array, so the "chatNotificationArray"
        // preference is reset to no entries.
        String createChatList = gson.toJson(newMessageArray);
        prefsEditor.putString("chatNotificationArray", createChatList);
        prefsEditor.apply();

        NotificationManager nMgr = (NotificationManager) view.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification with id 0 is removed. Other ids are left as they are.
        nMgr.cancel(0);

        mChatData.clear();
        // The connection is started only when AppController reports it is down, so resuming never
        // opens a second socket.
        if (!AppController.getInstance().isSocketConnected()) {
            AppController.getInstance().connectSocket();
        }
        // addChat clears mChatData again and reloads it from the store. The clear just above this
        // leaves no stale rows if the store returns no chat map.
        addChat();




            // Replaces the handler registered with AppController. The handler is created with the
            // current activity, so the newest resume decides how socket events update this list.
            AppController.initSocketHandlerInstance(new SocketResponseHandler(getActivity()) {
                @Override
                public void execute(String event, JSONObject jsonObject) throws JSONException {
                    if (event.equals("Message")) {
                        Log.d("msg1234 appcontrolle", event);

                    }
                    // A chat-history event carries one message. Its sender's row is updated or
                    // created and placed at index 0.
                    if (event.equals(ServerEvents.chatHistory.value)) {
                        Log.d("Chathistory", jsonObject.toString());
                        String sender = jsonObject.getString("from");
                        String timestamp = jsonObject.getString("timestamp");
                        String messageType = jsonObject.getString("type");
                        String message = "";
                        // The type string must be an integer, or parseInt throws
                        // NumberFormatException. Only type 0 carries text; the other types map to
                        // a fixed label by value. For example, "3" gives "New Location", "150"
                        // gives "New Extra bonus", "250" gives "New Sticker", and "7" gives
                        // "Unknown".
                        int msgType = Integer.parseInt(messageType);
                      if (msgType == 0) {
                          // text payload arrives Base64 encoded
                          message = jsonObject.getString("payload");
                          message = message.trim();
                          try {
                              byte[] byteArray;
                              byteArray = Base64.decode(message, Base64.DEFAULT);
                              message = new String(byteArray, "UTF-8");
                          } catch (UnsupportedEncodingException e) {
                              e.printStackTrace();
                          }
                      } else if (msgType == 1) {
                          message = "New Image";
                      } else if (msgType == 2) {
                          message = "New Video";
                      } else if (msgType == 3) {
                          message = "New Location";
                      } else if (msgType == 4) {
                          message = "New Contact";
                      } else if (msgType == 5) {
                          message = "New Audio";
                      } else if (100 <= msgType && msgType < 200) {
                          message = "New Extra bonus";
                      } else if (200 <= msgType && msgType < 300) {
                          message = "New Sticker";
                      } else {
                          message = "Unknown";
                      }


                      // The new row is always marked unread and takes the server timestamp as its
                      // time.
                      ChatList_Chat_Item chat = new ChatList_Chat_Item();
                      chat.setReceiverUid(sender);

                      chat.setNewMessage(message);
                      chat.sethasNewMessage(true);
                      // An empty document id means the sender has no chat yet. The name and image
                      // sent with the event are then passed to searchReceiverUidInContacts, which
                      // returns the id to use.
                      String docId = AppController.getInstance().findDocumentIdOfReceiver(sender);
                      if (docId.equals("")) {
                          Log.d("b259.1 ", sender + " 1 " + jsonObject.getString("Name") + " 2 " + jsonObject.getString("fromImage"));
                          docId = AppController.getInstance().searchReceiverUidInContacts(sender, jsonObject.getString("Name"),
                                  jsonObject.getString("fromImage"));

                      }
                      chat.setDocumentId(docId);

                      chat.setNewMessageTime(timestamp);

                      // The unread count comes from the store for that document rather than from
                      // the event.
                      chat.setNewMessageCount(AppController.getInstance().getDbController().getNewMessageCount(docId));


                      // The index is looked up by uid, while FilterDuplications compares names, so
                      // the two can treat the same person differently.
                      int j = alreadyInContact(sender);
                      if (j == -1) {
                          String name = AppController.getInstance().getDbController()
                                  .getContactName(
                                          AppController.getInstance().getContactsDocId(),
                                          sender);
                          // The contacts document is asked once more; a sender stored there
                          // without a name keeps an empty one.
                          if (name.isEmpty()) {
                              name = AppController.getInstance().getDbController()
                                      .getContactName(
                                              AppController.getInstance()
                                                      .getContactsDocId(),
                                              sender);

                          }

                          String imageUrl = AppController.getInstance().getDbController()
                                  .getContactImageUrl(
                                          AppController.getInstance().getContactsDocId(),
                                          sender);
                          chat.setReceiverName(name);
                          chat.setReceiverImageUrl(imageUrl);

                          // New senders go to the top of the list, with the name and image read
                          // from the contacts document.
                          mChatData.add(0, chat);
                          if (mChatData.size() == 0) {

                              getActivity().runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                          userMessagechat .setVisibility(View.VISIBLE);
                                  }
                              });
                          }
                          // After the insert the list holds at least one row, so this check hides
                          // the empty-state text.
                          if (mChatData.size() > 0) {

                              getActivity().runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                          userMessagechat .setVisibility(View.GONE);
                                  }
                              });
                          }
                      } else {
                          // An existing row keeps its old name and image. Only the message, time,
                          // count and document id are replaced.
                          chat.setReceiverImageUrl(mChatData.get(j)
                                  .getReceiverImageUrl());
                          chat.setReceiverName(mChatData.get(j)
                                  .getReceiverName());
                          // The old row is removed before the new one is inserted at 0, so the
                          // sender appears only once, at the top.
                          mChatData.remove(j);

                          mChatData.add(0, chat);
                          if (mChatData.size() == 0) {
                              getActivity().runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                          userMessagechat .setVisibility(View.VISIBLE);
                                  }
                              });
                          }
                          if (mChatData.size() > 0) {
                              getActivity().runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                          userMessagechat .setVisibility(View.GONE);
                                  }
                              });
                          }
                      }
                  } else if (event.equals(ServerEvents.getMessageResponseFromServer.value)) {
                        // A send response with "err" set to 1 shows a fixed delivery error. With 2
                        // it shows the server's "msg" text. Other values and responses with no
                        // "err" key show nothing.
                        try {
                            if (jsonObject.has("err")) {

                                int err = jsonObject.getInt("err");
                                if (err == 1) {
                                    if (root != null) {
                                        Snackbar snackbar = Snackbar.make(root, "Error:Delivering Message", Snackbar.LENGTH_SHORT);
                                        snackbar.show();
                                        View snackbarView = snackbar.getView();
                                        TextView tv = snackbarView.findViewById(R.id.snackbar_text);
                                        tv.setGravity(Gravity.CENTER_HORIZONTAL);
                                    }
                                } else if (err == 2) {
                                    if (root != null) {
                                        Snackbar snackbar = Snackbar.make(root, jsonObject.getString("msg"), Snackbar.LENGTH_SHORT);
                                        snackbar.show();
                                        View snackbarView = snackbar.getView();
                                        TextView tv = snackbarView.findViewById(R.id.snackbar_text);
                                        tv.setGravity(Gravity.CENTER_HORIZONTAL);
                                    }

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // Every event reaching this handler, of any type, ends with a duplicate pass
                    // and a full adapter refresh on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FilterDuplications();
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });

    }

    /**
     * Only forwards to the superclass, so visibility hints change nothing in this list.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Rebuilds mChatData from every stored chat without filtering. It runs the duplicate pass and
     * scrolls to the top, but does not notify the adapter itself.
     */
    public void addChat() {
        mChatData.clear();
        CouchDbController db = AppController.getInstance().getDbController();
        Map<String, Object> map = db.getAllChatDetails(AppController
                .getInstance().getChatDocId());
        if (map != null) {

            ArrayList<String> receiverUidArray = (ArrayList<String>)
                    map.get("receiverUidArray");

            ArrayList<String> receiverDocIdArray = (ArrayList<String>)
                    map.get("receiverDocIdArray");

            ArrayList<Map<String, Object>> chats_jsonArray = new ArrayList<>();
            if (receiverUidArray != null) {
                // Chat info maps are loaded by document id in the same order as the uid array.
                // TimestampSorter then reorders them.
                for (int i = 0; i < receiverUidArray.size(); i++) {

                    chats_jsonArray.add(i, db.getParticularChatInfo(receiverDocIdArray.get(i)));

                }
            }

            Collections.sort(chats_jsonArray, new TimestampSorter());


            for (int i = 0; i < chats_jsonArray.size(); i++) {
                Map<String, Object> chat_item = chats_jsonArray.get(i);
                ChatList_Chat_Item chat = new ChatList_Chat_Item();
                boolean hasNewMessage = (boolean) chat_item
                        .get("hasNewMessage");
                chat.sethasNewMessage(hasNewMessage);
                if (hasNewMessage == true) {

                    chat.setNewMessageTime((String) chat_item
                            .get("newMessageTime"));

                    chat.setNewMessage((String) chat_item
                            .get("newMessage"));
                    chat.setNewMessageCount((String) chat_item
                            .get("newMessageCount"));
                } else {

                    Map<String, Object> map2 = db
                            .getLastMessageDetails((String) chat_item
                                    .get("selfDocId"));
                    String message = (String) map2
                            .get("lastMessage");
                    // As in chatSearch, chats holding only the placeholder message get no row.
                    if ("No Messages To Show!!".equals(message)) {
                        continue;

                    }
                    String time = (String) map2
                            .get("lastMessageTime");
                    String date = (String) map2
                            .get("lastMessageDate");

                    chat.setNewMessageTime(time);
                    chat.setNewMessage(message);
                    chat.setNewMessageCount("0");

                    if (message == null) {
                        chat.setNewMessage("");
                    }

                }
                chat.setDocumentId((String) chat_item
                        .get("selfDocId"));

                chat.setReceiverUid((String) chat_item
                        .get("selfUid"));
                chat.setReceiverImageUrl((String) chat_item
                        .get("receiverImageUrl"));

                chat.setReceiverName((String) chat_item
                        .get("receiverName"));
                Log.d("log47 start 1 1", ""
                        + chat_item
                        .get("receiverName"));
                Log.d("log47 2", (String) chat_item
                        .get("receiverName"));

                // Each added row hides the empty-state text again. The text stays as it was when
                // no row is added.
                mChatData.add(chat);
                if (mChatData.size() == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userMessagechat .setVisibility(View.VISIBLE);
                        }
                    });
                }
                if (mChatData.size() > 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userMessagechat .setVisibility(View.GONE);
                        }
                    });
                }
            }

            // The result is ignored here. onResume and onCreateView callers rely on later adapter
            // refreshes to show the removals.
            FilterDuplications();
            recyclerView_chat.scrollToPosition(0);

        }

    }

    /**
     * Returns the index of the first row whose receiver uid equals the argument, or -1 when there
     * is none or the list is empty.
     */
    public int alreadyInContact(String whoTaking) {
        int j = -1;

        for (int i = 0; i < mChatData.size(); i++) {
            if (mChatData.get(i).getReceiverUid().equals(whoTaking)) {
                j = i;
                break;
            }
        }
        return j;
    }

    /**
     * Hides the soft keyboard only when a view in the activity has focus. With no focused view it
     * does nothing.
     */
    private void closeKeypad() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Otto calls this for every JSONObject posted on the shared bus while this fragment is
     * registered, between onCreate and onDestroy.
     */
    @Subscribe
    public void getMessage(JSONObject jsonObject) {
        try {
            // Messages with no "err" key are treated as incoming chat messages. With "err" equal
            // to 2, the "message" text is shown in a Snackbar instead.
            if (jsonObject.has("err") == false) {
                String sender = jsonObject.getString("from");
                String messageType = jsonObject.getString("type");
                String timestamp = jsonObject.getString("timestamp");

                Log.d("b259 ", jsonObject.toString());
                String message = "";
                // The same type-to-label mapping as the socket handler. A non-numeric type throws
                // NumberFormatException, which the JSONException catch below does not handle.
                int msgType = Integer.parseInt(messageType);
                if (msgType == 0) {
                    // text payload arrives Base64 encoded
                    message = jsonObject.getString("payload");
                    message = message.trim();
                    try {
                        byte[] byteArray;
                        byteArray = Base64.decode(message, Base64.DEFAULT);
                        message = new String(byteArray, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (msgType == 1) {
                    message = "New Image";
                } else if (msgType == 2) {
                    message = "New Video";
                } else if (msgType == 3) {
                    message = "New Location";
                } else if (msgType == 4) {
                    message = "New Contact";
                } else if (msgType == 5) {
                    message = "New Audio";
                } else if (100 <= msgType && msgType < 200) {
                    message = "New Extra bonus";
                } else if (200 <= msgType && msgType < 300) {
                    message = "New Sticker";
                } else {
                    message = "Unknown";
                }


                ChatList_Chat_Item chat = new ChatList_Chat_Item();
                chat.setReceiverUid(sender);

                chat.setNewMessage(message);
                chat.sethasNewMessage(true);
                // The document id is looked up by sender uid. When it is empty, one is obtained
                // from the contacts using the event's name and image.
                String docId = AppController.getInstance().findDocumentIdOfReceiver(sender);
                // The sender's name arrives under "Name", which the row title below reads too.
                if (docId.equals("")) {
                    Log.d("b259.2 ", sender + " 1 " + jsonObject.getString("Name") + " 2 " + jsonObject.getString("fromImage"));
                    docId = AppController.getInstance().searchReceiverUidInContacts(sender, jsonObject.getString("Name"),
                            jsonObject.getString("fromImage"));

                }
                chat.setDocumentId(docId);

                chat.setNewMessageTime(timestamp);
                chat.setNewMessageCount(AppController.getInstance().getDbController().getNewMessageCount(docId));

                // Whether the sender is new or already listed, the row ends up at index 0 with the
                // name and image taken from the event.
                int j = alreadyInContact(sender);
                if (j == -1) {
                    String name = AppController.getInstance().getDbController()
                            .getContactName(
                                    AppController.getInstance().getContactsDocId(),
                                    sender);

                    String imageUrl = AppController.getInstance().getDbController()
                            .getContactImageUrl(
                                    AppController.getInstance().getContactsDocId(),
                                    sender);
                    chat.setReceiverName(jsonObject.getString("Name"));
                    chat.setReceiverImageUrl(jsonObject.getString("fromImage"));

                    mChatData.add(0, chat);

                    // Every UI update below needs both an attached activity and a created adapter.
                    // Otherwise the list changes silently until the next refresh.
                    if ((mChatData.size() == 0) && (context != null) && (mAdapter != null)) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userMessagechat .setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // The adapter is notified right after the insert, so the new top row appears
                    // without waiting for the timer.
                    if ((context != null) && (mAdapter != null)) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    if ((mChatData.size() > 0)) {
                        if ((context != null) && (mAdapter != null)) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    userMessagechat .setVisibility(View.GONE);

                                }
                            });
                        }
                    }
                } else {
                    chat.setReceiverName(jsonObject.getString("Name"));
                    chat.setReceiverImageUrl(jsonObject.getString("fromImage"));


                    // The old entry at j is dropped first, so re-adding at 0 moves the sender to
                    // the top and does not duplicate them.
                    mChatData.remove(j);

                    mChatData.add(0, chat);
                    if ((mChatData.size() == 0) && (context != null) && (mAdapter != null)) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userMessagechat .setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    if ((context != null) && (mAdapter != null))
                    {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    if ((mChatData.size() > 0) && (context != null) && (mAdapter != null)) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userMessagechat .setVisibility(View.GONE);
                            }
                        });
                    }
                }
            } else if (jsonObject.getInt("err") == 2) {

                // The Snackbar is shown only when the view has been built, since root stays null
                // before onCreateView.
                if (root != null) {
                    Snackbar snackbar = Snackbar.make(root, jsonObject.getString("message"), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    View snackbarView = snackbar.getView();
                    TextView tv = snackbarView.findViewById(R.id.snackbar_text);
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
