/*
 * Connects a native game layer to Google Play Games and the Plus people APIs through one
 * GoogleApiClient. The host activity must forward its lifecycle calls: onStart connects, onStop
 * disconnects, and onSaveInstanceState and onActivityResult keep the sign-in flow going. The
 * connection callbacks cache the current user's id and name and report status through the native
 * statusChanged on the UI thread. A failed connection launches the sign-in resolution only after
 * switchLogin has set mForceConnect, and only when no resolution is already pending.
 */
package com.garbevel.moviewood;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.internal.Utility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SocialAgentGP implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Key under which mResolveError is saved in onSaveInstanceState and read back by the
	 * constructor, so a recreated activity does not start a second resolution.
	 */
	private static final String STATE_RESOLVING_ERROR = "resolving_error";

	// request codes we use when invoking an external activity
	private static final int RC_INTENT_SIGN_IN = 5001;
	/**
	 * Any result for this code triggers invitesResult(0), whatever the result code.
	 */
	private static final int RC_INTENT_INVITES = 5002;
	/**
	 * For this code and the next, RESULT_RECONNECT_REQUIRED in onActivityResult clears the default
	 * account and reconnects.
	 */
	private static final int RC_SHOW_ACHIEVEMENTS = 5003;
	private static final int RC_SHOW_LEADERBOARDS = 5004;

	// games app id read from the manifest meta-data
	private String mAppID;

	// api client and the current user information
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Both stay null until onConnected finds a current person, and both are cleared on sign-out
	 * and suspension; hasUserInfo needs both set.
	 */
	private String mUserID, mUserNM;
	private Activity mActivity;
	/**
	 * mResolveError is true while a sign-in resolution activity is open; mForceConnect asks that
	 * the next connection failure be resolved, and it is consumed by that failure.
	 */
	private boolean mResolveError, mForceConnect;

	/*
	 * externals... all callbacks are executed from UI thread
	 */
	private static native void statusChanged(boolean connected);
	/**
	 * Gets an array of Person objects, or null when loading failed.
	 */
	private static native void loadedFriends(Object[] results);
	/**
	 * The bitmap is null when the lookup or the download failed.
	 */
	private static native void loadedPicture(String user, Bitmap picture);
	/**
	 * Always called with 0 in this class.
	 */
	private static native void invitesResult(int result);
	private static native void publishResult(int result);
	private static native void initLifecycle();

	public SocialAgentGP(Activity activity, Bundle stateData) {
		// Starts from the id that Utility.getMetadataApplicationId finds, then uses the games
		// APP_ID meta-data if the manifest has a meta-data bundle.
		mAppID = Utility.getMetadataApplicationId(activity);

		// now try to get config override
		try {
			ApplicationInfo ai = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(),
							PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				// Bundle.getString returns null when the key is absent, so a meta-data bundle
				// without this key leaves mAppID null.
				mAppID = ai.metaData.getString("com.google.android.gms.games.APP_ID");
			}
		} catch (PackageManager.NameNotFoundException e) {
			// if we can't find it in the manifest, just leave it.
		}

		Log.d("moviewood", "gp create lifecycle for app_id " + mAppID);
		// Called once, before the API client exists.
		initLifecycle();

		// obtain activity
		mActivity = activity;

		// Create the Google API Client with access to Plus and Games
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API).addScope(Games.SCOPE_GAMES)
				.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();

		// check state
		mResolveError = stateData != null
				&& stateData.getBoolean(STATE_RESOLVING_ERROR, false);

		// clear boot request
		mForceConnect = false;
	}

	// ==========================================

	public boolean isConnected() {
		return mGoogleApiClient.isConnected();
	}

	public boolean hasUserInfo() {
		return mUserID != null && mUserNM != null;
	}

	/**
	 * A connected client with state 1 signs out and back in, and any other state disconnects. A
	 * disconnected client with state 0 does nothing, and any other state connects with forced
	 * resolution.
	 */
	public void switchLogin(int state) {
		// no changes when signing in
		if (mGoogleApiClient.isConnecting()) {
			// Ignoring calls during a connection attempt keeps a connect or reconnect from
			// overlapping one in progress.
			return;
		}

		// check status
		if (mGoogleApiClient.isConnected()) {
			// clear user info
			mUserNM = null;
			mUserID = null;

			// now shut down
			if (state == 1) {
				// Set before reconnecting so that a failure caused by clearing the default account
				// goes to the resolution flow in onConnectionFailed.
				mForceConnect = true; // do sign in on error
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
				mGoogleApiClient.reconnect();
			} else {
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
				mGoogleApiClient.disconnect(); // just disconnect
				// User info is already null, so the native side is told false.
				queryCurrentStatus();
			}
		} else if (state != 0) {
			// Without this flag a failed connect would only be logged.
			mForceConnect = true;
			mGoogleApiClient.connect();
		}
	}

	// ==========================================

	public void loadFriends() {
		Log.i("moviewood", "gp wants load friends");
		// Requests the first page of visible people (null page token); the result arrives in the
		// callback below.
		Plus.PeopleApi
				.loadVisible(mGoogleApiClient, null)
				.setResultCallback(new ResultCallback<People.LoadPeopleResult>() {

					@Override
					public void onResult(People.LoadPeopleResult peopleData) {
						// check result code
						int status = peopleData.getStatus().getStatusCode();
						if (status == ConnectionResult.SUCCESS) {
							PersonBuffer personBuffer = peopleData
									.getPersonBuffer();

							int personCount = personBuffer.getCount();
							Log.i("moviewood", "gp load friends done: "
									+ personCount);

							// The buffer is closed only after queryLoadedFriends returns, so the
							// native side reads the entries while the buffer is still open.
							Person[] friends = new Person[personCount];
							for (int i = 0; i < personCount; i++) {
								friends[i] = personBuffer.get(i);
							}
							queryLoadedFriends(friends);
							personBuffer.close();
						} else {
							// The native side gets null on every failure, before any relogin
							// starts.
							queryLoadedFriends(null);

							if (status == ConnectionResult.SIGN_IN_REQUIRED) {
								Log.i("moviewood",
										"gp load friends requires relogin");
								mGoogleApiClient.disconnect();
								// Restarts the connection without mForceConnect, so a further
								// failure is only logged unless a forced sign-in is already
								// pending.
								mGoogleApiClient.connect();
							} else {
								Log.e("moviewood",
										"gp load friends failed with status: "
												+ peopleData.getStatus());
							}
						}
						// The result is released on both paths.
						peopleData.release();
					}
				});
	}

	/**
	 * Blocks on await(), so it must not run on the UI thread; loadPictureAsync calls it from
	 * doInBackground. Every exception yields null.
	 */
	public Bitmap loadPicture(final String user, final int w, final int h) {
		URL pictureLink = null;
		String imageURL = null;
		Bitmap picture = null;
		try {
			People.LoadPeopleResult personData = Plus.PeopleApi.load(mGoogleApiClient,
					user).await();

			int status = personData.getStatus().getStatusCode();
			if (status == ConnectionResult.SUCCESS) {
				PersonBuffer personBuffer = personData.getPersonBuffer();
				int personCount = personBuffer.getCount();
				// Only the first returned person supplies the image.
				if (personCount > 0) {
					// get representative image link
					Person person = personBuffer.get(0);
					if (person.hasImage()) {
						imageURL = person.getImage().getUrl();
						// trim off size suffixes...
						int sizeSuffix = imageURL.indexOf("?sz=");
						if (sizeSuffix != -1) {
							imageURL = imageURL.substring(0, sizeSuffix);
						}
					}
				}
				personBuffer.close();
			}
			personData.release();
			if (imageURL != null) {
				pictureLink = new URL(imageURL + "?sz=" + w);
				InputStream pictureStream = pictureLink.openConnection().getInputStream();
				// decodeStream returns null for data it cannot decode, which is passed on as a
				// missing picture.
				picture = BitmapFactory.decodeStream(pictureStream);
				pictureStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return picture;
	}

	public void loadPictureAsync(final String user, final int w, final int h) {
		// run it on ui thread to allows gms use it
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				AsyncTask<Void, Void, Bitmap> loader = new AsyncTask<Void, Void, Bitmap>() {

					@Override
					public Bitmap doInBackground(Void... params) {
						return loadPicture(user, w, h);
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						loadedPicture(user, result);
					}
				};
				loader.execute();
			}
		});
	}

	public void inviteFriends(String user, String text) {
		// Takes comma-separated person ids: "a,b" gives two recipients, each labelled "friend".
		String[] user_ids = user.split(",");
		List<Person> users = new ArrayList<Person>(user_ids.length);
		for (String s : user_ids) {
			users.add(PlusShare.createPerson(s, "friend"));
		}
		Log.i("moviewood", "gp want invite friends " + user_ids.length);

		// The store listing URL serves as the call-to-action link, the content URL and the
		// deep-link id.
		String callToActionUrl = "https://play.google.com/store/apps/details?id="
				+ mActivity.getPackageName();
		String callToActionUid = callToActionUrl;

		PlusShare.Builder builder = new PlusShare.Builder(mActivity);
		builder.addCallToAction("PLAY", Uri.parse(callToActionUrl),
				callToActionUid);
		builder.setContentUrl(Uri.parse(callToActionUrl));
		builder.setContentDeepLinkId(callToActionUid, null, null, null);
		builder.setRecipients(Plus.PeopleApi.getCurrentPerson(mGoogleApiClient),
				users);
		builder.setText(text);
		// The result comes back through onActivityResult under RC_INTENT_INVITES.
		mActivity.startActivityForResult(builder.getIntent(), RC_INTENT_INVITES);
	}

	// ==========================================

	public void queryCurrentStatus() {
		// Posts to the UI thread, so it can be called from any thread; it reports true only when
		// connected with both user fields set.
		mActivity.runOnUiThread(new Runnable() {
			// now notify UI
			public void run() {
				statusChanged(SocialAgentGP.this.isConnected() && SocialAgentGP.this.hasUserInfo());
			}
		});
	}

	public void queryLoadedFriends(Object[] data) {
		// Runs on the caller's thread; loadFriends calls it from its result callback.
		loadedFriends(data);
	}

	// ==========================================

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i("moviewood", "gp service connected");

		// reset user name and id adress
		Person player = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		// Without a current person the client stays connected, but the reported status is false.
		if (player != null) {
			mUserID = player.getId();
			mUserNM = player.getDisplayName();
			Log.i("moviewood", "gp user loaded: " + mUserID + " name: "
					+ mUserNM);
		} else {
			Log.i("moviewood", "gp missing user info");
		}

		// now notify app
		queryCurrentStatus();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i("moviewood", "gp service suspended");
		// clear user info
		mUserNM = null;
		mUserID = null;

		// and notify app
		queryCurrentStatus();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i("moviewood", "gp service connection failed: " + result.toString());

		// connection is not in progress...
		if (!mResolveError && mForceConnect) {
			// Cleared at once, so each forced request gets at most one resolution attempt.
			mForceConnect = false;

			// try to resolve error
			if (result.hasResolution()) {
				try {
					// do resloving
					mResolveError = true;
					result.startResolutionForResult(mActivity,
							RC_INTENT_SIGN_IN);
				} catch (Exception e) {
					Log.i("moviewood", "gp resolution exception: "
							+ e.toString());
					if (e instanceof IntentSender.SendIntentException) {
						// retry connection
						mGoogleApiClient.connect();
					}
				}
			} else {
				// notify about status
				Log.i("moviewood", "gp no resolution result");
				// With no resolution available the native side is told the current status, which
				// is false.
				queryCurrentStatus();
			}
		}
	}

	// ==========================================

	public void showLeaderboard(String boardIndex) {
		if (isConnected()) {
			Log.i("moviewood", "gp show leaderbord: " + boardIndex);
			mActivity.startActivityForResult(Games.Leaderboards
					.getLeaderboardIntent(mGoogleApiClient, boardIndex),
					RC_SHOW_LEADERBOARDS);
		} else {
			// The requested screen is not shown after sign-in; the caller must ask again.
			switchLogin(1); // reset states and reauth
		}
	}

	public void showAchievement() {
		if (isConnected()) {
			Log.i("moviewood", "gp show achievements");
			// show achievements window
			mActivity.startActivityForResult(Games.Achievements
					.getAchievementsIntent(mGoogleApiClient),
					RC_SHOW_ACHIEVEMENTS);
		} else {
			switchLogin(1); // reset states and reauth
		}
	}

	public void postLeaderboard(String boardIndex, long score) {
		if (isConnected()) {
			// Scores posted while disconnected are dropped.
			Games.Leaderboards.submitScore(mGoogleApiClient, boardIndex, score);
		}
	}

	public void postAchievement(String achIndex, int curProgress, int maxProgress) {
		// For example, curProgress 7 with maxProgress 5 sends 5 steps; maxProgress 1 or less
		// unlocks instead; curProgress 0 sends nothing.
		if (curProgress > maxProgress) {
			curProgress = maxProgress;
		}

		if (curProgress > 0 && isConnected()) {
			if (maxProgress > 1) {
				Games.Achievements.setSteps(mGoogleApiClient, achIndex,
						curProgress);
			} else {
				Games.Achievements.unlock(mGoogleApiClient, achIndex);
			}
		}
	}

	// ==========================================

	public void onStart() {
		// connect on start...
		mGoogleApiClient.connect();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
		// always disconnect on page stop...
		if (mGoogleApiClient.isConnected()) {
			// The next onStart reconnects without forced resolution, so an automatic reconnect
			// never opens the sign-in UI.
			mGoogleApiClient.disconnect();
		}
	}

	public void onDestroy() {
		// nothing to destroy
	}

	public void onSaveInstanceState(Bundle outState) {
		// notify sign in requests
		outState.putBoolean(STATE_RESOLVING_ERROR, mResolveError);
	}

	/**
	 * The host activity must pass its results here for sign-in, invites and the games screens to
	 * be handled.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == RC_INTENT_SIGN_IN) {
			// Cleared for any result, so the next forced failure can resolve again.
			mResolveError = false;
			Log.i("moviewood", "gp connect result code: " + resultCode);

			// check result and try to resolve
			if (resultCode == Activity.RESULT_OK) {
				// Skips connect when a connection is already under way or finished.
				if (!mGoogleApiClient.isConnecting()
						&& !mGoogleApiClient.isConnected()) {
					mGoogleApiClient.connect();
				}
			} else {
				// notify back as error
				queryCurrentStatus();
			}
		}

		if (requestCode == RC_INTENT_INVITES) {
			invitesResult(0);
		}

		if ((requestCode == RC_SHOW_ACHIEVEMENTS || requestCode == RC_SHOW_LEADERBOARDS)
				&& resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			Log.i("moviewood", "gp reconnect required");
			// stop connection and do it again
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			// Clears the default account and reconnects without setting mForceConnect, so a
			// failure here is only logged.
			mGoogleApiClient.reconnect();
		}
	}
}
