// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.interstitial): events of a shown an interstitial ad.
package com.bytedance.sdk.openadsdk.api.interstitial;

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener;

public interface PAGInterstitialAdInteractionListener extends PAGAdInteractionListener {
}
