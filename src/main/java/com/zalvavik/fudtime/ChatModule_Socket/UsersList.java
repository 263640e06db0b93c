/*
 * Shows a pull-to-refresh list of users in a fragment and opens a one-to-one chat when a row is
 * tapped. makeUsersReq posts to one of two endpoints, chosen by the static listtype_waitforchat
 * flag, and fills two lists that hold the same row objects: mAllUsersData keeps every loaded row,
 * while mUsersData holds the rows the adapter shows, which userSearch narrows by name. A socket
 * handler registered in onCreateView removes or inserts rows as agents change. The options menu
 * adds a search box, status and settings screens, and a broadcast picker fed from the visible
 * rows; onResume must run before menu preparation because it sets sessionMgr.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import com.zalvavik.fudtime.utils.Common;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalvavik.fudtime.R;
import io.socket.client.Socket;
import com.zalvavik.fudtime.paymentModule.UsersAdapter;
import com.zalvavik.fudtime.paymentModule.Users_pojo;
import com.zalvavik.fudtime.supnew.BroadcastMessage;
import com.zalvavik.fudtime.supnew.Settings;
import com.zalvavik.fudtime.supnew.Status;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersList extends Fragment {
    protected static final String TAG = UsersList.class.getSimpleName();
    private Socket mSocket;
    private SessionMgr sessionMgr;
    View rootView;

    /**
     * Rows the adapter displays and that click positions index into; each search rebuilds it from
     * mAllUsersData.
     */
    private ArrayList<Users_pojo> mUsersData = new ArrayList<Users_pojo>();
    /**
     * Every row from the last load plus socket additions; it is the source each search filters,
     * and its entries are the same objects as in mUsersData.
     */
    private ArrayList<Users_pojo> mAllUsersData = new ArrayList<Users_pojo>();
    private UsersAdapter mAdapter;
    private RecyclerView recyclerView_Users;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressDialog pDialog;
    private SearchView searchView;
    InputMethodManager inputMethodManager;
    /**
     * True until the first load is started from onCreateView; while it is true, makeUsersReq skips
     * the progress dialog.
     */
    boolean firstTime = true;
    /**
     * Static, so every instance shares the mode: true selects the waiting-for-answer endpoint and
     * header entry 0, false selects the best-users endpoint and entry 1.
     */
    public static boolean listtype_waitforchat = false;
    /**
     * Mode used by the most recent request; comparing it with listtype_waitforchat tells whether
     * the shown list is stale.
     */
    private boolean current_listtype_waitforchat;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is kept across onCreateView calls so loaded rows survive; a kept view must
        // first be detached from its old parent, since a view can have only one parent.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_users, container, false);
        } else if (rootView.getParent() != null)
            ((ViewGroup) rootView.getParent()).removeView(rootView);

        mSocket = AppController.getInstance().getConnection();

        // Not cancelable, so it stays until a response or error handler dismisses it.
        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getResources().getString(R.string.Loading_mgs) + "...");
        pDialog.setCancelable(false);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);

        recyclerView_Users = rootView.findViewById(R.id.rv);
        recyclerView_Users.setHasFixedSize(true);
        // The adapter is given the mUsersData list itself, so changes to that list appear after a
        // notify call.
        mAdapter = new UsersAdapter(rootView.getContext(), mUsersData, this);
        recyclerView_Users.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView_Users.setItemAnimator(new DefaultItemAnimator());
        recyclerView_Users.setAdapter(mAdapter);

        recyclerView_Users.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView_Users,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(final View v, final int position) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        // The position refers to the visible, possibly filtered list, not to
                        // mAllUsersData.
                        Users_pojo item = mUsersData.get(position);
                        // Only rows of type "1" open a chat; every row built in this class is
                        // given that type.
                        if (item.getType().equals("1")) {
                            Intent i = new Intent(getActivity(), ChatMessagesScreen.class);
                            i.putExtra("receiverUid", item.getMsisdn());
                            i.putExtra("receiverName", item.getRealName());
                            // The document id is looked up from the receiver's msisdn, name and
                            // picture together with the current timestamp.
                            i.putExtra("documentId",
                                    AppController.getInstance().findDocumentIdOfReceiver(item.getMsisdn(), Utilities.tsInGmt(), item.getRealName(), item.getProfilePic()));
                            i.putExtra("Username", item.getRealName());
                            i.putExtra("Image", item.getProfilePic());
                            i.putExtra("ratings", 0.0f);
                            startActivity(i);
                            // The host activity is closed after the chat screen is started, and
                            // then the slide transition is applied.
                            getActivity().finish();
                            getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                }));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The layout is refreshing at this point, so makeUsersReq keeps the current rows
                // on screen unless the mode changed, and the reply stops the spinner rather than
                // the dialog.
                makeUsersReq();
            }
        });

        // Listen for agents being removed or added over the socket
        AppController.getInstance().initSocketHandlerInstance(new SocketResponseHandler(getContext()) {
            // Only makeAgent events change the list: active 0 or 2 removes the agent with that
            // msisdn, 1 inserts a new row, and other values are ignored.
            @Override
            public void execute(String event, JSONObject jsonObject) throws JSONException {
                Log.d("log651", jsonObject.toString() + "  ev1 " + event);

                if (event.equals(ServerEvents.makeAgent.value)) {
                    int active = jsonObject.getInt("active");

                    if (active == 0 || active == 2) {
                        String msisdn = jsonObject.getString("msisdn");
                        // the full list that searches start from loses the row too
                        for (int k = mAllUsersData.size() - 1; k >= 0; k--)
                            if (msisdn.equals(mAllUsersData.get(k).getMsisdn())) mAllUsersData.remove(k);
                        // In the visible list, only the first row with a matching msisdn is
                        // removed, and then the loop stops.
                        for (int i = 0; i < mUsersData.size(); i++) {
                            if (mUsersData.get(i).getMsisdn() == null || mUsersData.get(i).getMsisdn().length() == 0) {
                                if (mUsersData.size() - 1 > i) i += 1;
                                Log.d(TAG, i + " msisdn92 :" + mUsersData.get(i).getMsisdn());
                            }
                            if (mUsersData.get(i).getMsisdn().equals(msisdn)) {
                                mUsersData.remove(i);
                                Log.d(TAG, mUsersData.size() + " msisdn91 :" + msisdn);
                                break;
                            }
                        }

                        // The notification is posted to the UI thread, where RecyclerView updates
                        // have to happen.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                    } else if (active == 1)//Add
                    {
                        Log.d("log652 ", jsonObject.toString());
                        // The agent's fields arrive nested under data, then nameValuePairs.
                        JSONObject data = jsonObject.getJSONObject("data").getJSONObject("nameValuePairs");
                        Log.d("log653 ", data.toString());
                        for (int i = 0; i < mUsersData.size(); i++) {
                            Log.d("log654 ", data.getString("deptName") + " *** " + mUsersData.get(i).getDeptName());
                            // The new row goes straight after the first visible row of the same
                            // department, keeping it with that group; if no visible row has that
                            // deptName, the agent is added to neither list. Example: rows [A(dept
                            // X), B(dept Y)] plus a new agent in dept X gives [A, new, B].
                            if (data.getString("deptName").equals(mUsersData.get(i).getDeptName())) {
                                Users_pojo p = new Users_pojo();
                                p.setType("1");
                                p.setMsisdn(data.getString("msisdn"));
                                p.setName(data.getString("Name"));
                                // Name stays as received, and RealName is its Base64-decoded text,
                                // which search and the chat screen use.
                                p.setRealName(new String(Base64.decode(data.getString("Name").getBytes(), Base64.DEFAULT)));
                                p.setProfilePic(data.getString("ProfilePic"));
                                // New agents start with online status "0", while Status comes from
                                // the event.
                                p.setOnlineStatus("0");
                                p.setStatus(data.getString("Status"));
                                mUsersData.add(i + 1, p);
                                mAllUsersData.add(p);
                                break;
                            }
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });

        // Only the first creation loads data; a recreated view reuses the kept rows.
        if (firstTime) {
            makeUsersReq();
            firstTime = false;
        }

        return rootView;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#setUserVisibleHint(boolean)
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // When the tab becomes visible, the list reloads only if the static mode was switched
            // since the last request.
            if (current_listtype_waitforchat != listtype_waitforchat) {
                makeUsersReq();
            }
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Items are addressed by position in chats_screen. Agents get item 2 shown and item 3
        // hidden; others get item 2 hidden and item 3 left as inflated. sessionMgr is set in
        // onResume, so this relies on onResume having run.
        if (sessionMgr.getIsAgent()) {
            menu.getItem(3).setEnabled(false);
            menu.getItem(3).setVisible(false);
            menu.getItem(2).setEnabled(true);
            menu.getItem(2).setVisible(true);
        } else {
            menu.getItem(2).setEnabled(false);
            menu.getItem(2).setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.chats_screen, menu);
        final MenuItem searchItem = menu.findItem(R.id.chatsc_searchIcon);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // The box is collapsed and emptied before filtering, so userSearch(query) runs
                // last and the submitted text is the filter left in place.
                searchView.setIconifiedByDefault(true);
                searchView.setIconified(true);
                searchView.setQuery("", false);
                searchView.clearFocus();
                userSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // The test is true only for empty text; userSearch("") then restores every row,
                // because any string contains the empty string.
                if (newText.equals("") && newText.isEmpty()) {
                    searchView.clearFocus();
                }
                userSearch(newText);
                return false;
            }
        });


        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search brings the broadcast item back and resets the list to all
                // loaded rows; opening it hides that item again.
                menu.findItem(R.id.chatsrceen_broadcast).setVisible(true);
                userSearch("");
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                menu.findItem(R.id.chatsrceen_broadcast).setVisible(false);
            }
        });

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        // The box starts collapsed and empty each time the menu is built.
        searchView.setIconifiedByDefault(true);
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);

        AutoCompleteTextView mSearchSrcTextView =
                searchView.findViewById(R.id.search_src_text);

        // Sets TextView's private cursor drawable field on the search text to 0 by reflection; if
        // the field cannot be found or set, the exception is only printed and the search box keeps
        // working.
        try {
            Field mCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");

            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(mSearchSrcTextView, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showProgressDialog() {
        // The isShowing checks let these be called more than once without a second show or
        // dismiss.
        if (!pDialog.isShowing()) pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing()) pDialog.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // sessionMgr is first assigned here and is read when the options menu is prepared.
        sessionMgr = SessionMgr.getInstance(getContext());

        NotificationManager notificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification posted with id 0 when the list comes to the front.
        notificationManager.cancel(0);
    }

    public void makeUsersReq() {
        // Does nothing until onCreateView has found the refresh layout, so calls from
        // setUserVisibleHint made before the view exists are dropped.
        if (mSwipeRefreshLayout != null) {
            {
                TextView t = rootView.findViewById(R.id.user_header);
                // Header text is entry 0 of userlistmodes in waiting-for-answer mode and entry 1
                // otherwise.
                t.setText(getResources().getStringArray(R.array.userlistmodes)[listtype_waitforchat ? 0 : 1]);
            }

            // Rows are cleared at once unless a swipe refresh is running for the same mode; a
            // swipe keeps the old rows visible until the reply replaces them.
            if (!mSwipeRefreshLayout.isRefreshing() || (current_listtype_waitforchat != listtype_waitforchat)) {
                mUsersData.clear();
                mAllUsersData.clear();
                mAdapter.notifyDataSetChanged();
                // The first load, started while firstTime is still true, shows no dialog.
                if (!firstTime) {
                    showProgressDialog();
                }
            }
            // Recorded before the request is sent, so a mode switch made during the request is
            // caught on the next visibility change.
            current_listtype_waitforchat = listtype_waitforchat;

            String link = Common.Agents_GetBestUsers;
            if (listtype_waitforchat)
                link = Common.Agents_GetUsersWaitingAnswer;

            StringRequest strReq = new StringRequest(Request.Method.POST, link, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    System.out.println(TAG + " " + listtype_waitforchat + " res=" + response);
                    Log.d(TAG, "result" + listtype_waitforchat + " - " + response);
                    try {
                        // The lists are cleared again on reply, so rows kept during a swipe
                        // refresh are replaced rather than doubled.
                        mUsersData.clear();
                        mAllUsersData.clear();
                        JSONObject jObj = new JSONObject(response);
                        JSONArray data = jObj.getJSONArray("data");
                        Log.d(TAG, "err "  + jObj.getString("errNum"));
                        // errNum "0" means success, and any other value shows the server's
                        // message. The data array is read before this check, so a reply without it
                        // goes to the catch block.
                        if (jObj.getString("errNum").equals("0")) {
                            for (int i = 0; i < data.length(); i++) {
                                Users_pojo p = new Users_pojo();
                                JSONObject user = data.getJSONObject(i);
                                p.setType("1");
                                p.setMsisdn(user.getString("msisdn"));
                                p.setName(user.getString("Name"));
                                // RealName is the Base64-decoded Name, as for socket-added rows.
                                p.setRealName(new String(Base64.decode(user.getString("Name").getBytes(), Base64.DEFAULT)));
                                p.setProfilePic(user.getString("ProfilePic"));
                                p.setOnlineStatus(user.getString("OnlineStatus"));
                                // Both onlineStatus and status come from OnlineStatus in this
                                // reply.
                                p.setStatus(user.getString("OnlineStatus"));
                                p.setId(user.getString("_id"));
                                mUsersData.add(p);
                                mAllUsersData.add(p);
                            }
                            mAdapter.notifyDataSetChanged();
                            // Only one indicator is stopped: the swipe spinner if it is running,
                            // otherwise the progress dialog.
                            if (mSwipeRefreshLayout.isRefreshing())
                                mSwipeRefreshLayout.setRefreshing(false);
                            else
                                hideProgressDialog();
                        } else {
                            if (mSwipeRefreshLayout.isRefreshing())
                                mSwipeRefreshLayout.setRefreshing(false);
                            else
                                hideProgressDialog();

                            Toast.makeText(getActivity(), jObj.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // A parse error still stops the loading indicator; rows parsed before it
                        // stay in the lists.
                        if (mSwipeRefreshLayout.isRefreshing())
                            mSwipeRefreshLayout.setRefreshing(false);
                        else
                            hideProgressDialog();
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "error" + error);
                    if (mSwipeRefreshLayout.isRefreshing())
                        mSwipeRefreshLayout.setRefreshing(false);
                    else
                        hideProgressDialog();
                }
            }) {
            };

            // A 20,000 ms timeout with no retries, so a slow server reaches the error listener
            // after one attempt.
            strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(strReq, "getAgentsPlansApiRequest");
        }
    }

    /**
     * Rebuilds mUsersData from mAllUsersData, keeping rows whose RealName contains q; the match is
     * case-sensitive, so q "an" keeps "Dana" but not "Andy".
     */
    private void userSearch(String q) {
        mUsersData.clear();
        for (int i = 0; i < mAllUsersData.size(); i++) {
            String name = mAllUsersData.get(i).getRealName();
            Log.e("SEARCH", "name: " + name + "   q: " + q);
            if (name.contains(q))
                mUsersData.add(mAllUsersData.get(i));
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter is attached over the same mUsersData list, and the view scrolls
                // back to the top.
                mAdapter = new UsersAdapter(rootView.getContext(), mUsersData, UsersList.this);
                mAdapter.notifyDataSetChanged();
                recyclerView_Users.setAdapter(mAdapter);
                recyclerView_Users.scrollToPosition(0);
            }
        });

    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem
     * )
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = null;
        int id = item.getItemId();
        switch (id) {
            case R.id.chats_status:
                i = new Intent(getActivity(), Status.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                return true;

            case R.id.chats_settings:
                i = new Intent(getActivity(), Settings.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                return true;

            case R.id.chatsrceen_broadcast:
                Log.w("BROADCAST_MSG", "Open selector");
                ((MainActivity) getActivity()).broadcastMessage = new BroadcastMessage(getActivity(), sessionMgr, false);

                // Add up to 50 randomly chosen users to the broadcast
                ArrayList<Users_pojo> rndlist = new ArrayList<Users_pojo>(mUsersData);
                // rndlist is a copy of the visible, possibly filtered rows, so removing picks
                // below leaves mUsersData unchanged; the generator is seeded with the current
                // time.
                Random r = new Random(Calendar.getInstance().getTimeInMillis());
                for (int cnt = 0; cnt < 50 && rndlist.size() > 0; ++cnt) {
                    int p = r.nextInt();
                    // Negative values are flipped and then reduced modulo the remaining count; for
                    // example, nextInt -17 with 5 rows left gives 17 % 5 = index 2.
                    if (p < 0) p = -p;
                    p %= rndlist.size();

                    Users_pojo cm = rndlist.get(p);
                    ((MainActivity) getActivity()).broadcastMessage.AddItem(cm.getMsisdn(),
                            AppController.getInstance().findDocumentIdOfReceiver(cm.getMsisdn(), Utilities.tsInGmt(), cm.getRealName(), cm.getProfilePic()));
                    // Removing each pick means no user is added twice; with 30 rows all 30 are
                    // added, and with 80 only 50 are.
                    rndlist.remove(p);
                }
                ((MainActivity) getActivity()).openBroadcastMsgDialog();

                return true;

            case R.id.AgentStatus:
                i = new Intent(getActivity(), Status.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                return true;

            case R.id.AgentSettings:
                i = new Intent(getActivity(), Settings.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
