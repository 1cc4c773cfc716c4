// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): a failure to render a bid, with the
// OpenRTB loss reason code that the loss notice reports for it.
package com.velvovik.adapters.exchange.api.exceptions;

public class ExchangeException extends Exception {

    /** OpenRTB loss reason 3: invalid bid response. */
    public static final int INVALID_BID_RESPONSE = 3;

    private final int lossPrice;

    public ExchangeException(String message, int lossPrice) {
        super(message);
        this.lossPrice = lossPrice;
    }

    /** The OpenRTB loss reason code. */
    public int getLossPrice() {
        return lossPrice;
    }
}
