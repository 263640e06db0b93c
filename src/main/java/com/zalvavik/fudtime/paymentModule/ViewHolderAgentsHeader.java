/*
 * Caches a header row's title text view and its LinearLayout, found once in itemView; the fields
 * are package-private, so only code in this package can fill them.
 */
package com.zalvavik.fudtime.paymentModule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvavik.fudtime.R;

public class ViewHolderAgentsHeader extends RecyclerView.ViewHolder {
    TextView TV_dept_name;
    LinearLayout LL_deptUsers;

    public ViewHolderAgentsHeader(View itemView) {
        super(itemView);
        this.TV_dept_name = itemView.findViewById(R.id.TV_dept_name);
        this.LL_deptUsers = itemView.findViewById(R.id.LL_deptUsers);
    }
}
