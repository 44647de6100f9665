/*
 * Stand-in for the ad service's interstitial. The ad library is not served by the registries this
 * project builds from, and an ad service is not rebuilt. No ad server is reachable, so no ad ever
 * loads: isLoaded() answers false and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
