// Stands in for AppLovin MAX (com.applovin.mediation.nativeAds): the assets of a native MAX ad; the stand-in's
// ads are plain texts without images or media.
package com.applovin.mediation.nativeAds;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

public class MaxNativeAd {

    /** An image asset. */
    public static class MaxNativeAdImage {
        /**
         * The public image wraps the drawable or URI it was built with; this stub's image holds
         * neither and gives null.
         */
        public Drawable getDrawable() {
            return null;
        }

        public Uri getUri() {
            return null;
        }
    }

    private final String title;
    private final String body;
    private final String advertiser;
    private final String callToAction;

    public MaxNativeAd(String title, String body, String advertiser, String callToAction) {
        this.title = title;
        this.body = body;
        this.advertiser = advertiser;
        this.callToAction = callToAction;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Double getStarRating() {
        return null;
    }

    public float getMediaContentAspectRatio() {
        return 0f;
    }

    public View getMediaView() {
        return null;
    }

    public MaxNativeAdImage getIcon() {
        return null;
    }

    public MaxNativeAdImage getMainImage() {
        return null;
    }

    public View getOptionsView() {
        return null;
    }

    public boolean isExpired() {
        return false;
    }
}
