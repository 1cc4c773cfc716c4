// Stands in for InMobi's ads SDK (com.inmobi.media.ads.nativeAd): the views of an app's native ad layout that InMobi tracks.
package com.inmobi.media.ads.nativeAd;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class InMobiNativeViewData {

    private final ViewGroup parentView;
    private final List<View> assetViews;

    private InMobiNativeViewData(Builder builder) {
        parentView = builder.parentView;
        assetViews = builder.assetViews;
    }

    public ViewGroup getParentView() {
        return parentView;
    }

    /** The asset views that were set, each clickable. */
    public List<View> getAssetViews() {
        return assetViews;
    }

    public static final class Builder {

        private final ViewGroup parentView;
        private final List<View> assetViews = new ArrayList<>();

        public Builder(ViewGroup parentView) {
            this.parentView = parentView;
        }

        public Builder setTitleView(View view) {
            return add(view);
        }

        public Builder setDescriptionView(View view) {
            return add(view);
        }

        public Builder setCTAView(View view) {
            return add(view);
        }

        public Builder setAdvertiserView(View view) {
            return add(view);
        }

        public Builder setRatingView(View view) {
            return add(view);
        }

        public Builder setIconView(View view) {
            return add(view);
        }

        private Builder add(View view) {
            if (view != null) assetViews.add(view);
            return this;
        }

        public InMobiNativeViewData build() {
            return new InMobiNativeViewData(this);
        }
    }
}
