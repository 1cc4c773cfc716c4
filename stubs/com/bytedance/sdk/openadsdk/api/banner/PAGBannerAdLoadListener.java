// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.banner): the outcome of one banner load.
package com.bytedance.sdk.openadsdk.api.banner;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

public interface PAGBannerAdLoadListener extends PAGLoadListener<PAGBannerAd> {
}
