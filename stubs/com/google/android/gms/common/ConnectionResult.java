// Stand-in for Google Play services' ConnectionResult (not available on these machines):
// the outcome handed to GoogleApiClient.OnConnectionFailedListener. Nothing in this build
// connects, so it carries no data.
package com.google.android.gms.common;

public class ConnectionResult {
}
