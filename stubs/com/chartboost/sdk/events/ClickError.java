// Stands in for Chartboost's ads SDK (com.chartboost.sdk.events): why a click failed.
package com.chartboost.sdk.events;

public class ClickError {

    public enum Code {
        INTERNAL, URI_INVALID, URI_UNRECOGNIZED
    }

    private final Code code;

    public ClickError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
