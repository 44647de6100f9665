/*
 * Stand-in for the ad service's AdRequest. The ad library is not served by the registries this
 * project builds from, and an ad service is not rebuilt: this only lets Core build its request.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
