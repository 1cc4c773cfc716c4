// Stands in for Google Mobile Ads (com.google.android.gms.ads): the response of the adapter that filled a load: the credentials of its mediation group entry.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdapterResponseInfo {

    private final Bundle credentials;

    AdapterResponseInfo(Bundle credentials) {
        this.credentials = credentials;
    }

    public Bundle getCredentials() {
        return credentials;
    }
}
