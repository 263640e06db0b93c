/*
 * Renders the credits list as two kinds of rows drawn from the fragment's shared Plans list.
 * getItemViewType turns each entry's itemType into a view type: "0" gives the balance header and
 * anything else gives a plan row. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder dispatches on the holder's class to fill it. A plan's buy button opens
 * BillingPage with a payment URL built from the plan and the current user. The list belongs to the
 * caller, so rows change only after the caller notifies the adapter.
 */
package com.zalvavik.fudtime.paymentModule;

import com.zalvavik.fudtime.utils.Common;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavik.fudtime.ChatModule_Socket.BillingPage;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.util.ArrayList;
import java.util.Locale;

public class CreditsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * The constructor replaces this empty list with the caller's own list, so changes made by the
     * fragment show up here.
     */
    private ArrayList<Plans> mListData = new ArrayList<Plans>();
    private String mainBal;
    private Credits fragment;

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    private static final int TYPE_HEADER = 0;
    /**
     * These values pair with the itemType strings: "0" is TYPE_HEADER and "1" is TYPE_ITEM.
     */
    private static final int TYPE_ITEM = 1;
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    public CreditsAdapter(Context mContext, ArrayList<Plans> mListData, Credits fragment, String mainBal) {

        this.mListData=mListData;
        this.mContext=mContext;
        this.fragment=fragment;
        this.mainBal=mainBal;


    }
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == TYPE_ITEM) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.credits_single_row,viewGroup,false);
            viewHolder = new ViewHolderCredit(v);

        } else if (viewType == TYPE_HEADER) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.credits_header,viewGroup,false);
            viewHolder = new ViewHolderCreditHeader(v);
        } else {
            // getItemViewType returns only the two known types, so this branch runs only if a
            // third type is added there.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }


        return viewHolder;
    }





    //----------------------------------------------------------------------------------------------------------------------------------------------------------------


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)  {

        // Dispatch goes by the holder's class, which onCreateViewHolder chose from the view type.
        if (viewHolder instanceof ViewHolderCredit) {

            ViewHolderCredit vh2 = (ViewHolderCredit) viewHolder;
            configureViewHolderCredit(vh2, position);

        } else if(viewHolder instanceof ViewHolderCreditHeader) {

            ViewHolderCreditHeader vh2 = (ViewHolderCreditHeader) viewHolder;
            configureViewHolderCreditHeader(vh2, position);

        }

    }

    private void configureViewHolderCredit(ViewHolderCredit vh, int position) {

        final Plans credit = mListData.get(position);

        vh.TV_planName.setText(credit.getPlanName());
        // Shows the localized "Only" text, the cost, and a euro sign. A planCost of "5" shows as
        // "<Only> 5€".
        vh.Plan_cost.setText(mContext.getResources().getString(R.string.Only)+" "+credit.getPlanCost()+"€");
        vh.TV_planCredits.setText(credit.getCredits());
        vh.TV_planCost.setText(credit.getPlanCost());
        vh.TV_planDetails.setText(credit.getPlanDetail());

        vh.BtBuy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // open the billing page for this plan
                Intent intent =new Intent(mContext, BillingPage.class);

                // The query is joined as plain strings. Credits "100", plan id "p1" and an English
                // locale give SERVER +
                // "/pay.nl/index.php?nbCredits=100&msisdn=<phone>&planId=p1&lang=en".
                String url = Common.SERVER + "/pay.nl/index.php?" + "nbCredits="+
                        credit.getCredits()+ "&msisdn="+SessionMgr.getInstance(mContext).getPhoneNumberOfCurrentUser()+
                        "&planId="+ credit.get_id()+ "&lang="+Locale.getDefault().getLanguage();
                Log.d("url",url);
                intent.putExtra("url", url);


                // mContext is whatever the fragment passed in; Credits passes getActivity().
                mContext.startActivity(intent);

            }
        });

    }

    private void configureViewHolderCreditHeader(ViewHolderCreditHeader vh, int position) {
        Plans header = mListData.get(position);
        // The balance comes from the header row's own balance field, which the fragment set from
        // mainBal.
        vh.TVcreditBalance.setText(header.getBalance());

        // The listener does nothing, but setting one makes the row clickable.
        vh.RL_creditsBalance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public int getItemViewType(int position) {

        // Every entry needs a non-null itemType, because equals is called on it. "0" gives a
        // header, and any other value, such as "1", gives a plan row.
        return mListData.get(position).getItemType().equals("0")?TYPE_HEADER : TYPE_ITEM;

    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------

}
