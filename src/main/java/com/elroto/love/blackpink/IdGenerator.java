/*
 * Issues process-wide, increasing ints from one atomic counter, so concurrent callers get distinct
 * values; the first is 1001.
 */
package com.elroto.love.blackpink;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process lives, such as PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int nextId() {
        // Past Integer.MAX_VALUE the counter wraps around to negative values.
        return lastId.incrementAndGet();
    }
}
