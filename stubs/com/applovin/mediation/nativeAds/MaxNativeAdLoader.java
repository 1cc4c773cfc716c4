// Stands in for AppLovin MAX (com.applovin.mediation.nativeAds): the native ad loader of a MAX ad unit.
package com.applovin.mediation.nativeAds;

import android.content.Context;

import com.applovin.impl.mediation.ads.a;

public class MaxNativeAdLoader extends a {

    public MaxNativeAdLoader(String adUnitId, Context context) {
        super(adUnitId, context);
    }
}
