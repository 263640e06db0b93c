/*
 * Binds a list of credit purchase records to identical rows showing the transaction id, date, plan
 * name, credit count and cost. The list belongs to the fragment, so the adapter sees changes made
 * in place once it is notified.
 */
package com.zalvavik.fudtime.paymentModule;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavik.fudtime.R;

import java.util.ArrayList;

public class Credit_inAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

    private ArrayList<CreditIn_pojoData> mListData = new ArrayList<CreditIn_pojoData>();
    private Context mContext;

    public Credit_inAdapter (Context context, ArrayList<CreditIn_pojoData> mListData) {
        this.mListData = mListData;
        this.mContext = context;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh;

        View view =
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.txn_credit_in_single_row, viewGroup, false);

        vh = new ViewHolderCreditIn (view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

        // onCreateViewHolder only ever creates ViewHolderCreditIn, so this cast matches every row.
        ViewHolderCreditIn vh2= (ViewHolderCreditIn) viewHolder;
        CreditIn_pojoData creditIn = mListData.get(position);

        vh2.TV_txnPlanId.setText("TXN ID: "+ creditIn.getId());
        // Keeps the first ten characters of the date string; a shorter string throws
        // StringIndexOutOfBoundsException.
        vh2.TV_txnDate.setText(creditIn.getDate().substring(0,10));
        vh2.TV_txnPlanName.setText(creditIn.getPlanName());
        // For example, 50 credits shows "50 Credits Purchased", and a cost of 4.99 shows "$ 4.99".
        vh2.TV_txnCredits.setText(creditIn.getCredits()+" Credits Purchased");
        vh2.TV_txnPlanCost.setText("$ "+creditIn.getPlanCost());

    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

}
