/*
 * Supplies the two transaction pages for a ViewPager: position 0 builds Credit_In_Frag and
 * position 1 builds Credit_Out_Frag. The page count comes from the constructor.
 * FragmentStatePagerAdapter calls getItem for a new instance whenever a page has to be built.
 */
package com.zalvavik.fudtime.paymentModule;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class TxnPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Reported as the page count. Only 0 and 1 map to fragments.
     */
    int mNumOfTabs;

    public TxnPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }


    @Override
    public Fragment getItem(int position) {

        Fragment fragment;

        switch (position) {
            case 0:
                fragment =new Credit_In_Frag();

                break;

            case 1:

                fragment =new Credit_Out_Frag();
                break;



            default:

                // Positions above 1 get null, so a tab count above 2 yields pages without a
                // fragment.
                fragment =null;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {

        return mNumOfTabs;

    }
}
