// Stand-in for the Google Play Games API (see PlayServicesStandIn): scores and achievements are
// kept by the in-memory service; the screens are intents for the Games app.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.PlayServicesStandIn;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
	public static final String API = "games";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	public static final class Leaderboards {
		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
		}

		/** The service keeps the best score. */
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			Long best = PlayServicesStandIn.scores.get(leaderboardId);
			// Higher always wins here. In Play Games, the leaderboard's configured order decides,
			// and a lower score can be the best.
			PlayServicesStandIn.scores.put(leaderboardId, best == null ? score : Math.max(best, score));
		}
	}

	public static final class Achievements {
		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}

		/** Steps never go down. */
		public static void setSteps(GoogleApiClient client, String id, int numSteps) {
			Integer steps = PlayServicesStandIn.steps.get(id);
			PlayServicesStandIn.steps.put(id, steps == null ? numSteps : Math.max(steps, numSteps));
		}

		public static void unlock(GoogleApiClient client, String id) {
			PlayServicesStandIn.unlocked.add(id);
		}
	}
}
