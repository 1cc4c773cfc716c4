// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): the format a bid's creative renders as.
package com.velvovik.adapters.exchange.api.data;

public enum CreativeFormat {
    BANNER, INTERSTITIAL, VAST
}
