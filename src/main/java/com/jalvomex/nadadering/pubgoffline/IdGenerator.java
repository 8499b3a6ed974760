package com.jalvomex.nadadering.pubgoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. They start from the clock so that codes held by PendingIntents of
 * an earlier process are not handed out again.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
