package com.velvovik.mediation;

import android.app.Activity;
import android.app.Application;

/**
 * Gives the application and, when one is resumed, the current activity.
 */
public interface ContextService {
    /**
     * Null when no activity is current.
     */
    Activity getActivityOrNull();

    /**
     * Null while no application is bound.
     */
    Application getApplication();
}
