// Stands in for AppLovin MAX (com.applovin.mediation.adapter): the errors a mediated network's adapter reports.
package com.applovin.mediation.adapter;

import com.applovin.impl.mediation.MaxErrorImpl;

public class MaxAdapterError extends MaxErrorImpl {
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No Fill");
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError(-1, "Internal Error");
    public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError(-2, "Invalid Configuration");
    public static final MaxAdapterError AD_EXPIRED = new MaxAdapterError(-3, "Ad Expired");
    public static final MaxAdapterError AD_DISPLAY_FAILED = new MaxAdapterError(-4, "Ad Display Failed");

    private final int thirdPartyErrorCode;
    private final String thirdPartyErrorMessage;

    public MaxAdapterError(int code, String message, int thirdPartyErrorCode, String thirdPartyErrorMessage) {
        super(code, message);
        this.thirdPartyErrorCode = thirdPartyErrorCode;
        this.thirdPartyErrorMessage = thirdPartyErrorMessage;
    }

    private MaxAdapterError(int code, String message) {
        this(code, message, 0, "");
    }

    public int getThirdPartyErrorCode() {
        return thirdPartyErrorCode;
    }

    public String getThirdPartyErrorMessage() {
        return thirdPartyErrorMessage;
    }
}
