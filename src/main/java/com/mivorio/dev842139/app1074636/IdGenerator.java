package com.mivorio.dev842139.app1074636;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so one PendingIntent does not replace
 * another.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // Atomic, so two threads never get the same code. The first code is 1.
        return lastId.incrementAndGet();
    }
}
