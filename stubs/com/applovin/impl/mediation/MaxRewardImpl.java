// Stands in for AppLovin MAX's internals (com.applovin.impl.mediation): a reward.
package com.applovin.impl.mediation;

import com.applovin.mediation.MaxReward;

public final class MaxRewardImpl implements MaxReward {

    private MaxRewardImpl() {
    }

    public static MaxReward createDefault() {
        return new MaxRewardImpl();
    }
}
