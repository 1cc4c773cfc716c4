// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.open): the outcome of one an app open load.
package com.bytedance.sdk.openadsdk.api.open;

import com.bytedance.sdk.openadsdk.api.PAGLoadListener;

public interface PAGAppOpenAdLoadListener extends PAGLoadListener<PAGAppOpenAd> {
}
