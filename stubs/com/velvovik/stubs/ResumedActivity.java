// Part of the ad-network stand-ins in stubs/ (no SDK of its own): the activity a stand-in shows its ads in, the one
// given at its start or the last one resumed since.
package com.velvovik.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public final class ResumedActivity implements Application.ActivityLifecycleCallbacks {

    private volatile Activity activity;

    /** Follows the activities of the context's application; the context itself counts when it is an activity. */
    public ResumedActivity(Context context) {
        offer(context);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    /** Takes the context as the activity when it is one. */
    public void offer(Context context) {
        if (context instanceof Activity) activity = (Activity) context;
    }

    public Activity get() {
        return activity;
    }

    @Override
    public void onActivityResumed(Activity resumed) {
        activity = resumed;
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        if (activity == destroyed) activity = null;
    }

    @Override
    public void onActivityCreated(Activity a, Bundle state) {
    }

    @Override
    public void onActivityStarted(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle state) {
    }
}
