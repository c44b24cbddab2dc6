// Stand-in for the AdMob banner: a plain empty View that fetches and shows no ad and logs each request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/**
	 * The size is ignored here; AdMob's AdView applies it.
	 */
	public void setAdSize(AdSize adSize) {
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "stand-in banner " + adUnitId + ": requested, nothing fetched");
	}

	public void destroy() {
	}
}
