// Host stand-in for Google Play services' ConnectionResult (play-services is not served here).
// It is a stand-in, not app code: only the constant the app reads.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
