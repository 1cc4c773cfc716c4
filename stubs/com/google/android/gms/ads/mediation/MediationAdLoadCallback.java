// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): the answer of a custom adapter's load: its ad, for which it gets the callback of the ad's events, or an error.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<A, C> {

    C onSuccess(A ad);

    void onFailure(AdError error);
}
