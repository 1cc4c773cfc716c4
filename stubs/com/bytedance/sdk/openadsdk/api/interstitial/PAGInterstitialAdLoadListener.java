// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.interstitial): the outcome of one an interstitial load.
package com.bytedance.sdk.openadsdk.api.interstitial;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

public interface PAGInterstitialAdLoadListener extends PAGLoadListener<PAGInterstitialAd> {
}
