// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): the base of the custom adapters Google's mediation creates by class name.
package com.google.android.gms.ads.mediation;

import android.content.Context;

import com.google.android.gms.ads.VersionInfo;

import java.util.List;

/**
 * Every load method is abstract here, so an adapter must implement all five formats; in the SDK
 * they have defaults that fail the load.
 */
public abstract class Adapter {

    public abstract void initialize(Context context, InitializationCompleteCallback callback,
                                    List<MediationConfiguration> configurations);

    public abstract VersionInfo getSDKVersionInfo();

    public abstract VersionInfo getVersionInfo();

    public abstract void loadBannerAd(MediationBannerAdConfiguration config,
                                      MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback);

    public abstract void loadInterstitialAd(MediationInterstitialAdConfiguration config,
                                            MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback);

    public abstract void loadRewardedAd(MediationRewardedAdConfiguration config,
                                        MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback);

    public abstract void loadAppOpenAd(MediationAppOpenAdConfiguration config,
                                       MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback> callback);

    public abstract void loadNativeAdMapper(MediationNativeAdConfiguration config,
                                            MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback> callback);
}
