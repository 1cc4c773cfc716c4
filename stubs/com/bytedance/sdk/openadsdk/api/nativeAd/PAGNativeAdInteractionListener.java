// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.nativeAd): events of a shown native ad.
package com.bytedance.sdk.openadsdk.api.nativeAd;

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener;

public interface PAGNativeAdInteractionListener extends PAGAdInteractionListener {
}
