// Stands in for InMobi's ads SDK (com.inmobi.ads): why a load failed.
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    /**
     * Only four codes here; the SDK's StatusCode enum has many more.
     */
    public enum StatusCode {
        NO_FILL,
        NETWORK_UNREACHABLE,
        REQUEST_TIMED_OUT,
        INTERNAL_ERROR
    }

    private final StatusCode statusCode;
    private final String message;

    public InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
