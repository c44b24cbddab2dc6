// Stand-in for the Play Games leaderboard variants: the stand-in leaderboard keeps one all-time public
// score per leaderboard.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {

	public static final int TIME_SPAN_ALL_TIME = 2;
	public static final int COLLECTION_PUBLIC = 0;
}
