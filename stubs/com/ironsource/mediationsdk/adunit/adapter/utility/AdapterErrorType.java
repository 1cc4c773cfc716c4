// Stands in for IronSource's SDK (com.ironsource.mediationsdk.adunit.adapter.utility): the kind of a custom network's load failure.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public enum AdapterErrorType {
    /**
     * Only no fill here; the real enum has more kinds.
     */
    ADAPTER_ERROR_TYPE_NO_FILL
}
