// Stands in for LevelPlay (com.unity3d.mediation.impression): hears the impression of every ad.
package com.unity3d.mediation.impression;

public interface LevelPlayImpressionDataListener {
    void onImpressionSuccess(LevelPlayImpressionData impressionData);
}
