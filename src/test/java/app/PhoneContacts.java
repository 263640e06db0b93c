/*
 * Serves a fixed address book as a ContentProvider for tests. add appends contacts with sequential
 * ids, and query answers from that list. Paths starting with "/contacts" return every contact as
 * having a number. Any other path returns phone rows, narrowed by the selection argument or by a
 * trailing numeric path segment. Writes are ignored.
 */
package app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The phone's address book for tests: contacts with one number each, served as the contacts provider serves them. */
public class PhoneContacts extends ContentProvider {
    /**
     * Each entry holds id, name and number. The list is static, so entries persist across tests
     * unless cleared elsewhere.
     */
    public static final List<String[]> entries = new ArrayList<>();

    public static void add(String name, String number) {
        // Ids follow list size, so the first contact gets "1" and the second "2".
        entries.add(new String[]{String.valueOf(entries.size() + 1), name, number});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The contacts query ignores projection and selection and lists everyone.
        if (uri.getPath().startsWith("/contacts")) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] e : entries) c.addRow(new Object[]{e[0], e[1], "1"});
            return c;
        }
        // Phone queries honour the caller's projection, falling back to contact id, name and
        // number.
        String[] columns = projection != null ? projection : new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        MatrixCursor c = new MatrixCursor(columns);
        for (String[] e : entries) {
            boolean one = uri.getLastPathSegment() != null && uri.getLastPathSegment().equals(e[0]);
            // With selection args, only the entry whose id equals the first arg matches. Without
            // them, a path ending in digits such as ".../phones/2" matches only id 2, and any
            // other path matches all.
            if (selectionArgs == null ? (one || !uri.getPath().matches(".*/\\d+")) : selectionArgs[0].equals(e[0])) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Any column other than number or display name, such as CONTACT_ID or _ID, is
                    // filled with the contact's id.
                    row[i] = columns[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? e[2]
                            : columns[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? e[1] : e[0];
                }
                c.addRow(row);
            }
        }
        return c;
    }

    public boolean onCreate() {
        // Returning true reports the provider as loaded.
        return true;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
