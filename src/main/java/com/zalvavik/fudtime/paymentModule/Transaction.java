/*
 * Shows two tabs, Bought and Spent, over a ViewPager whose pages come from TxnPagerAdapter, and
 * keeps the tabs and pages in step.
 */
package com.zalvavik.fudtime.paymentModule;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.zalvavik.fudtime.R;

/**
 * The credit history: credits bought and credits spent, one tab each.
 */
public class Transaction extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("Transactions");
        TabLayout tabs = findViewById(R.id.tab_layout);
        tabs.addTab(tabs.newTab().setText("Bought"));
        tabs.addTab(tabs.newTab().setText("Spent"));
        ViewPager pager = findViewById(R.id.pager);
        // The tabs are added first, so getTabCount gives 2 as the adapter's page count.
        pager.setAdapter(new TxnPagerAdapter(getSupportFragmentManager(), tabs.getTabCount()));
        // The two listeners link both ways: swiping moves the tab indicator, and tapping a tab
        // moves the pager.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
    }
}
