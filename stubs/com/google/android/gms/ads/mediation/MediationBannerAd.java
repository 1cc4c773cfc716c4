// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): a mediated banner ad: its view.
package com.google.android.gms.ads.mediation;

import android.view.View;

public interface MediationBannerAd {

    View getView();
}
