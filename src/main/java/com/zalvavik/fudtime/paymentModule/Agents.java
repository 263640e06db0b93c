/*
 * Shows a department-grouped agent list in a RecyclerView, fetched by a POST request and kept
 * current by socket events, with optional spinner filters, a search box and deep-link chat
 * opening. Parsed rows collect in AppController's mAgentDataAllNew, are copied into the full list
 * mAgentDataAll, and UseFilters derives the displayed list mAgentData from it. The adapter is
 * built over mAgentData, so each path that changes that list ends with notifyDataSetChanged.
 * Socket makeAgent events add or remove single agents in the full list, while search temporarily
 * swaps mAgentData for name matches. Every list change rechecks pending deep-link chats stored in
 * the session, and a refresh timer and a BroadcastSocket poller run until onPause.
 */
package com.zalvavik.fudtime.paymentModule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.ChatMessagesScreen;
import com.zalvavik.fudtime.ChatModule_Socket.MainActivity;
import com.zalvavik.fudtime.ChatModule_Socket.ServerEvents;
import com.zalvavik.fudtime.ChatModule_Socket.SocketResponseHandler;
import com.zalvavik.fudtime.ChatModule_Socket.Utilities;
import com.zalvavik.fudtime.R;
import io.socket.client.Socket;
import com.zalvavik.fudtime.deeplink.Deeplink;
import com.zalvavik.fudtime.supnew.BroadcastSocket;
import com.zalvavik.fudtime.supnew.MakeAgent;
import com.zalvavik.fudtime.supnew.Settings;
import com.zalvavik.fudtime.supnew.Status;
import com.zalvavik.fudtime.supnew.profileIntermed;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemSelectedListener so that one callback serves all four filter spinners; any
 * selection change reruns UseFilters over the whole list.
 */
public class Agents extends Fragment implements AdapterView.OnItemSelectedListener {
    protected static final String TAG = Agents.class.getSimpleName();

    private SearchView searchView;
    private ProgressDialog pDialog;
    private Socket mSocket;
    private AgentsAdapter mAdapter;
    private RecyclerView recyclerView_Agents;
    View rootView;
    /**
     * Created in onCreateView and cancelled and nulled in onPause.
     */
    Timer timer_autoupdate;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Non-null only between onResume and onPause; the null check in onResume keeps a second resume
     * from starting another poller.
     */
    private BroadcastSocket broadcastinfo;
    /**
     * Lets only the first view creation send the network request; later views reuse the rows
     * already held in AppController.
     */
    boolean firstTime=true;
    InputMethodManager inputMethodManager;

    /**
     * Spinner contents: each resource list with an "all" or "world" label at position 0, so
     * spinner position p maps to code index p - 1 for country and gender.
     */
    ArrayList<String> countries;
    ArrayList<String> genders;
    ArrayList<String> languages;
    ArrayList<String> ratings;



    Spinner spr_languages;
    Spinner spr_country;
    Spinner spr_gender;
    Spinner spr_ratings;

    /**
     * Code tables from resources. Parsed agents store an index into these rather than the code
     * itself, and UseFilters compares against those indices.
     */
    String [] countrycodes;
    String [] langcodes;
    String [] gendercodes;



    /**
     * Linear scan returning the first position whose entry equals cc, or -1 when none does; cc
     * must not be null because equals is called on it. For example, a "91" found at index 3 gives
     * 3.
     */
    int indexOfCode(String cc, String[] codelist){
        for (int i=0;i<codelist.length;i++){
            if (cc.equals(codelist[i]))
                return i;
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which installs the search view and the
        // status, settings and make-agent items.
        setHasOptionsMenu(true);

        // Loaded once per fragment instance, before any view exists, because both the socket
        // handler and makeAgentsReq look codes up in these arrays.
        final Resources res = getContext().getResources();
        countrycodes=res.getStringArray(R.array.country_code);
        langcodes=res.getStringArray(R.array.language_codes);
        gendercodes=res.getStringArray(R.array.genders_codes);
    }

    @Override
    public void onResume() {
        super.onResume();
        // the live badges come from the room list, polled while this tab is on screen
        if (broadcastinfo == null) {
            BroadcastSocket.setSingleroom(null);
            broadcastinfo = new BroadcastSocket();
        }
    }

    /**
     * Stops background work while the fragment is off screen: the timer would otherwise keep
     * posting to the activity, and the poller thread is stopped and its shared state reset so the
     * next onResume starts fresh.
     */
    public void onPause() {
        super.onPause();
        if (timer_autoupdate!=null){
            timer_autoupdate.cancel();
            timer_autoupdate.purge();
            timer_autoupdate=null;
        }
        if (broadcastinfo != null) {
            broadcastinfo.StopThread();
            broadcastinfo = null;
            BroadcastSocket.Reset();
        }

    }

    /**
     * Copies a string-array resource into a mutable ArrayList so that filter labels can be
     * inserted and entries removed.
     */
    ArrayList<String> createArray(int id) {
        Resources res = getContext().getResources();
        ArrayList<String> ar = new ArrayList<String>();
        String[] str = res.getStringArray(id);
        for (int i = 0; i < str.length; i++) {
            ar.add(str[i]);
        }
        return ar;
    }

    /**
     * Opens either the chat screen or the profile screen for one agent row, then finishes the host
     * activity. Names are stored Base64-encoded in the row and decoded here for the receiverName
     * and Username extras.
     */
    public void OpenNewPage(Agents_pojo item, boolean chatwin) {

        Intent intent;
        if (chatwin) {
            intent = new Intent(getActivity(), ChatMessagesScreen.class);
        } else {
            intent = new Intent(getActivity(), profileIntermed.class);
        }

        intent.putExtra("receiverUid", item.getMsisdn());
        intent.putExtra("receiverName", new String(Base64.decode(item.getName().getBytes(), Base64.DEFAULT)));

        intent.putExtra("ratings", item.getRate());

        // An empty language string is sent as "?" so the next screen always receives a non-empty
        // value.
        if (item.getLanguages().length() <= 0)
            intent.putExtra("languages", "?");
        else
            intent.putExtra("languages", item.getLanguages());

        intent.putExtra("status", item.getOnlineStatus());
        // status2 carries the country index from countrycodes, or -1 for an unknown code.
        intent.putExtra("status2", item.getCountryIdx());

        // Asks AppController for the chat document of this receiver, passing the current GMT
        // timestamp, decoded name and picture.
        intent.putExtra("documentId",AppController.getInstance().findDocumentIdOfReceiver(item.getMsisdn(),Utilities.tsInGmt(),new String(Base64.decode(item.getName().getBytes(),Base64.DEFAULT)),item.getProfilePic()));
        intent.putExtra("Username", new String(Base64.decode(item.getName().getBytes(), Base64.DEFAULT)));
        intent.putExtra("Image", item.getProfilePic());
        intent.putExtra("broadcasting", BroadcastSocket.isRoomLive(item.getMsisdn()));

        // The host activity is finished after the new screen starts, so Back does not return to
        // this list.
        startActivity(intent);
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);

    }

    /**
     * Builds the view once and reuses it on later calls. It wires the adapter to the shared
     * mAgentData list, sets up filters, starts the 7-second refresh timer and registers the socket
     * handler, and the first call also fetches the list.
     */
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_agents, container, false);
        } else {
            // A view can have only one parent, so a reused rootView must be detached from its old
            // container before being returned; adding it while still attached throws
            // IllegalStateException.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        mSocket = AppController.getInstance().getConnection();
        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getResources().getString(R.string.Loading_mgs) + "...");
        pDialog.setCancelable(false);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        recyclerView_Agents = rootView.findViewById(R.id.rv);
        recyclerView_Agents.setHasFixedSize(true);
        // The adapter holds AppController's mAgentData list itself and receives this fragment, so
        // any change to that list shows only after a notifyDataSetChanged call.
        mAdapter = new AgentsAdapter(rootView.getContext(), AppController.getInstance().mAgentData, this);
        recyclerView_Agents.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView_Agents.setItemAnimator(new DefaultItemAnimator());
        recyclerView_Agents.setAdapter(mAdapter);


        if (Common.CFG_AGENTFILTER) {

            final Resources res = getContext().getResources();
            countries = createArray(R.array.country_list);
            countries.add(0, res.getString(R.string.filter_world));
            genders = createArray(R.array.genders_list);
            genders.add(0, res.getString(R.string.filter_all));

            languages = createArray(R.array.languages_list);
            // The first resource entry is dropped and the "all" label put in its place, keeping
            // the spinner the same length as the resource so spinner position lp is used directly
            // as an index into langcodes.
            languages.remove(0);
            languages.add(0, res.getString(R.string.filter_all));

            ratings = createArray(R.array.ratings_list);
            ratings.add(0, res.getString(R.string.filter_all));


            spr_gender = rootView.findViewById(R.id.filter_gender);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, genders);
            spr_gender.setAdapter(adapter);
            spr_gender.setOnItemSelectedListener(this);

            spr_country = rootView.findViewById(R.id.filter_country);
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, countries);
            spr_country.setAdapter(adapter2);
            spr_country.setOnItemSelectedListener(this);

            spr_languages = rootView.findViewById(R.id.filter_language);
            ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, languages);
            spr_languages.setAdapter(adapter3);
            spr_languages.setOnItemSelectedListener(this);

            spr_ratings = rootView.findViewById(R.id.filter_rating);
            ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, ratings);
            spr_ratings.setAdapter(adapter4);
            spr_ratings.setOnItemSelectedListener(this);

            // Each spinner falls back to position 0, the "all" entry, so UseFilters never reads a
            // negative position.
            if (spr_gender.getSelectedItemPosition() < 0) spr_gender.setSelection(0);
            if (spr_country.getSelectedItemPosition() < 0)
                spr_country.setSelection(0);
            if (spr_languages.getSelectedItemPosition() < 0)
                spr_languages.setSelection(0);
            if (spr_ratings.getSelectedItemPosition() < 0)
                spr_ratings.setSelection(0);
        } else {
            // With filtering switched off, the row holding the language spinner is hidden and
            // UseFilters copies the full list unchanged.
            ViewGroup filterRow=(ViewGroup)rootView.findViewById(R.id.filter_language).getParent();
            filterRow.setVisibility(View.GONE);
        }

        if(firstTime)
        {
            firstTime=false;
            makeAgentsReq();}



        // Every 7 seconds after a 3-second delay the rows are rebound on the UI thread, so
        // anything the adapter reads at bind time, such as live state from BroadcastSocket,
        // refreshes without a new request.
        timer_autoupdate=new Timer();
        timer_autoupdate.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                    }
                });

            }
        },3000,7000);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh sends the same request; makeAgentsReq sees the refresh spinner
                // running and skips the progress dialog.
                makeAgentsReq();
            }
        });

        // Replaces AppController's socket handler with one bound to this fragment. Only makeAgent
        // events are handled: active 0 or 2 removes an agent, and active 1 inserts a new agent
        // under its department.
        AppController.getInstance().initSocketHandlerInstance(new SocketResponseHandler(getContext()) {
            @Override
            public void execute(String event, JSONObject eventData) throws JSONException {

                Log.d("log651",eventData.toString()+"  ev1 "+event);

                final ArrayList<Agents_pojo> mAgentData=AppController.getInstance().mAgentData;

                if(event.equals(ServerEvents.makeAgent.value))
                {
                    int active=eventData.getInt("active");
                    if(active==0||active==2)
                    {
                        String msisdn=eventData.getString("msisdn");
                        // the agent leaves the full list too, also while a search hides the row
                        for (int k = AppController.mAgentDataAll.size() - 1; k >= 0; k--)
                            if (msisdn.equals(AppController.mAgentDataAll.get(k).getMsisdn())) AppController.mAgentDataAll.remove(k);
                        // Removes only the first visible row with this msisdn. A row with a null
                        // or empty msisdn makes the loop step one place further, unless it is the
                        // last row, before comparing.
                        for(int i=0;i<mAgentData.size();i++)
                        {
                            if(	( mAgentData.get(i).getMsisdn()==null ) || (mAgentData.get(i).getMsisdn().length()==0)  )
                            {
                                if ( mAgentData.size()-1 > i)
                                    i=i+1;
                                Log.d(TAG,i+" msisdn92 :"+mAgentData.get(i).getMsisdn());
                            }
                            if( msisdn.equals(mAgentData.get(i).getMsisdn()) )
                            {
                                mAgentData.remove(i);
                                Log.d(TAG,mAgentData.size()+" msisdn91 :"+msisdn);
                                break;
                            }
                        }
                        // The socket callback may run off the UI thread, so the adapter is
                        // notified through runOnUiThread.
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mAdapter.notifyDataSetChanged();

                                checkChatFromDeepLink();
                            }
                        });


                    }else if (active==1)
                    {

                        Log.d("log652 ",eventData.toString());
                        // The agent's fields are read from data.nameValuePairs in the event
                        // payload.
                        JSONObject jData=eventData.getJSONObject("data");
                        JSONObject jVal=jData.getJSONObject("nameValuePairs");


                        Log.d("log653 ",jVal.toString());

                        // Looks for the visible row whose deptName equals the event's deptName; in
                        // rows built by makeAgentsReq only department headers have deptName set.
                        for(int i=0;i<mAgentData.size();i++)
                        {
                            Log.d("log654 ",jVal.getString("deptName")+" *** "+ mAgentData.get(i).getDeptName());


                            if( jVal.getString("deptName").equals(mAgentData.get(i).getDeptName()) )
                            {
                                Agents_pojo pojoObj=new Agents_pojo();
                                pojoObj.setType("1");
                                pojoObj.setRate(jVal.getString("rate"));
                                pojoObj.setMsisdn(jVal.getString("msisdn"));
                                pojoObj.setName(jVal.getString("Name"));
                                pojoObj.setProfilePic(jVal.getString("ProfilePic"));
                                // New agents start with online status "0"; the Status field is
                                // stored as received, without the Base64 decoding that
                                // makeAgentsReq applies.
                                pojoObj.setOnlineStatus("0");
                                pojoObj.setStatus( jVal.getString("Status"));

                                String ccode = jVal.getString("CountryCode");
                                ccode = ccode.replace("+","");
                                String gcode = jVal.getString("gender");
                                String langcode = jVal.getString("language");

                                pojoObj.setCountryIdx(indexOfCode(ccode, countrycodes));
                                pojoObj.setGenderIdx(indexOfCode(gcode, gendercodes));

                                pojoObj.setLanguages(langcode);

                                // Inserts just after the matched row's position in the full list;
                                // for a header at index 4 the new agent lands at 5, first in its
                                // department. If indexOf finds no equal entry it returns -1, so
                                // the agent goes to index 0.
                                AppController.mAgentDataAll.add(AppController.mAgentDataAll.indexOf(mAgentData.get(i))+1,pojoObj);
                                break;
                            }
                        }
                        // The insert went into the full list only, so the visible list is rebuilt
                        // here under the current filter selections.
                        UseFilters();
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mAdapter.notifyDataSetChanged();

                                checkChatFromDeepLink();
                            }
                        });


                    }
                }
            }
        });

        // Rebuilds the visible list from whatever the full list already holds, so a recreated view
        // shows the earlier rows before any new response.
        UseFilters();
        // A second notify 1.5 seconds later runs after the first layout pass.
        recyclerView_Agents.postDelayed(new Runnable()
        {
            public void run()
            {
                mAdapter.notifyDataSetChanged();
            }
        },1500);

        // A deep link stored in the session can be served straight from rows that are already
        // loaded.
        checkChatFromDeepLink();
        return rootView;
    }

    /**
     * Both helpers check isShowing first, so calling them twice does not show or dismiss the
     * dialog twice.
     */
    private void showProgressDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Fetches all departments and their agents. Only one indicator is used per request: the
     * progress dialog when no pull-to-refresh is running, otherwise the refresh spinner, and each
     * outcome stops whichever one is active.
     */
    public void  makeAgentsReq ()
    {
        if (!mSwipeRefreshLayout.isRefreshing()) {
            showProgressDialog();
        }

        String url = Common.Agents_GetFavorites;
        StringRequest strReq = new StringRequest (Request.Method.POST, url,  new Response.Listener<String>()
        {
            @Override
            public void onResponse(String result)
            {

                AppController ac = AppController.getInstance();
                System.out.println(TAG+" res="+result);
                Log.d(TAG,"result" + result);
                // The staging list is emptied before parsing, so after an error or a non-zero
                // errNum it keeps only the rows parsed before the failure, possibly none.
                ac.mAgentDataAllNew.clear();

                try {

                    JSONObject obj = new JSONObject(result);

                    // The data array is read before errNum is checked; a response without it
                    // throws and goes to the catch block.
                    JSONArray departments= obj.getJSONArray("data");
                    Log.d(TAG,"err "+obj.getString("errNum"));

                    // Expected shape: errNum "0" with data as an array of {deptName, users[]}; any
                    // other errNum shows the server message as a toast.
                    if(obj.getString("errNum").equals("0"))
                    {

                        for(int i=0;i<departments.length();i++)
                        {
                            // Each department adds one header row of type "0" carrying only
                            // deptName, followed by one type "1" row per user.
                            Agents_pojo header=new Agents_pojo();
                            JSONObject department=departments.getJSONObject(i);


                            header.setDeptName(department.getString("deptName"));
                            header.setType("0");
                            ac.mAgentDataAllNew.add(header);
                            JSONArray users= department.getJSONArray("users");


                            for(int k=0;k<users.length();k++)
                            {
                                JSONObject user= users.getJSONObject(k);
                                String userStatus = null;
                                // Status arrives Base64-encoded; its UTF-8 text becomes the online
                                // status, while the raw encoded value is kept in status.
                                byte[] data = Base64.decode(user.getString("Status"), Base64.DEFAULT);
                                try {
                                    userStatus = new String(data, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                Agents_pojo agent=new Agents_pojo();

                                agent.setType("1");
                                agent.setRate(user.getString("rate"));
                                agent.setMsisdn(user.getString("msisdn"));
                                agent.setName(user.getString("Name"));
                                agent.setProfilePic(user.getString("ProfilePic"));
                                agent.setOnlineStatus(userStatus);
                                agent.setStatus(user.getString("Status"));
                                agent.setId(user.getString("_id"));
                                String ccode = user.getString("CountryCode");
                                // A leading plus is stripped before lookup, so "+91" is looked up
                                // as "91"; codes not in the table give index -1.
                                ccode = ccode.replace("+","");
                                String gcode = user.getString("gender");
                                String langcode = user.getString("language");

                                agent.setCountryIdx(indexOfCode(ccode, countrycodes));
                                agent.setGenderIdx(indexOfCode(gcode, gendercodes));

                                agent.setLanguages(langcode);

                                ac.mAgentDataAllNew.add(agent);




                            }

                            // The adapter is notified while the staging list is still being built;
                            // the displayed list changes only after the copy and UseFilters below.
                            mAdapter.notifyDataSetChanged();
                            checkChatFromDeepLink();

                        }
                        if (mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);

                        } else {
                            hideProgressDialog();
                        }

                    }else
                    {
                        if (mSwipeRefreshLayout.isRefreshing())
                            mSwipeRefreshLayout.setRefreshing(false);
                        else
                            hideProgressDialog();

                        Toast.makeText(getActivity(),obj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                    checkChatFromDeepLink();

                }catch (Exception e) {

                    if (mSwipeRefreshLayout.isRefreshing())
                        mSwipeRefreshLayout.setRefreshing(false);
                    else
                        hideProgressDialog();

                    e.printStackTrace();
                }

                // Whatever the response outcome, the full list is replaced by the staging list
                // under a lock on the shared list object, and UseFilters then rebuilds the visible
                // list.
                synchronized (ac.mAgentDataAll)
                {
                    ac.mAgentDataAll.clear();
                    ac.mAgentDataAll.addAll( ac.mAgentDataAllNew);
                }
                UseFilters();

                // Deep link handler
                if (null!=Deeplink.target_agent_id)
                {
                    int idx=ac.getAgentIdxByID(Deeplink.target_agent_id);
                    Deeplink.target_agent_id = null;
                    if (idx>=0)
                    {
                        // idx comes from AppController's lookup and is used as an index into
                        // mAgentDataAll.
                        OpenNewPage(ac.mAgentDataAll.get(idx),true);
                    }
                    else
                    {
                        Toast.makeText(getContext(),R.string.deeplink_agentnotfound,Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d(TAG,"error"+error);
                if (mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(false); else
                    hideProgressDialog();
            }

        }){
        };

        // A 20-second timeout with zero retries, so a failed request is sent only once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, "getAgentsPlansApiRequest");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu,  inflater);


        // Inflates the fragment's menu and configures its search view: a submitted query collapses
        // and clears the box before searching, while each text change filters the list at once.
        getActivity().getMenuInflater().inflate(R.menu.agentsmenu, menu);
        MenuItem searchItem = menu.findItem(R.id.agents_searchIcon);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                searchView.setIconifiedByDefault(true);
                searchView.setIconified(true);
                searchView.setQuery("",false);
                searchView.clearFocus();

                chatSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Both checks test the same condition; focus is cleared once the box is emptied,
                // and chatSearch still runs with the empty text.
                if(newText.equals("") && newText.isEmpty())
                {
                    searchView.clearFocus();
                }
                chatSearch(newText);

                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {

                // Closing the search restores the full list, but only when the visible list is
                // shorter than the full one.
                if (AppController.getInstance().mAgentData.size() <  AppController.getInstance().mAgentDataAll.size()) {
                    AppController.getInstance().mAgentData.clear();
                    AppController.getInstance().mAgentData.addAll(AppController.getInstance().mAgentDataAll);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        searchView.setIconifiedByDefault(true);
        searchView.setQuery("",false);
        searchView.clearFocus();
        searchView.setIconified(true);
        AutoCompleteTextView searchTextView = searchView.findViewById(R.id.search_src_text);
        // Setting TextView's private mCursorDrawableRes to 0 through reflection changes the search
        // box cursor drawing; a missing or inaccessible field is only logged.
        try {
            Field mCursorDrawableRes = TextView.class
                    .getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();

        // Each of the three items opens its screen with the same slide animation; the host
        // activity is not finished here, unlike OpenNewPage.
        if (id == R.id.AgentStatus) {
            Intent i = new Intent(getActivity(), Status.class);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            return true;
        } else if (id == R.id.AgentSettings) {
            Intent i = new Intent(getActivity(), Settings.class);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);

            return true;
        } else if (id == R.id.menu_makeagent) {
            Intent i = new Intent(getActivity(), MakeAgent.class);
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds mAgentData from mAgentDataAll, keeping only rows that pass every active filter; a
     * position of 0 on any spinner turns that filter off. The visible list is cleared first, so a
     * search result is replaced, and an exception is logged after the list may already be partly
     * filled.
     */
    void UseFilters() {

        AppController.getInstance().mAgentData.clear();

        try {
            if (Common.CFG_AGENTFILTER) {
                int rp = spr_ratings.getSelectedItemPosition();
                int lp = spr_languages.getSelectedItemPosition();
                // Read even when lp is 0, in which case the value is never compared.
                String lng = langcodes[lp];
                int cp = spr_country.getSelectedItemPosition();
                int gp = spr_gender.getSelectedItemPosition();

                for (int i = 0; i < AppController.getInstance().mAgentDataAll.size(); i++) {
                    boolean ok = true;
                    Agents_pojo item = AppController.getInstance().mAgentDataAll.get(i);
                    // Rounds half up and caps at 5: a rate of 3.5 becomes 4 and passes only at
                    // rating position 2, and 5.8 rounds to 6 and is capped to 5.
                    int rate = (int) (item.getRate() + 0.5F);
                    String ilng = item.getLanguages();
                    if (rate > 5) rate = 5;

                    // Rating filter positions run from highest to lowest, so position rp means rating 6 - rp

                    if (rp == 0 || rate == 6 - rp) {
                    } else {
                        ok = false;
                    }

                    if (ok && lp != 0) {
                        // A null language list passes, otherwise the selected code must appear as
                        // a substring of the agent's language string.
                        if (null == ilng || ilng.contains(lng)) {
                        } else {
                            ok = false;
                        }
                    }

                    if (ok && cp != 0) {
                        // Index 0 of the spinner is "world", so an agent passes when its country
                        // index plus one equals the position; an agent with index -1 passes only
                        // when no country is chosen.
                        if (item.getCountryIdx() + 1 == cp) {
                        } else {
                            ok = false;
                        }
                    }

                    if (ok && gp != 0) {
                        // Same offset as the country filter: gender index plus one must equal the
                        // spinner position.
                        if (item.getGenderIdx() + 1 == gp) {
                        } else {
                            ok = false;
                        }
                    }

                    if (ok)
                        AppController.getInstance().mAgentData.add(item);
                }
            } else {
                for (int i = 0; i < AppController.getInstance().mAgentDataAll.size(); i++) {
                    AppController.getInstance().mAgentData.add(AppController.getInstance().mAgentDataAll.get(i));
                }
            }

            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Every spinner shares this callback; UseFilters reads all four positions, so which
        // spinner changed does not matter.
        UseFilters();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * If chat is triggered from Deeplink then
     * handle for sender name
     *
     */
    public void checkChatFromDeepLink() {
        // Entry point for rechecking pending deep-link chats: the name-based check runs first and
        // always continues to the id-based check.
        SessionMgr sessionManager = SessionMgr.getInstance(getContext());
        checkChatFromDeepLink(sessionManager);
    }

    /**
     * Opens a chat with the visible agent whose Base64-decoded name equals the name stored in the
     * session. Nothing happens while mAgentData has one row or fewer, which keeps the pending name
     * for a later call.
     */
    void checkChatFromDeepLink(SessionMgr sessionManager) {
        Log.d("checkChatFromDeepLink","start");
        try{
            if(null!=sessionManager.getUserToStartImmediateChat() && !"".equals(sessionManager.getUserToStartImmediateChat()))
            {
                Log.d("checkChatFromDeepLink","null != sessionManager.getUserToStartImmediateChat() && !.equals(sessionManager.getUserToStartImmediateChat()");
                if(AppController.getInstance().mAgentData.size()>1)
                {
                    Log.d("checkChatFromDeepLink","mAgentData.size>1");
                    Agents_pojo agentsPojo=null;
                    String agentPojoName=null;
                    // agentsPojo is cleared after each named row that does not match, so after a
                    // break it holds the matched row.
                    for(int i=0;i<AppController.getInstance().mAgentData.size();i++)
                    {
                        agentsPojo=AppController.getInstance().mAgentData.get(i);
                        Log.d("checkChatFromDeepLink","agentsPojo="+agentsPojo);
                        if(null==agentsPojo.getName() || "".equals(agentsPojo.getName()))
                        {
                            continue;
                        }

                        agentPojoName=new String(Base64.decode(agentsPojo.getName().getBytes(),Base64.DEFAULT));
                        Log.d("checkChatFromDeepLink","agentPojoName="+agentPojoName);
                        if(sessionManager.getUserToStartImmediateChat().equals(agentPojoName))
                        {
                            break;
                        }

                        agentsPojo=null;
                    }

                    // The pending name is cleared once the list has been searched, found or not,
                    // so each deep link is tried only once.
                    sessionManager.setUserToStartImmediateChat("");

                    // Only type "1" agent rows open a chat; department headers are type "0".
                    if(null!=agentsPojo && agentsPojo.getType().equals("1"))
                    {
                        Log.d("checkChatFromDeepLink","agentPojo not null");
                        // Uses MainActivity's static instance rather than this fragment's
                        // activity, and finishes it once the chat starts.
                        Intent intent = new Intent(MainActivity.instance, ChatMessagesScreen.class);

                        intent.putExtra("receiverUid", agentsPojo.getMsisdn());
                        intent.putExtra("receiverName",agentPojoName);
                        intent.putExtra("documentId",AppController.getInstance().findDocumentIdOfReceiver(agentsPojo.getMsisdn(),Utilities.tsInGmt(),new String(Base64.decode(agentsPojo.getName().getBytes(),Base64.DEFAULT)),agentsPojo.getProfilePic()));
                        intent.putExtra("Username",agentPojoName);
                        intent.putExtra("Image", agentsPojo.getProfilePic());

                        MainActivity.instance.startActivity(intent);
                        MainActivity.instance.finish();
                        MainActivity.instance.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            Log.d("checkChatFromDeepLink","catch");
            ex.printStackTrace();
        }

        checkChatFromDeepLinkByAgentId(sessionManager);

    }

    /**
     * If chat is triggered from Deeplink then
     * handle for sender profile
     *
     * @param sessionManager
     */
    public void checkChatFromDeepLinkByAgentId(SessionMgr sessionManager) {
        Log.d("ByAgentId","start");
        try{
            String agentId=sessionManager.getUserIdToStartImmediateChat();
            Log.d("ByAgentId","agentId="+agentId);
            if(null!=agentId && !"".equals(agentId))
            {
                if(AppController.getInstance().mAgentData.size()>1)
                {
                    Agents_pojo agentsPojo=null;
                    for(int i=0;i<AppController.getInstance().mAgentData.size();i++)
                    {
                        agentsPojo=AppController.getInstance().mAgentData.get(i);
                        if(null==agentsPojo.getName() || "".equals(agentsPojo.getName()))
                        {
                            continue;
                        }

                        if(agentId.equals(agentsPojo.getMsisdn()))
                        {
                            break;
                        }

                        agentsPojo=null;
                    }

                    sessionManager.setUserIdToStartImmediateChat("");
                    if(null!=agentsPojo && agentsPojo.getType().equals("1"))
                    {
                        Intent intent = new Intent(getActivity(), ChatMessagesScreen.class);
                        intent.putExtra("receiverUid", agentsPojo.getMsisdn());
                        intent.putExtra("receiverName", new String(Base64.decode(agentsPojo.getName().getBytes(),Base64.DEFAULT)));
                        intent.putExtra("documentId",AppController.getInstance().findDocumentIdOfReceiver(agentsPojo.getMsisdn(),Utilities.tsInGmt(),new String(Base64.decode(agentsPojo.getName().getBytes(),Base64.DEFAULT)),agentsPojo.getProfilePic()));
                        intent.putExtra("Username", new String(Base64.decode(agentsPojo.getName().getBytes(),Base64.DEFAULT)));
                        intent.putExtra("Image", agentsPojo.getProfilePic());

                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Filters the visible list by name while keeping every department header, so matches stay
     * grouped under their departments. Matching is a case-insensitive substring test on
     * getDecodedName, so "ann" matches "Joanna", and an empty query keeps every row.
     */
    private void chatSearch(String query)
    {

        //we unfiltered the list for search
        if (AppController.getInstance().mAgentData.size()<AppController.getInstance().mAgentDataAll.size())
        {
            AppController.getInstance().mAgentData.clear();
            AppController.getInstance().mAgentData.addAll(AppController.getInstance().mAgentDataAll);
        }

        query = query.toLowerCase();

        if(AppController.getInstance().mAgentData.size() >0 )
        {
            // The full list is overwritten with the current visible rows before they are cleared,
            // so the loop below reads from mAgentDataAll.
            AppController.getInstance().mAgentDataAll.clear();
            AppController.getInstance().mAgentDataAll.addAll(AppController.getInstance().mAgentData);


            AppController.getInstance().mAgentData.clear();

            for(int i=0; i<AppController.getInstance().mAgentDataAll.size();i++)
            {
                Agents_pojo agentsPojo=AppController.getInstance().mAgentDataAll.get(i);
                //by pass dept name
                if(null!=agentsPojo.getDeptName() && !"".equals(agentsPojo.getDeptName()))
                {
                    AppController.getInstance().mAgentData.add(agentsPojo);
                }
                else if(null!=agentsPojo.getDecodedName() && agentsPojo.getDecodedName().toLowerCase().contains(query))
                {
                    AppController.getInstance().mAgentData.add(agentsPojo);
                }
            }
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mAdapter.notifyDataSetChanged();
            }
        });

        // Jumps back to the top so the first matches are in view.
        recyclerView_Agents.scrollToPosition(0);
    }
}
