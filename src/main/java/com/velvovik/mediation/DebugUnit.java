package com.velvovik.mediation;

/**
 * Anything that writes logs under its own tag. Declared in Java so the tag can be read both as
 * logTag and as getLogTag().
 */
public interface DebugUnit {
    /**
     * Prefix of log lines, as in "Service: ...".
     */
    String getLogTag();
}
