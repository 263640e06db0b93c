/*
 * Turns a Uri into a File. A content Uri is looked up in its provider's DATA column, and the first
 * row's value is used; any other scheme, a null cursor or a query with no rows falls back to the
 * Uri's own path.
 */
package com.zalvavik.fudtime.UploadToServer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * The file behind a file or media-store address.
 */
public class FileUtils {
    public static File getFile(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) return new File(c.getString(0));
                } finally {
                    c.close();
                }
            }
        }
        return new File(uri.getPath());
    }
}
