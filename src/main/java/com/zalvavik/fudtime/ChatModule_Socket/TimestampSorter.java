/*
 * Orders maps by their "lastMessageDate" string, read as a long, newest first, for use with any
 * sort that takes a Comparator.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import java.util.Comparator;
import java.util.Map;

public class TimestampSorter implements Comparator {

    long date1;
    long date2;

    public int compare(Object first, Object second) {
        String time1 = (String) ((Map) first).get("lastMessageDate");
        String time2 = (String) ((Map) second).get("lastMessageDate");


        int comp = 0;
        // If either date is null, the pair compares as equal. For "200" against "100", date1 >
        // date2 gives -1, so the later date sorts first.
        if (time2 != null && time1 != null) {

            try {
                date1 = Long.parseLong(time1);

                date2 = Long.parseLong(time2);


            } catch (Exception e) {
                e.printStackTrace();
                // a date that is no number compares as equal, not by an earlier pair's dates
                return comp;
            }
            if (date1 > date2) {
                comp = -1;
            } else if (date1 < date2) {
                comp = 1;
            } else {
                comp = 0;
            }


        }
        return comp;
    }
}
