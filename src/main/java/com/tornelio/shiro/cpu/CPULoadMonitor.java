/*
 * Logs a warning when the system CPU load read through CPULoadAdaptiveCleaner exceeds 0.8.
 */
package com.tornelio.shiro.cpu;

public class CPULoadMonitor {
    private static final double LOAD_THRESHOLD = 0.8; // %80 threshold

    public static void monitorCPULoad() {
        double load = CPULoadAdaptiveCleaner.getSystemCpuLoad();
        // An unavailable reading of -1 never passes this check, so it stays silent.
        if (load > LOAD_THRESHOLD) {
            System.out.println("[CPULoadMonitor] CPU load is high: " + load);
        }
    }
}
