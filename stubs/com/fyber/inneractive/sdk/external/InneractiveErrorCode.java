// Stands in for DT Exchange's ads SDK (com.fyber.inneractive.sdk.external): why an ad request failed.
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode {
    NO_FILL,
    SDK_NOT_INITIALIZED,
    SDK_NOT_INITIALIZED_OR_CONFIG_ERROR,
    UNKNOWN_APP_ID,
    INVALID_INPUT,
    ERROR_CONFIGURATION_MISMATCH,
    ERROR_CONFIGURATION_NO_SUCH_SPOT,
    SPOT_DISABLED,
    UNSUPPORTED_SPOT,
    CONNECTION_TIMEOUT,
    CONNECTION_ERROR,
    LOAD_TIMEOUT,
    IN_FLIGHT_TIMEOUT,
    SERVER_INTERNAL_ERROR,
    UNSPECIFIED
}
