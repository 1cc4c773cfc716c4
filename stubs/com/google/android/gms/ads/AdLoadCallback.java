// Stands in for Google Mobile Ads (com.google.android.gms.ads): the answer to an interstitial, rewarded or app-open load.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {

    public abstract void onAdLoaded(T ad);

    public abstract void onAdFailedToLoad(LoadAdError error);
}
