// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): the configuration of a native ad load, with the request's native options.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

import com.google.android.gms.ads.nativead.NativeAdOptions;

public class MediationNativeAdConfiguration extends MediationAdConfiguration {

    private final NativeAdOptions nativeAdOptions;

    public MediationNativeAdConfiguration(Bundle serverParameters, Bundle mediationExtras, NativeAdOptions nativeAdOptions) {
        super(serverParameters, mediationExtras);
        this.nativeAdOptions = nativeAdOptions;
    }

    public NativeAdOptions getNativeAdOptions() {
        return nativeAdOptions;
    }
}
