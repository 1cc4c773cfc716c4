// Stands in for IronSource's bidding API (com.unity3d.ironsourceads.banner): the events of a banner view.
package com.unity3d.ironsourceads.banner;

public interface BannerAdViewListener {
    void onBannerAdShown(BannerAdView bannerAd);

    void onBannerAdClicked(BannerAdView bannerAd);
}
