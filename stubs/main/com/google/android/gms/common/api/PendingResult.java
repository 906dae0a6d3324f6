// Stand-in for the Google Play services class of that name (see PlayServicesStandIn): the
// in-memory service answers at once; a callback gets the answer on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class PendingResult<R> {
	private final Callable<R> mQuery;

	public PendingResult(Callable<R> query) {
		mQuery = query;
	}

	public R await() {
		try {
			// Runs on the calling thread, even the main one, where Play services' await throws.
			return mQuery.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onResult(await());
			}
		});
	}
}
