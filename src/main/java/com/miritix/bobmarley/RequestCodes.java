/*
 * Hands out request codes from one process-wide atomic counter, so callers on different threads
 * never share a code; the first is 1.
 */
package com.miritix.bobmarley;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so no two PendingIntents of this
 * process match each other.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
