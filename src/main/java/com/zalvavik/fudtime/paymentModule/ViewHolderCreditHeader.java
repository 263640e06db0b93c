/*
 * Caches a row's credit-balance text view and a RelativeLayout, found once in itemView; the fields
 * are package-private, so only binding code in this package can reach them.
 */
package com.zalvavik.fudtime.paymentModule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavik.fudtime.R;

public class ViewHolderCreditHeader extends RecyclerView.ViewHolder {
    RelativeLayout RL_creditsBalance;
    TextView TVcreditBalance;

    public ViewHolderCreditHeader(View itemView) {
        super(itemView);
        this.TVcreditBalance = itemView.findViewById(R.id.TVcreditBalance);
        this.RL_creditsBalance = itemView.findViewById(R.id.RL_creditsBalance);
    }
}
