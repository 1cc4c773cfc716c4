// Stands in for IronSource's SDK (com.ironsource.environment): the activity its demand-only ads show in.
package com.ironsource.environment;

import android.app.Activity;

public final class ContextProvider {

    private static final ContextProvider instance = new ContextProvider();
    private volatile Activity activity;

    private ContextProvider() {
    }

    public static ContextProvider getInstance() {
        return instance;
    }

    public void updateActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getCurrentActiveActivity() {
        return activity;
    }
}
