// Stand-in for Play Games' LeaderboardScore (not served here).
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore
{
	private final long raw;

	LeaderboardScore(long raw)
	{
		this.raw=raw;
	}

	public long getRawScore()
	{
		return raw;
	}
}
