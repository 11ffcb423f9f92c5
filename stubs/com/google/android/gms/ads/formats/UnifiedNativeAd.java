// Stand-in for the older Google Mobile Ads native ad.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}
