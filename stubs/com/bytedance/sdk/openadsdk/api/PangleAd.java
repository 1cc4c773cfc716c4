// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api): what every loaded ad offers.
package com.bytedance.sdk.openadsdk.api;

public interface PangleAd {

    /** Extra facts about the ad: "tag_id" (its creative) and, for a bidding placement, "price". */
    Object getExtraInfo(String key);
}
