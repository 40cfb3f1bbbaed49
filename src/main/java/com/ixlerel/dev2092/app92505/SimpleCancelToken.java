/*
 * A one-way cancel flag: once set, isCancelled stays true for every thread.
 */
package com.ixlerel.dev2092.app92505;

public class SimpleCancelToken implements CancelToken {

    /**
     * volatile makes a cancel from one thread visible to another that polls isCancelled.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
