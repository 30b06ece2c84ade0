// Host stand-in for Google Play services' GooglePlayServicesUtil (play-services is not served here).
// It is a stand-in, not app code: Play services always count as available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS, without Play's device check.
		return ConnectionResult.SUCCESS;
	}
}
