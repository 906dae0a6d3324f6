// Stand-in for the Google Play services class of that name (see PlayServicesStandIn).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;
	/** The account picker screen that a sign-in resolution starts. */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

	private final int mCode;

	public ConnectionResult(int code) {
		mCode = code;
	}

	public boolean hasResolution() {
		// Tied to SIGN_IN_REQUIRED here, unlike Play services, where it tells whether a resolution
		// intent came with the result.
		return mCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + mCode + "}";
	}
}
