package com.zalvavik.fudtime.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Dialogs shared by the screens.
 */
public class CommonClass {
    /** Tells that a permission was refused for good, and offers the app's settings to allow it. */
    public static void aDialogOnPermissionDenied(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("A permission the app needs was denied. Allow it in the app's settings.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
