/*
 * Supplies the fragments for a tabbed pager whose layout depends on the tab count given at
 * construction. Four tabs give Agents, ChatList, CallFragment and Credits; any other count gives
 * ChatList, UsersList and CallFragment. getCount reports that same count.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvavik.fudtime.paymentModule.Agents;
import com.zalvavik.fudtime.paymentModule.Credits;

public class PagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Holds whichever fragment getItem created last, which may be an offscreen page the pager
     * built ahead rather than the one showing.
     */
    public Fragment fragment;
    int mNumOfTabs;

    public PagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.fragment = null;
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        if (mNumOfTabs == 4) {
            switch (position) {
                case 0:
                    fragment = new Agents();
                    return fragment;

                case 1:
                    fragment = new ChatList();
                    return fragment;

                case 2:
                    fragment = new CallFragment();
                    return fragment;

                case 3:
                    fragment = new Credits();
                    return fragment;
            }
        } else {
            switch (position) {
                case 0:
                    fragment = new ChatList();
                    return fragment;

                case 1:
                    fragment = new UsersList();
                    return fragment;

                case 2:
                    fragment = new CallFragment();
                    return fragment;
            }
        }
        // Positions with no case, such as 3 when the count is not four, yield null.
        return null;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
