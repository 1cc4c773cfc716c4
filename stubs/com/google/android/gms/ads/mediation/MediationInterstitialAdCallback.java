// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): the events of a mediated interstitial ad.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationInterstitialAdCallback extends MediationAdCallback {

    void onAdFailedToShow(AdError error);
}
