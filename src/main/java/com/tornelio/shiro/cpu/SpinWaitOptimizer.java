/*
 * Parks the calling thread for a pause that doubles with each iteration, bounded by an upper
 * limit.
 */
package com.tornelio.shiro.cpu;

import java.util.concurrent.locks.LockSupport;

public class SpinWaitOptimizer {
    private static final long MAX_PARK_NANOS = 100_000; // örnek olarak 100 mikro saniye

    public static void adaptiveSpinWait(int iteration) {
        // Iteration sayısı arttıkça park süresini artır
        long parkTime = (1L << Math.min(iteration, 10)) * 10L; // 10ns başlangıç
        if (parkTime > MAX_PARK_NANOS) {
            parkTime = MAX_PARK_NANOS;
        }
        LockSupport.parkNanos(parkTime);
    }
}
