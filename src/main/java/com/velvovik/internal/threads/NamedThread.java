/*
 * A thread that keeps its name and passes anything its runnable throws to
 * AppServices.logThreadError instead of letting it escape run.
 */
package com.velvovik.internal.threads;

import com.velvovik.internal.services.AppServices;

public final class NamedThread extends Thread {

    public final String threadName;

    public NamedThread(Runnable runnable, String name, ThreadGroup group) {
        super(group, runnable, name);
        this.threadName = name;
    }

    @Override
    public void run() {
        try {
            super.run();
        } catch (Throwable e) {
            AppServices.logThreadError(threadName, e);
        }
    }
}
