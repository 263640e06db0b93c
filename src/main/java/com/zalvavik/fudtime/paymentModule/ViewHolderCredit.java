package com.zalvavik.fudtime.paymentModule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvavik.fudtime.R;

/**
 * One purchasable plan row. TV_planCost and Plan_cost are separate views with separate ids, and
 * binding code must fill each one.
 */
public class ViewHolderCredit extends RecyclerView.ViewHolder {
    public TextView TV_planName, TV_planCredits, TV_planCost, Plan_cost, TV_planDetails;
    public Button BtBuy;

    public ViewHolderCredit(View itemView) {
        super(itemView);
        TV_planName = (TextView) itemView.findViewById(R.id.TV_planName);
        TV_planCredits = (TextView) itemView.findViewById(R.id.TV_planCredits);
        TV_planCost = (TextView) itemView.findViewById(R.id.TV_planCost);
        TV_planDetails = (TextView) itemView.findViewById(R.id.TV_planDetails);
        Plan_cost = (TextView) itemView.findViewById(R.id.Plan_cost);
        BtBuy = (Button) itemView.findViewById(R.id.BtBuy);
    }
}
