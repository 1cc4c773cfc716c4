// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): a mediated app-open ad, shown by Google's show call.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationAppOpenAd {

    void showAd(Context context);
}
