// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.open): events of a shown an app open ad.
package com.bytedance.sdk.openadsdk.api.open;

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener;

public interface PAGAppOpenAdInteractionListener extends PAGAdInteractionListener {
}
