// Stands in for AppLovin's SDK (com.applovin.sdk): a loaded ad of the exchange.
package com.applovin.sdk;

public interface AppLovinAd {
}
