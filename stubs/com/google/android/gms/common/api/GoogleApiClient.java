// Stand-in for the Play services client (not served here): the player's connection, and the
// leaderboard scores of the player's account, kept in memory.
package com.google.android.gms.common.api;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient
{
	public boolean connected;
	public final Map<String,Long> scores=new HashMap<String,Long>();

	public boolean isConnected()
	{
		return connected;
	}
}
