// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): the events of a mediated banner ad.
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {
}
