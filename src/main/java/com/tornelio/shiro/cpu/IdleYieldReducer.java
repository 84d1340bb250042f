package com.tornelio.shiro.cpu;

/**
 * Calls Thread.yield ten thousand times in a row on the calling thread.
 */
public class IdleYieldReducer {
    public static void reduceSpinning() {
        // Örnek: busy spin döngüyü azalt
        for (int i = 0; i < 10_000; i++) {
            Thread.yield();
        }
    }
}
