// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.banner): events of a shown banner.
package com.bytedance.sdk.openadsdk.api.banner;

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener;

public interface PAGBannerAdInteractionListener extends PAGAdInteractionListener {
}
