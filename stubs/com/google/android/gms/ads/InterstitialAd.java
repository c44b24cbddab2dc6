// Stand-in for the AdMob interstitial: it fetches and shows no ad, logs each request and show, and
// reports every request loaded to its listener at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "stand-in interstitial " + adUnitId + ": requested, nothing fetched");
		// The listener is called inside loadAd here; AdMob calls it later, asynchronously.
		if (adListener != null)
			adListener.onAdLoaded();
	}

	public void show() {
		Log.i("Ads", "stand-in interstitial " + adUnitId + ": shown, nothing to show");
	}
}
