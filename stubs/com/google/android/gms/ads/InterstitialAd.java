// Stand-in for AdMob's interstitial (not served here): a load ends on the main looper's next turn,
// and show() puts up a plain toast.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class InterstitialAd
{
	private final Context context;
	private AdListener listener;

	public InterstitialAd(Context context)
	{
		this.context=context;
	}

	public void setAdUnitId(String id)
	{
	}

	public void setAdListener(AdListener listener)
	{
		this.listener=listener;
	}

	public void loadAd(AdRequest request)
	{
		// Always succeeds, whereas AdMob loads can fail.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onAdLoaded();
			}
		});
	}

	public void show()
	{
		Toast.makeText(context,"Ad",Toast.LENGTH_SHORT).show();
	}
}
