// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.reward): the outcome of one a rewarded load.
package com.bytedance.sdk.openadsdk.api.reward;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

public interface PAGRewardedAdLoadListener extends PAGLoadListener<PAGRewardedAd> {
}
