// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api): the outcome of one load.
package com.bytedance.sdk.openadsdk.api;

public interface PAGLoadListener<T> {

    void onAdLoaded(T ad);

    void onError(int code, String message);
}
