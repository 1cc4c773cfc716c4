// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): the events of a mediated native ad.
package com.google.android.gms.ads.mediation;

public interface MediationNativeAdCallback extends MediationAdCallback {
}
