// Stand-in for the Google Mobile Ads entry point: initialisation completes at once with no adapters.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Map<String, AdapterStatus> adapters = Collections.emptyMap();
        // Calls back at once, with no adapters, unlike the real SDK.
        listener.onInitializationComplete(() -> adapters);
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
