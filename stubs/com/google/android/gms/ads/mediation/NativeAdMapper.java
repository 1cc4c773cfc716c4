// Stands in for Google Mobile Ads (com.google.android.gms.ads.mediation): a mediated native ad: the assets the adapter maps onto it.
package com.google.android.gms.ads.mediation;

public class NativeAdMapper {

    private String headline;
    private String body;
    private String callToAction;
    private String advertiser;

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }
}
