package com.velvovik.mediation.core;

import android.app.Activity;
import android.app.Application;

import com.velvovik.mediation.ContextService;
import com.velvovik.mediation.MediationTargeting;
import com.velvovik.mediation.MediationUserPrivacy;

/**
 * Context members of a mediation request. Declared in Java so they can be read both as
 * properties and through their getters.
 */
public interface MediationRequestContext {
    Application getContext();

    /**
     * Reads the activity without failing the request. Use requireUIContext where an activity is
     * mandatory.
     */
    Activity getUiContext();

    /**
     * The current activity, or null after the request was failed with code 13.
     */
    Activity requireUIContext();

    ContextService getContextService();

    MediationUserPrivacy getPrivacy();

    MediationTargeting getTargeting();

    String getUnitLabel();
}
