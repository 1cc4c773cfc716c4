// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api): the events every ad format reports.
package com.bytedance.sdk.openadsdk.api;

public interface PAGAdInteractionListener {

    void onAdShowed();

    void onAdClicked();

    void onAdDismissed();
}
