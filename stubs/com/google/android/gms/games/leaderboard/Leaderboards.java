// Stand-in for the Play Games leaderboard service, which is not reached: it keeps the best score
// submitted to each leaderboard while the process lives.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {

	public interface LoadPlayerScoreResult extends Result {

		LeaderboardScore getScore();
	}

	private static final Map<String, Long> best = new HashMap<String, Long>();

	public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
		// apiClient is ignored here; only the higher of the kept and new scores stays.
		best.merge(leaderboardId, score, Math::max);
	}

	public Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
	}

	/**
	 * timeSpan and collection are ignored here: every call reads the single kept score.
	 */
	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient apiClient, String leaderboardId, int timeSpan, int collection) {
		final Long rawScore = best.get(leaderboardId);
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
			@Override
			public Status getStatus() {
				return new Status(GamesStatusCodes.STATUS_OK);
			}

			@Override
			public LeaderboardScore getScore() {
				return rawScore == null ? null : new LeaderboardScore(rawScore);
			}
		});
	}
}
