package org.zenterel.framework.core.hs;

import java.util.concurrent.atomic.AtomicLong;

public class TrackingSequence {
    private static final AtomicLong sequence = new AtomicLong();

    /**
     * The prefix followed by a number that no other call in this process gets.
     */
    public static String getSequence(String prefix) {
        return prefix + sequence.incrementAndGet();
    }
}
