// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.nativeAd): the outcome of one native load.
package com.bytedance.sdk.openadsdk.api.nativeAd;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

public interface PAGNativeAdLoadListener extends PAGLoadListener<PAGNativeAd> {
}
