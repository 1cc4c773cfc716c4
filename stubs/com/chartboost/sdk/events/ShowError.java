// Stands in for Chartboost's ads SDK (com.chartboost.sdk.events): why a show failed.
package com.chartboost.sdk.events;

public class ShowError {

    public enum Code {
        INTERNAL, NO_CACHED_AD, AD_ALREADY_VISIBLE, INTERNET_UNAVAILABLE, SESSION_NOT_STARTED, PRESENTATION_FAILURE
    }

    private final Code code;
    private final Exception exception;

    public ShowError(Code code, Exception exception) {
        this.code = code;
        this.exception = exception;
    }

    public Code getCode() {
        return code;
    }

    public Exception getException() {
        return exception;
    }
}
