// Stands in for Google Mobile Ads (com.google.android.gms.ads.nativead): the options of a native ad request.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {

    private final int adChoicesPlacement;
    private final VideoOptions videoOptions;

    public NativeAdOptions(int adChoicesPlacement, VideoOptions videoOptions) {
        this.adChoicesPlacement = adChoicesPlacement;
        this.videoOptions = videoOptions;
    }

    public int getAdChoicesPlacement() {
        return adChoicesPlacement;
    }

    /** Null when the request set none. */
    public VideoOptions getVideoOptions() {
        return videoOptions;
    }
}
