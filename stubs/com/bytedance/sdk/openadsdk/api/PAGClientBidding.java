// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api): auction outcome of a client bid.
package com.bytedance.sdk.openadsdk.api;

public interface PAGClientBidding {

    void win(Double price);

    void loss(Double price, String reason, String winner);
}
