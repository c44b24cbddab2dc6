// Stand-in for the Play Games entry point: only the leaderboards that Main uses.
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {

	public static final Leaderboards Leaderboards = new Leaderboards();
}
