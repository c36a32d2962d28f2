// Stand-in for the Play Games sign-in helper, which no registry serves. It signs in only when
// asked: beginUserInitiatedSignIn() connects the client and reports success; signOut() disconnects.
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity
{
	private final GoogleApiClient client=new GoogleApiClient();

	public GoogleApiClient getApiClient()
	{
		return client;
	}

	public void beginUserInitiatedSignIn()
	{
		client.connected=true;
		// Never fails, so onSignInFailed is not called.
		onSignInSucceeded();
	}

	public void signOut()
	{
		client.connected=false;
	}

	public abstract void onSignInSucceeded();

	public abstract void onSignInFailed();
}
