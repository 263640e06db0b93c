/*
 * Caches the five text views of one credit transaction row (plan id, date, plan name, cost and
 * credits), looked up once in itemView when the holder is built.
 */
package com.zalvavik.fudtime.paymentModule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvavik.fudtime.R;

public class ViewHolderCreditIn extends RecyclerView.ViewHolder {
    /**
     * Package-private, so only code in this package can fill these views.
     */
    TextView TV_txnPlanId, TV_txnDate, TV_txnPlanName, TV_txnPlanCost, TV_txnCredits;

    public ViewHolderCreditIn(View itemView) {
        super(itemView);
        TV_txnPlanId = itemView.findViewById(R.id.TV_txnPlanId);
        TV_txnDate = itemView.findViewById(R.id.TV_txnDate);
        TV_txnPlanName = itemView.findViewById(R.id.TV_txnPlanName);
        TV_txnCredits = itemView.findViewById(R.id.TV_txnCredits);
        TV_txnPlanCost = itemView.findViewById(R.id.TV_txnPlanCost);
    }
}
