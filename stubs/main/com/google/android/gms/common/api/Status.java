// Stand-in for the Google Play services class of that name (see PlayServicesStandIn).
package com.google.android.gms.common.api;

public class Status {
	private final int mCode;

	public Status(int code) {
		mCode = code;
	}

	public int getStatusCode() {
		return mCode;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + mCode + "}";
	}
}
