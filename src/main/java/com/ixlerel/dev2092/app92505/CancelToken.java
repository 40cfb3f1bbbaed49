package com.ixlerel.dev2092.app92505;

/**
 * Lets one thread ask a long job running on another to stop.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
