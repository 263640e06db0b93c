/*
 * Shows the current user's credit spending in a list. It follows the same flow as the purchase
 * list: the root view is kept when the view is recreated, a RecyclerView adapter works over the
 * shared mCreditOutData list, and each onCreateView sends one request whose Gson-parsed reply
 * refills that list when the error number is "0". Here the request is a POST that sends the msisdn
 * as a form parameter, and replies with other error numbers, like network errors, are only logged.
 */
package com.zalvavik.fudtime.paymentModule;

import com.zalvavik.fudtime.utils.Common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Credit_Out_Frag extends Fragment {

    protected static final String TAG = Credit_Out_Frag.class.getSimpleName();
    View rootView;
    private ProgressDialog pDialog;
    private RecyclerView recyclerView_CreditOut;
    private ArrayList<CreditOut_pojoData> mCreditOutData = new ArrayList<CreditOut_pojoData>();
    private Credit_outAdapter mAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflates the credit_in layout, which supplies the rv RecyclerView looked up below.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.credit_in, container, false);
        else {
            // A kept root view that is still attached to an old parent must be detached first, or
            // adding it to the new container throws.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getResources().getString(R.string.Loading_mgs)+ "...");
        pDialog.setCancelable(false);
        // Tells the framework that this fragment is not currently visible to the user; the call
        // repeats on every view creation.
        setUserVisibleHint(false);
        recyclerView_CreditOut = rootView.findViewById(R.id.rv);
        recyclerView_CreditOut.setHasFixedSize(true);

        mAdapter = new Credit_outAdapter(rootView.getContext(), mCreditOutData);
        recyclerView_CreditOut.setLayoutManager(new LinearLayoutManager(rootView.getContext(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView_CreditOut.setItemAnimator(new DefaultItemAnimator());
        recyclerView_CreditOut.setAdapter(mAdapter);


        makeCreditOutReq();
        return rootView;
    }

    private void makeCreditOutReq() {
        // The request is a POST, so the msisdn travels in the request body through getParams
        // rather than in the URL.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Common.CreditOut, new Response.Listener<String>() {

            @Override
            public void onResponse(String res) {

                System.out.println(TAG+" res="+res);

                Log.d(TAG,"result"+res);

                if (res!=null) {
                    //handling success response
                    Gson gson = new Gson();
                    CreditOut_Pojo creditOut_pojo = gson.fromJson(res,CreditOut_Pojo.class);

                    // errNum must be present. A reply with any value other than "0" leaves the
                    // list as it was and tells the user nothing.
                    if(creditOut_pojo.getErrNum().equals("0")) {
                        // the answer is the whole list: one asked again replaces it
                        mCreditOutData.clear();
                        // An empty data array simply empties the list, with no toast. data must
                        // not be null, because Arrays.asList throws on a null array.
                        mCreditOutData.addAll(Arrays.asList(creditOut_pojo.getData()));
                        mAdapter.notifyDataSetChanged();
                    }
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG,"error"+error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("msisdn",SessionMgr.getInstance(getContext()).getPhoneNumberOfCurrentUser());
                Log.d(TAG,"msisdn "+SessionMgr.getInstance(getContext()).getPhoneNumberOfCurrentUser());
                return params;
            }
        };

        // The timeout is 20 seconds and there are no retries.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, "getAgentsPlansApiRequest");
    }

    private void showProgressDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
