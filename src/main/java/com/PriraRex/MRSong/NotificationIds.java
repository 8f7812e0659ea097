/*
 * Issues increasing ints from one static atomic counter, so callers on any thread never get the
 * same id.
 */
package com.PriraRex.MRSong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique in the process, for notifications and for the request codes of
 * PendingIntents, so two PendingIntents with equal intents do not replace each other.
 */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger(0);

    private NotificationIds() {
    }

    public static int nextId() {
        // The first id is 1; incrementAndGet keeps concurrent calls distinct.
        return lastId.incrementAndGet();
    }
}
