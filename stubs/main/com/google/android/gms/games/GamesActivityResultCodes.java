// Stand-in for the Google Play Games class of that name (see PlayServicesStandIn): the result code
// that the Games screens return when the client must reconnect.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
