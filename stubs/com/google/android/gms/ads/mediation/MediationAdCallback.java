// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): the events a mediated ad reports to Google.
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {

    void reportAdImpression();

    void reportAdClicked();

    void onAdOpened();

    void onAdClosed();
}
