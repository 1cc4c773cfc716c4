// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): the configuration of a banner ad load.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

public class MediationBannerAdConfiguration extends MediationAdConfiguration {

    public MediationBannerAdConfiguration(Bundle serverParameters, Bundle mediationExtras) {
        super(serverParameters, mediationExtras);
    }
}
