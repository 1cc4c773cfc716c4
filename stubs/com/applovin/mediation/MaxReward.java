// Stands in for AppLovin MAX (com.applovin.mediation): a reward earned by a rewarded ad.
package com.applovin.mediation;

public interface MaxReward {
}
