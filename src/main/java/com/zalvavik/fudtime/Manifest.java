package com.zalvavik.fudtime;

public final class Manifest {
    public static final class permission {
        /**
         * Full permission name, prefixed with the com.zalvavik.fudtime package.
         */
        public static final String C2D_MESSAGE = "com.zalvavik.fudtime.permission.C2D_MESSAGE";
    }
}
