/*
 * Binds a list of credit spending records to one row type showing a shortened transaction id, the
 * date and the credits charged. It shares its list with the fragment that fills it.
 */
package com.zalvavik.fudtime.paymentModule;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvavik.fudtime.R;

import java.util.ArrayList;

public class Credit_outAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

    private ArrayList<CreditOut_pojoData> mListData = new ArrayList<CreditOut_pojoData>();
    private Context mContext;

    public Credit_outAdapter(Context context, ArrayList<CreditOut_pojoData> mListData) {
        this.mListData = mListData;
        this.mContext = context;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder vh;

        View view =
                LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.txn_credit_out_single_row, viewGroup, false);

        vh = new ViewHolderCreditOut(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

        ViewHolderCreditOut vh2= (ViewHolderCreditOut) viewHolder;
        CreditOut_pojoData creditOut = mListData.get(position);

        // Takes the five characters at indexes 18 to 22 of the transaction id; an id shorter than
        // 23 characters throws StringIndexOutOfBoundsException.
        vh2.TV_txnPlanId.setText("TXN ID: "+ creditOut.getTxnId().substring(18,23));
        // Keeps the first ten characters, the same cut used in the purchase list.
        vh2.TV_txnDate.setText(creditOut.getDate().substring(0,10));
        // A charge of 3 reads "3 Credit Used".
        vh2.TV_txnPlanCost.setText(creditOut.getCharge()+" Credit Used");


    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }
}
