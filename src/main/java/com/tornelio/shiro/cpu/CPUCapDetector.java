/*
 * Guesses whether the CPU is throttled by timing a fixed arithmetic loop against a wall-clock
 * limit.
 */
package com.tornelio.shiro.cpu;

public class CPUCapDetector {
    public static boolean isCPULimited() {
        // Simple heuristic: measure a small workload and check if duration exceeds threshold
        long start = System.nanoTime();
        double dummy = 0;
        // Takes one million square roots, and the elapsed nanoseconds are the only result that
        // matters.
        for (int i = 0; i < 1_000_000; i++) {
            dummy += Math.sqrt(i);
        }
        long duration = System.nanoTime() - start;
        if (dummy == -1.0) { // prevent JIT optimization removing loop
            System.out.print(""); // dummy usage
        }
        // For example, a loop taking 14,000,000 ns returns true and logs, while 6,000,000 ns
        // returns false silently.
        boolean capped = duration > 10_000_000; // threshold in ns (10ms)
        if (capped) {
            System.out.println("[CPUCapDetector] System might be CPU-bound. Duration: " + duration + " ns");
        }
        return capped;
    }
}
