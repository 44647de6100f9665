/*
 * Stand-in for the ad service's banner view. The ad library is not served by the registries this
 * project builds from, and an ad service is not rebuilt: Core uses this only as a field's type.
 */
package com.google.android.gms.ads;

public class AdView {
}
