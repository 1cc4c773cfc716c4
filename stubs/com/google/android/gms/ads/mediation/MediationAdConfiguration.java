// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): what a load of a custom adapter gets: the mediation group's server parameters and the request's network extras for the adapter.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

public class MediationAdConfiguration {

    private final Bundle serverParameters;
    private final Bundle mediationExtras;

    public MediationAdConfiguration(Bundle serverParameters, Bundle mediationExtras) {
        this.serverParameters = serverParameters;
        this.mediationExtras = mediationExtras;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    public Bundle getMediationExtras() {
        return mediationExtras;
    }
}
