package com.zalvavik.fudtime.supnew;

import android.app.Activity;

/**
 * The plain Activity base of the secondary screens.
 */
public class BaseActivity extends Activity {
}
