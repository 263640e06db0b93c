/*
 * Holds the views of one credit-plan row: text views for the plan's name, credits, cost and
 * details, a second cost view and a buy button, all resolved once at construction.
 */
package com.zalvavik.fudtime.paymentModule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvavik.fudtime.R;

public class ViewHolderCredit extends RecyclerView.ViewHolder {
    public TextView TV_planName, TV_planCredits, TV_planCost, Plan_cost, TV_planDetails;
    public Button BtBuy;

    public ViewHolderCredit(View itemView) {
        super(itemView);
        TV_planName = itemView.findViewById(R.id.TV_planName);
        TV_planCredits = itemView.findViewById(R.id.TV_planCredits);
        TV_planCost = itemView.findViewById(R.id.TV_planCost);
        TV_planDetails = itemView.findViewById(R.id.TV_planDetails);
        // Plan_cost and TV_planCost use separate ids, so they are separate views and setting one
        // leaves the other unchanged.
        Plan_cost = itemView.findViewById(R.id.Plan_cost);
        BtBuy = itemView.findViewById(R.id.BtBuy);
    }
}
