/*
 * An atomic counter starting at 1 hands out the next int on each call, from any thread.
 */
package com.briritra.hazemsadeer;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ within the process, so PendingIntents do not replace each other. */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    public static int nextId() {
        return next.getAndIncrement();
    }
}
