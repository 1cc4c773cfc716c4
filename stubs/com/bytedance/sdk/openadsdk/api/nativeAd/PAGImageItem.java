// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api.nativeAd): an image asset of a native ad.
package com.bytedance.sdk.openadsdk.api.nativeAd;

public class PAGImageItem {

    private final String imageUrl;

    public PAGImageItem(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
