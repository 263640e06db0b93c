/*
 * Shows the current user's credit purchases in a list. onCreateView builds or reuses the root
 * view, connects a RecyclerView to an adapter over the shared mCreditInData list, and sends a GET
 * request carrying the user's msisdn. Gson parses the Volley response; when the error number is
 * "0", the data is copied into that list and the adapter is told to redraw. Other error numbers
 * show the server message as a toast, and network failures are only logged.
 */
package com.zalvavik.fudtime.paymentModule;

import com.zalvavik.fudtime.utils.Common;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.util.ArrayList;
import java.util.Arrays;

public class Credit_In_Frag extends Fragment {

    protected static final String TAG = Credit_In_Frag.class.getSimpleName();
    View rootView;
    private ProgressDialog pDialog;
    private RecyclerView recyclerView_CreditIn;
    /**
     * The adapter holds this same list, so rows reach the screen by filling it in place and
     * calling notifyDataSetChanged.
     */
    private ArrayList<CreditIn_pojoData> mCreditInData = new ArrayList<CreditIn_pojoData>();
    private Credit_inAdapter mAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The root view is kept when the view is recreated. If it is still attached to an old
        // parent it must be detached first, or adding it to the new container throws.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.credit_in, container, false);
        else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getResources().getString(R.string.Loading_mgs)+ "...");
        pDialog.setCancelable(false);

        recyclerView_CreditIn = rootView.findViewById(R.id.rv);
        recyclerView_CreditIn.setHasFixedSize(true);

        mAdapter = new Credit_inAdapter(rootView.getContext(), mCreditInData);
        recyclerView_CreditIn.setLayoutManager(new LinearLayoutManager(rootView.getContext(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView_CreditIn.setItemAnimator(new DefaultItemAnimator());
        recyclerView_CreditIn.setAdapter(mAdapter);


        // A request is sent each time the view is created, so coming back to the fragment reloads
        // the list.
        makeCreditInReq();

        return rootView;
    }


    private void showProgressDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }


    private void makeCreditInReq() {

        Uri.Builder builder = Uri.parse(Common.CreditIn_getMyPlans).buildUpon();
        // The phone number is added as a query parameter, for example msisdn=123 appended to the
        // plan URL; appendQueryParameter encodes it.
        builder.appendQueryParameter("msisdn",SessionMgr.getInstance(getActivity()).getPhoneNumberOfCurrentUser());
        String url = builder.build().toString();

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d(TAG, "response: " + response);

                // a fragment that left the screen has nothing to show it on
                if (response!=null && isAdded()) {
                    //handling success response
                    Gson gson = new Gson();
                    CreditIn_pojo creditIn_pojo = gson.fromJson(response,CreditIn_pojo.class);

                    // The JSON must contain errNum and data, or this line and the next one fail.
                    if(creditIn_pojo.getErrNum().equals("0")) {
                        // the answer is the whole list: one asked again replaces it
                        mCreditInData.clear();
                        // An empty array still clears the list, so old rows disappear and a toast
                        // reports that nothing is there.
                        if(creditIn_pojo.getData().length>0)
                            mCreditInData.addAll(Arrays.asList(creditIn_pojo.getData()));
                        else
                            Toast.makeText(getActivity(), "No data available", Toast.LENGTH_SHORT).show();

                        mAdapter.notifyDataSetChanged();
                    } else{
                        //errnum !=0
                        Toast.makeText(getActivity(), creditIn_pojo.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        }) {
        };

        // A 20-second timeout with 0 retries means a slow reply fails once and goes straight to
        // onErrorResponse.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag names this request in the shared AppController queue.
        AppController.getInstance().addToRequestQueue(strReq, "creditInApiRequest");
    }
}
