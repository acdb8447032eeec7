/*
 * A DbEngineRunnable that holds its caller only through a weak reference and skips the main-thread
 * step when the caller is gone, so a queued job does not keep its caller from being
 * garbage-collected.
 */
package com.obletec.utils.sqlite;

import java.lang.ref.WeakReference;

public class DbAllocableRunnable<T> extends DbEngineRunnable {
    //------------------------------------------------------------------------------------------------------------------
    // PROPERTIES
    //------------------------------------------------------------------------------------------------------------------

    protected WeakReference<T> caller;

    //------------------------------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    //------------------------------------------------------------------------------------------------------------------

    public void setCaller(T caller) {
        this.caller = new WeakReference<T>(caller);
    }

    /**
     * Returns null when no caller was set or when the caller has been collected.
     */
    public T getCaller() {
        if (caller != null) {
            return caller.get();
        } else {
            return null;
        }
    }

    public DbAllocableRunnable(T caller) {
        setCaller(caller);
    }

    //------------------------------------------------------------------------------------------------------------------
    // RUN
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void run() {
        super.run();
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void startOnMainThread() {
        // The check is made only when posting; runOnMainThread runs later, and getCaller can
        // return null by then.
        if (getCaller() != null) {
            super.startOnMainThread();
        }
    }

}
