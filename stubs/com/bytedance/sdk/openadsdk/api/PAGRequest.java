// Stands in for Pangle's ads SDK (com.bytedance.sdk.openadsdk.api): the request of one load.
package com.bytedance.sdk.openadsdk.api;

public class PAGRequest {

    private String adString;

    /** The bid payload to load instead of a plain placement request. */
    public void setAdString(String adString) {
        this.adString = adString;
    }

    public String getAdString() {
        return adString;
    }
}
