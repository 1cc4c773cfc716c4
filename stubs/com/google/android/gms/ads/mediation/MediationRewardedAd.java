// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): a mediated rewarded ad, shown by Google's show call.
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {

    void showAd(Context context);
}
