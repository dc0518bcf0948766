package com.music.SalmanKhanSongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-unique request codes, so no PendingIntent comes back with an earlier one's extras. */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
