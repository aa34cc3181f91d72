/*
 * Keeps one process-wide atomic counter, so concurrent callers never get the same value.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so that a new PendingIntent never
 * reuses an older one with its old extras.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // Values run 1, 2, 3 and start again at 1 in a new process.
        return lastId.incrementAndGet();
    }
}
