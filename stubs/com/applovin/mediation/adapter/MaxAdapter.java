// Stands in for AppLovin MAX (com.applovin.mediation.adapter): a mediated network's adapter, which MAX creates by
// class name and initialises before loading through it.
package com.applovin.mediation.adapter;

import android.content.Context;

public interface MaxAdapter {
    void initialize(Context context);
}
