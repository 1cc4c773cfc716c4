// Stands in for AppLovin MAX (com.applovin.mediation): the revenue of a displayed MAX ad.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
