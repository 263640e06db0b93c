/*
 * Shows the user's credit balance and the credit plans they can buy, in a pull-to-refresh list. On
 * every resume and every pull-down, requestCredits sends a GET with the user's msisdn, then
 * rebuilds mCreditData with a balance header row first and one row per plan. That list is the same
 * object CreditsAdapter renders, so each rebuild ends with notifyDataSetChanged. createAlertDialog
 * confirms a purchase and buy POSTs it. The static flag Common.MainScreenCalled, which onPause
 * sets to true, decides whether a successful buy opens Transaction or finishes the host activity.
 * The options menu switches to the first tab or opens the status and settings screens.
 */
package com.zalvavik.fudtime.paymentModule;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.supnew.Settings;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Credits extends Fragment {
    /**
     * The inflated view is kept across onCreateView calls, so later calls reuse it instead of
     * inflating the layout again.
     */
    View rootView;

    OkHttpClient client = new OkHttpClient();
    RequestQueue queue;
    /**
     * The adapter holds this same list instance, so the clear and add calls in the response
     * handlers change what the RecyclerView shows once it is notified. Index 0 holds the header
     * (itemType "0") and every later index holds a plan (itemType "1").
     */
    private ArrayList<Plans> mCreditData = new ArrayList<>();
    /**
     * Starts as "0" and is replaced by the server's "mainBal" on each parse that reaches it. The
     * adapter receives whatever value this has when onCreateView runs.
     */
    String mainBal = "0";
    private ProgressDialog pDialog;
    protected static final String TAG = Credits.class.getSimpleName();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CreditsAdapter mAdapter;
    private RecyclerView recyclerView_credits;
    Timer timer;

    final Handler handler = new Handler();

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }
    @Override
    public void onPause() {
        super.onPause();
        // Cancels and drops any running timer so its tasks stop while the screen is paused. The
        // null check covers the case where no timer was started.
        if (timer  != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // With the flag true, a buy response that arrives later opens the Transaction screen
        // instead of finishing the host activity.
        Common.MainScreenCalled = true;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_credits,
                    container, false);
        } else {
            // A view can have only one parent, so a reused rootView must leave its old container
            // before the fragment returns it again. Otherwise adding it would throw
            // IllegalStateException.
            if (rootView.getParent() != null) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
        }

        //-------------------------LOADER DEFINING------------------

        pDialog = new ProgressDialog(getContext());
        // A new loading dialog is built on every onCreateView. It is not cancelable, so back-press
        // cannot dismiss it; only hideProgressDialog closes it.
        pDialog.setMessage(getResources().getString(R.string.Loading_mgs)+"...");
        pDialog.setCancelable(false);
        //-------------------------------------------------------------

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);


        recyclerView_credits=rootView.findViewById(R.id.rv);

        recyclerView_credits.setItemAnimator(new DefaultItemAnimator());

        // Tells the RecyclerView that its own size does not depend on adapter contents, so content
        // changes need no relayout of the list's bounds.
        recyclerView_credits.setHasFixedSize(true);

        recyclerView_credits.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));

        // The adapter gets the shared list by reference, this fragment, and the balance as it
        // stands now.
        mAdapter = new CreditsAdapter(getActivity(),mCreditData,this,mainBal);
        recyclerView_credits.setAdapter(mAdapter);

        // SETUP LISTENER FOR PULL DOWN TO REFRESH
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.d("onRefresh", "IN");

                        // Pull-down runs the same request as onResume, and that request's
                        // callbacks turn the spinner off.
                        requestCredits();
                    }
                }
        );

        return rootView;
    }

    private void showProgressDialog() {
        // The check avoids calling show on a dialog that is already visible.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        // The check dismisses only a dialog that is showing, so callbacks can call this freely.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }



    /**
     * Asks the user to confirm buying the plan with planId. Only the YES choice reaches buy; NO
     * just closes the dialog.
     */
    public void createAlertDialog(final String  planId){
        android.app.AlertDialog.Builder   builder;
        // API 21 and later use the Material light alert theme, and older devices use the default
        // dialog theme.
        if(Build.VERSION.SDK_INT >= 21){
            builder = new android.app.AlertDialog.Builder(getContext(),android.R.style.Theme_Material_Light_Dialog_Alert);
        }else{
            builder = new android.app.AlertDialog.Builder(getContext());
        }
        builder.setMessage(getContext().getString(R.string.ATpurchasePlan));


        // negative button slot carries the YES action: buy the plan
        builder.setNegativeButton("YES",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                buy(planId);
            }
        });

        // positive button slot carries the NO action
        builder.setPositiveButton("NO",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // cancel the alert box
                dialog.dismiss();

            }
        });

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // AlertDialog creates its buttons only once shown, so getButton comes after show(). The
        // null checks still guard each recolor.
        Button positiveButton = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);

        if(positiveButton != null)
        {
            positiveButton.setTextColor(ContextCompat.getColor(getContext(),R.color.appthemecolour));;

        }

        Button negativeButton = alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);

        if(negativeButton != null)
        {
            negativeButton.setTextColor(ContextCompat.getColor(getContext(),R.color.appthemecolour));;

        }
    }






    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu.
        super.onCreateOptionsMenu(menu, inflater);
        // Items from this menu are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.agentsmenu, menu);

    }
    @Override
    public void onResume() {
        super.onResume();

        // Plans and balance reload on every resume, so returning from another screen shows fresh
        // figures.
        requestCredits();

        Log.d("called 1", "called 1");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the three handled ids. Other ids take the result of the superclass.
        boolean flag = true;
        int id = item.getItemId();
        Log.d("Dev","Credits.java onOptionsItemSelected -- ID = " + id);

        switch (id) {
            case (R.id.selectImage_profileInfo):

                Log.d("Dev ","CLICK ON ADD BUTTON");


                TabLayout tabLayout = getActivity().findViewById(R.id.tab_layout);
                // The tab layout belongs to the host activity, so the lookup can return null when
                // the host has none. In that case the click does nothing.
                if (tabLayout != null) {
                    tabLayout.getTabAt(0).select();
                }
                break;

            case (R.id.AgentStatus): {
                Intent i = new Intent(getActivity(),com.zalvavik.fudtime.supnew.Status.class);
                startActivity(i);
                // Slides the new screen in from the right.
                getActivity().overridePendingTransition( R.anim.right_in, R.anim.left_out );
            }
            break;

            case (R.id.AgentSettings): {

                Intent i = new Intent(getActivity(),Settings.class);
                startActivity(i);
                getActivity().overridePendingTransition( R.anim.right_in, R.anim.left_out );


            }
            break;




            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }

        return flag;
    }






    /**
     * Opens the transaction list with no extras.
     */
    public void openTransaction(){

        Intent intent = new Intent(getActivity(), Transaction.class);
        getActivity().startActivity(intent);
    }
    /**
     * Posts the purchase of plan Id for the current user. Only the success path changes the
     * screen.
     */
    private void buy(final String Id) {

        StringRequest strReq = new StringRequest(Request.Method.POST,
                Common.Buyplan, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);
                // the screen that asked has gone
                if (getActivity() == null) return;

                // Flag true opens Transaction. Flag false is reset to true and the host activity
                // is finished, so the next successful buy opens Transaction.
                if(Common.MainScreenCalled){
                    openTransaction();

                }
                else {


                    Common.MainScreenCalled=true;
                    getActivity().finish();

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged. The user gets no message and stays on this screen.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to buy url
                Map<String, String> params = new HashMap<String, String>();
                // Volley sends this map form-encoded in the POST body: the session's phone number
                // as msisdn and the chosen plan id.
                params.put("msisdn",SessionMgr.getInstance(getActivity()).getPhoneNumberOfCurrentUser());
                params.put("planId",Id);

                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses a 20000 ms timeout with zero retries, so a timed-out purchase POST is not sent
        // again.
        AppController.getInstance().addToRequestQueue(strReq, "buyCreditPlansApiRequest");
    }



    private void requestCredits() {
        // appendQueryParameter encodes the msisdn value into the query string of the plans URL.
        Uri.Builder builder = Uri.parse(Common.getCreditPlans).buildUpon();

        builder.appendQueryParameter("msisdn",SessionMgr.getInstance(getContext()).getPhoneNumberOfCurrentUser());
        Log.d(TAG, "msisdn: "+SessionMgr.getInstance(getContext()).getPhoneNumberOfCurrentUser());

        String url = builder.build().toString();

        Log.d("login",url);
        AppController.getInstance().getRequestQueue();

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);

                if(response != null) {
                    try {


                        // The response must be an object with a "plans" array and a "mainBal"
                        // value that is a JSON string, because that value is cast to String.
                        JSONObject obj = new JSONObject(response);

                        JSONArray arr =obj.getJSONArray("plans");



                        mainBal =(String) obj.get("mainBal");



                        Log.d("requestcredit",arr.toString());

                        // The list is cleared only after both fields are read. A response missing
                        // either one throws first, so the previous rows stay in place.
                        mCreditData.clear();

                        // Each plan needs _id, credits, planCost, planName and planDetail. A
                        // missing one throws JSONException mid-loop. For example, if the third of
                        // three plans lacks planDetail, the list keeps two plan rows and no
                        // header.
                        for (int i = 0; i < arr.length(); i++) {

                            JSONObject obj1 = arr.getJSONObject(i);


                            Plans res = new Plans();
                            res.set_id(obj1.getString("_id"));
                            res.setCredits(obj1.getString("credits"));
                            res.setPlanCost(obj1.getString("planCost"));
                            res.setPlanName(obj1.getString("planName"));
                            res.setPlanDetail(obj1.getString("planDetail"));
                            // "1" is the value CreditsAdapter maps to a plan row.
                            res.setItemType("1");


                            mCreditData.add(res);

                            Log.d("log22","22");



                        }

                        // header row with the balance goes first
                        Plans res = new Plans();

                        res.setItemType("0");
                        res.setBalance(mainBal);


                        // The header goes in after the loop. Three plans give four rows: the
                        // header at position 0, then the plans at 1 to 3.
                        mCreditData.add(0,res);
                        mAdapter.notifyDataSetChanged();


                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        // what was read so far is shown
                        mAdapter.notifyDataSetChanged();
                    }
                }

                // hide the progress dialog
                hideProgressDialog();
                // Runs whether the parse succeeded or failed, so the loader and the refresh
                // spinner always stop once a response arrives.
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The list keeps its previous contents. Only the loader and the spinner are
                // cleared.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // hide the progress dialog
                hideProgressDialog();
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Same timeout and zero-retry policy as buy, under a tag separate from the purchase
        // request.
        AppController.getInstance().addToRequestQueue(strReq, "getCreditPlansApiRequest");

    }

    /**
     * Builds and queues the same GET and parse as requestCredits, but from doInBackground. Its
     * JSON error branch only prints the trace and does not notify the adapter.
     */
    public class myasyntask extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... params) {

            Uri.Builder builder = Uri.parse(Common.getCreditPlans).buildUpon();

            builder.appendQueryParameter("msisdn",SessionMgr.getInstance(getContext()).getPhoneNumberOfCurrentUser());
            Log.d(TAG, "msisdn: "+SessionMgr.getInstance(getContext()).getPhoneNumberOfCurrentUser());

            String url = builder.build().toString();


            AppController.getInstance().getRequestQueue();


            StringRequest strReq = new StringRequest(Request.Method.GET,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.d(TAG, response);

                    if(response != null) {
                        try {




                            JSONObject obj = new JSONObject(response);

                            JSONArray arr =obj.getJSONArray("plans");



                            mainBal =(String) obj.get("mainBal");



                            Log.d("requestcredit",arr.toString());

                            mCreditData.clear();

                            for (int i = 0; i < arr.length(); i++) {

                                JSONObject obj1 = arr.getJSONObject(i);


                                Plans res = new Plans();
                                res.set_id(obj1.getString("_id"));
                                res.setCredits(obj1.getString("credits"));
                                res.setPlanCost(obj1.getString("planCost"));
                                res.setPlanName(obj1.getString("planName"));
                                res.setPlanDetail(obj1.getString("planDetail"));
                                res.setItemType("1");


                                mCreditData.add(res);

                                Log.d("log22","22");



                            }

                            Plans res = new Plans();

                            res.setItemType("0");
                            res.setBalance(mainBal);


                            mCreditData.add(0,res);
                            mAdapter.notifyDataSetChanged();


                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    // hide the progress dialog
                    hideProgressDialog();
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    // hide the progress dialog
                    hideProgressDialog();
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            });

            // Adding request to request queue
            strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppController.getInstance().addToRequestQueue(strReq, "getCreditPlansApiRequest");


            return null;
        }
    }

    }
