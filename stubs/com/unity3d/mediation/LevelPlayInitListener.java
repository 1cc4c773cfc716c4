// Stands in for LevelPlay (com.unity3d.mediation): the outcome of its init.
package com.unity3d.mediation;

public interface LevelPlayInitListener {
    void onInitSuccess();

    void onInitFailed(LevelPlayInitError error);
}
