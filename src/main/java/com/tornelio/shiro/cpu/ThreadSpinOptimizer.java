/*
 * Issues a single spin-wait hint on the calling thread and returns immediately.
 */
package com.tornelio.shiro.cpu;

public class ThreadSpinOptimizer {
    public static void optimize() {
        // Java 9+ Thread.onSpinWait kullanılabilirse özel JVM optimizasyonu sağlar
        Thread.onSpinWait();
    }
}
