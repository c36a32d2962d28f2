// Stand-in for AdMob's banner (not served here): a plain grey bar of the ad size's height that
// shows once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View
{
	private AdSize size;
	private boolean loaded;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String id)
	{
	}

	public void setAdSize(AdSize size)
	{
		this.size=size;
	}

	public void loadAd(AdRequest request)
	{
		// Loads at once with no request, unlike AdMob.
		loaded=true;
		setBackgroundColor(Color.GRAY);
		requestLayout();
	}

	public void destroy()
	{
		loaded=false;
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onMeasure(int widthSpec,int heightSpec)
	{
		int height=loaded ? (int)(size.height*getResources().getDisplayMetrics().density) : 0;
		setMeasuredDimension(getDefaultSize(0,widthSpec),height);
	}
}
