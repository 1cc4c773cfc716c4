package com.velvovik.mediation.core;

import com.cleversolutions.ads.AdError;
import com.velvovik.internal.content.MediationInitRequest;
import com.velvovik.mediation.DebugUnit;
import com.velvovik.mediation.MediationInfo;

/**
 * Entry of one network: initializes its SDK and creates the loader of each format. Declared in
 * Java so its members can be used both as properties and through getters.
 */
public abstract class MediationAdapterBase implements DebugUnit {

    // Initialization request and parameters of this adapter; the registry binds it to the adapter.
    private final MediationInitRequest config = new MediationInitRequest();

    /**
     * The same instance for the adapter's whole life, created with the object.
     */
    public MediationInitRequest getConfig() {
        return config;
    }

    /**
     * The tag of the adapter's initialization request: the network name with "Adapter", or "Main".
     */
    @Override
    public String getLogTag() {
        return config.getLogTag();
    }

    public abstract boolean isInitialized();

    /**
     * Format bits that can bid, plus 0x200 when a banner also bids with a native unit and 0x400
     * when the adapter can bid at all.
     */
    public int supportBidding() {
        // The default 0 means no format bids and the 0x400 flag is clear.
        return 0;
    }

    /**
     * Tells the adapter that its units are served through the mediation with this registry id.
     */
    public void migrateToMediation(int registryId) {
    }

    public void connectToOwnMediation(MediationInfo info) {
    }

    public String getSDKVersion() {
        return "";
    }

    public String getAdapterVersion() {
        // Falls back to the SDK version when the adapter reports no version of its own.
        return getSDKVersion();
    }

    /**
     * Initializes the network SDK and reports onSuccess or onFailure to the request.
     */
    public abstract void initAds(MediationMutableInitAdRequest request);

    public void collectSignals(MediationAdSignalRequest request) {
        // Default for networks without bidding. It uses code 10, as unsupported formats do.
        request.onFailure(new AdError(10, "Signals not supported"));
    }

    public MediationAdLoader loadAd(MediationBannerAdRequest request) {
        // This fails the request and returns null, so callers must handle a null loader.
        return notImplemented(request);
    }

    public MediationAdLoader loadAd(MediationInterstitialAdRequest request) {
        return notImplemented(request);
    }

    public MediationAdLoader loadAd(MediationRewardedAdRequest request) {
        return notImplemented(request);
    }

    public MediationAdLoader loadAd(MediationAppOpenAdRequest request) {
        return notImplemented(request);
    }

    public MediationAdLoader loadAd(MediationNativeAdRequest request) {
        return notImplemented(request);
    }

    /**
     * No-op by default. Only networks with a global mute need to override it.
     */
    public void onMuteAdSoundsChanged(boolean muted) {
    }

    private MediationAdLoader notImplemented(MediationAdRequest request) {
        // The request is failed before null is returned, so its outcome is already reported.
        request.onFailure(new AdError(10, "Format not implemented"));
        return null;
    }
}
