// Stands in for LevelPlay (com.unity3d.mediation.banner): a banner view; it holds the loaded ad's view (a plain text
// ad, or the custom network's view), displayed with its impression once on screen. It never refreshes.
package com.unity3d.mediation.banner;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.LevelPlayAdUnit;

public class LevelPlayBannerAdView extends FrameLayout {

    public static final class Config {
        private final double bidFloor;

        private Config(double bidFloor) {
            this.bidFloor = bidFloor;
        }

        public static final class Builder {
            private double bidFloor;

            /**
             * The size is ignored in this stub, whose banner fills its view, whereas the real
             * builder sets the banner's size.
             */
            public Builder setAdSize(LevelPlayAdSize adSize) {
                return this;
            }

            public Builder setBidFloor(double bidFloor) {
                this.bidFloor = bidFloor;
                return this;
            }

            public Config build() {
                return new Config(bidFloor);
            }
        }
    }

    private LevelPlayBannerAdViewListener bannerListener;
    private final LevelPlayAdUnit unit;

    public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
        super(context);
        unit = new LevelPlayAdUnit(adUnitId, "banner", config.bidFloor) {
            @Override
            protected void viewLoaded(View view) {
                removeAllViews();
                addView(view);
                loaded();
            }

            @Override
            protected void loaded() {
                if (getChildCount() == 0) LevelPlay.fillBanner(LevelPlayBannerAdView.this, this::impression, this::clicked);
                if (bannerListener != null) bannerListener.onAdLoaded(info);
            }

            @Override
            protected void loadFailed(LevelPlayAdError error) {
                if (bannerListener != null) bannerListener.onAdLoadFailed(error);
            }

            @Override
            protected void impression() {
                if (bannerListener != null) bannerListener.onAdDisplayed(info);
                super.impression();
            }

            @Override
            protected void displayFailed(LevelPlayAdError error) {
                if (bannerListener != null) bannerListener.onAdDisplayFailed(info, error);
            }

            @Override
            protected void clicked() {
                if (bannerListener != null) bannerListener.onAdClicked(info);
            }
        };
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) {
        this.bannerListener = listener;
    }

    public void loadAd() {
        unit.load();
    }

    /**
     * This does nothing in this stub, whereas the real view pauses its banner's auto refresh.
     */
    public void pauseAutoRefresh() {
    }

    public void destroy() {
        bannerListener = null;
        removeAllViews();
    }
}
