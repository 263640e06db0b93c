/*
 * A Comparator whose compare treats every pair as equal, so a stable sort keeps the input order.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import java.util.Comparator;

public class MessageSorter implements Comparator {
    long date1, date2;

    @Override
    public int compare(Object o1, Object o2) {
        return 0;
    }

}
