// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): a mediated interstitial ad, shown by Google's show call.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationInterstitialAd {

    void showAd(Context context);
}
