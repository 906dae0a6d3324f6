// Stand-in for the Google Play services interface of that name (see PlayServicesStandIn).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
