// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.nativeAd): the assets of a native ad.
package com.bytedance.sdk.openadsdk.api.nativeAd;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class PAGNativeAdData {

    public enum PAGNativeMediaType {
        PAGNativeMediaTypeImage,
        PAGNativeMediaTypeVideo
    }

    private final Context context;
    private View mediaView;
    private View adLogoView;

    PAGNativeAdData(Context context) {
        this.context = context;
    }

    /**
     * These texts are fixed here; Pangle returns the loaded ad's own.
     */
    public String getTitle() {
        return "Native ad";
    }

    public String getDescription() {
        return "A plain native ad";
    }

    public String getButtonText() {
        return "Open";
    }

    public PAGImageItem getIcon() {
        // The stand-in ad has no icon.
        return null;
    }

    public PAGNativeMediaType getMediaType() {
        return PAGNativeMediaType.PAGNativeMediaTypeImage;
    }

    /** A plain coloured view standing for the ad's image. */
    public View getMediaView() {
        if (mediaView == null) {
            mediaView = new View(context);
            mediaView.setBackgroundColor(Color.rgb(70, 130, 180));
        }
        return mediaView;
    }

    public View getAdLogoView() {
        if (adLogoView == null) {
            TextView logo = new TextView(context);
            logo.setText("AD");
            adLogoView = logo;
        }
        return adLogoView;
    }
}
