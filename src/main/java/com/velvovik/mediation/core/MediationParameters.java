package com.velvovik.mediation.core;

import java.util.Set;

/**
 * Key-value parameters of a request, a unit or an ad. A null value removes its key.
 */
public interface MediationParameters {
    Object getParameter(String key);

    String getStrParameter(String key);

    /**
     * defaultValue covers a missing key; getLongParameter works the same way.
     */
    int getIntParameter(String key, int defaultValue);

    long getLongParameter(String key, long defaultValue);

    void setParameter(String key, Object value);

    Set<String> getParameterKeys();
}
