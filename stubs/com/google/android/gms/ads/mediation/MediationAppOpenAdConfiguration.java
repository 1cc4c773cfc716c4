// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): the configuration of an app-open ad load.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

public class MediationAppOpenAdConfiguration extends MediationAdConfiguration {

    public MediationAppOpenAdConfiguration(Bundle serverParameters, Bundle mediationExtras) {
        super(serverParameters, mediationExtras);
    }
}
