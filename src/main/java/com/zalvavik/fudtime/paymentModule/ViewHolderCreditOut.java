/*
 * Caches three text views of a transaction row (plan id, date and cost), using the same view ids
 * as the matching fields in ViewHolderCreditIn.
 */
package com.zalvavik.fudtime.paymentModule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvavik.fudtime.R;

public class ViewHolderCreditOut extends RecyclerView.ViewHolder {
    TextView TV_txnPlanId, TV_txnDate, TV_txnPlanCost;

    public ViewHolderCreditOut(View itemView) {
        super(itemView);
        TV_txnPlanId = itemView.findViewById(R.id.TV_txnPlanId);
        TV_txnDate = itemView.findViewById(R.id.TV_txnDate);
        TV_txnPlanCost = itemView.findViewById(R.id.TV_txnPlanCost);
    }
}
