// Stand-in for Google Play services' ApiException (not available on these machines):
// a failed API call.
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
