package com.ixlerel.dev2092.app92505;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes for pending intents, different for every call in the process.
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
