// Stands in for AppLovin MAX (com.applovin.mediation.nativeAds): the app's native ad layout and the ids of its
// asset views.
package com.applovin.mediation.nativeAds;

import android.view.View;

/**
 * Keeps the main layout view and seven asset view ids in a fixed order; an id never set stays -1,
 * which MaxNativeAdView.getAssetViews skips rather than looking up.
 */
public final class MaxNativeAdViewBinder {

    final View mainView;
    final int[] assetViewIds;

    private MaxNativeAdViewBinder(Builder builder) {
        mainView = builder.mainView;
        assetViewIds = new int[]{builder.titleId, builder.bodyId, builder.callToActionId, builder.advertiserId,
                builder.iconId, builder.mediaId, builder.optionsId};
    }

    public static final class Builder {

        private final View mainView;
        private int titleId = -1;
        private int bodyId = -1;
        private int callToActionId = -1;
        private int advertiserId = -1;
        private int iconId = -1;
        private int mediaId = -1;
        private int optionsId = -1;

        public Builder(View mainView) {
            this.mainView = mainView;
        }

        public Builder setTitleTextViewId(int id) {
            titleId = id;
            return this;
        }

        public Builder setBodyTextViewId(int id) {
            bodyId = id;
            return this;
        }

        public Builder setCallToActionButtonId(int id) {
            callToActionId = id;
            return this;
        }

        public Builder setAdvertiserTextViewId(int id) {
            advertiserId = id;
            return this;
        }

        public Builder setIconImageViewId(int id) {
            iconId = id;
            return this;
        }

        public Builder setMediaContentViewGroupId(int id) {
            mediaId = id;
            return this;
        }

        public Builder setOptionsContentViewGroupId(int id) {
            optionsId = id;
            return this;
        }

        public MaxNativeAdViewBinder build() {
            return new MaxNativeAdViewBinder(this);
        }
    }
}
