// Stand-in for Play services' "repairable" error (Play services are not served).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
