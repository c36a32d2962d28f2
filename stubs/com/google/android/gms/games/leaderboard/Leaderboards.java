// Stand-in for Play Games' leaderboards (not served here). Each leaderboard keeps the player's best
// submitted score in the client's memory; the leaderboard screen is an Intent that names the id.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

public class Leaderboards
{
	public static class LoadPlayerScoreResult
	{
		private final LeaderboardScore score;

		LoadPlayerScoreResult(LeaderboardScore score)
		{
			this.score=score;
		}

		public Status getStatus()
		{
			return new Status(GamesStatusCodes.STATUS_OK);
		}

		public LeaderboardScore getScore()
		{
			return score;
		}
	}

	public void submitScore(GoogleApiClient client,String leaderboardId,long score)
	{
		// Works without a connected client, which real Play Games calls require.
		client.scores.merge(leaderboardId,score,Math::max);
	}

	public Intent getLeaderboardIntent(GoogleApiClient client,String leaderboardId)
	{
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id",leaderboardId);
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,String leaderboardId,int span,int collection)
	{
		Long best=client.scores.get(leaderboardId);
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(best==null ? null : new LeaderboardScore(best)));
	}
}
