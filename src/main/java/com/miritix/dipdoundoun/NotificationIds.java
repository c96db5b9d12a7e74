/*
 * Counts up from 1 with an atomic counter, so concurrent calls never get the same id until the int
 * wraps past Integer.MAX_VALUE.
 */
package com.miritix.dipdoundoun;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique request codes for the app's PendingIntents.
 */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIds() {
    }

    /** A new id, one higher than the last. */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
