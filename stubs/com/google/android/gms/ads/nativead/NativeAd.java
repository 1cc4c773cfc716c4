// Stands in for Google Mobile Ads (com.google.android.gms.ads.nativead): a native ad's texts, from the mediated ad's mapper or Google's own placeholder texts; the app records its impression and clicks.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.mediation.NativeAdMapper;

public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    private final NativeAdMapper mapper;
    private final ResponseInfo responseInfo;
    private final AdListener listener;

    /** Made by the stand-in's AdLoader; a null mapper is Google's own ad. */
    public NativeAd(NativeAdMapper mapper, ResponseInfo responseInfo, AdListener listener) {
        this.mapper = mapper;
        this.responseInfo = responseInfo;
        this.listener = listener;
    }

    public String getHeadline() {
        return mapper != null ? mapper.getHeadline() : "Google native ad";
    }

    public String getBody() {
        return mapper != null ? mapper.getBody() : "A plain native ad";
    }

    public String getCallToAction() {
        return mapper != null ? mapper.getCallToAction() : "Open";
    }

    public String getAdvertiser() {
        return mapper != null ? mapper.getAdvertiser() : "Google";
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void recordImpression() {
        listener.onAdImpression();
    }

    public void performClick() {
        listener.onAdClicked();
    }

    /**
     * Does nothing in this stub, while Google's destroy frees the ad's resources.
     */
    public void destroy() {
    }
}
