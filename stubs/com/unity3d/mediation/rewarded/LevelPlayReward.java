// Stands in for LevelPlay (com.unity3d.mediation.rewarded): the reward of a rewarded ad.
package com.unity3d.mediation.rewarded;

/**
 * Carries no name or amount, unlike LevelPlay's reward, which has both.
 */
public class LevelPlayReward {
}
