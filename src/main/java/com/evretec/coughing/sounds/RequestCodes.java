/*
 * Counts up from 1000 atomically, so concurrent callers get different codes. The first call
 * returns 1001.
 */
package com.evretec.coughing.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one only once.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int nextCode() {
        return lastCode.incrementAndGet();
    }
}
