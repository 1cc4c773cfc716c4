// Stands in for Google Mobile Ads (com.google.android.gms.ads): what filled a load: the response id and, for a mediated ad, the adapter's class name and credentials.
package com.google.android.gms.ads;

import android.os.Bundle;

public class ResponseInfo {

    private final String responseId;
    private final String adapterClassName;
    private final Bundle credentials;

    ResponseInfo(String responseId, String adapterClassName, Bundle credentials) {
        this.responseId = responseId;
        this.adapterClassName = adapterClassName;
        this.credentials = credentials;
    }

    public String getResponseId() {
        return responseId;
    }

    /** The class of the adapter that filled the load; null for Google's own ad. */
    public String getMediationAdapterClassName() {
        return adapterClassName;
    }

    /** The filling adapter's response; null for Google's own ad. */
    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return adapterClassName == null ? null : new AdapterResponseInfo(credentials);
    }
}
