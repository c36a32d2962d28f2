// Stand-in for Play Games' leaderboard variants (not served here): the stand-in keeps one
// all-time public score per leaderboard, so these only name it.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant
{
	int TIME_SPAN_ALL_TIME=2;
	int COLLECTION_PUBLIC=0;
}
