/*
 * Reads system-wide CPU load and uses it to choose which of two caller-supplied cleanup tasks to
 * run.
 */
package com.tornelio.shiro.cpu;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

public class CPULoadAdaptiveCleaner {
    private static final OperatingSystemMXBean osBean =
            ManagementFactory.getOperatingSystemMXBean();

    public static void adaptiveCleanup(Runnable lightCleanup, Runnable heavyCleanup) {
        double load = getSystemCpuLoad();
        System.out.println("[CPULoadAdaptiveCleaner] Current CPU load: " + load);
        // Only a known load below 0.5 picks the heavy task. Loads of 0.5 and above, and the -1
        // returned when no reading exists, pick the light one.
        if (load >= 0 && load < 0.5) {
            System.out.println("[CPULoadAdaptiveCleaner] Running heavy cleanup.");
            heavyCleanup.run();
        } else {
            System.out.println("[CPULoadAdaptiveCleaner] Running light cleanup.");
            lightCleanup.run();
        }
    }

    /**
     * Returns a fraction from 0.0 to 1.0 from the com.sun bean, or -1 when that bean type is
     * absent or the call throws.
     */
    public static double getSystemCpuLoad() {
        try {
            if (!(osBean instanceof com.sun.management.OperatingSystemMXBean)) return -1;
            return ((com.sun.management.OperatingSystemMXBean) osBean).getSystemCpuLoad();
        } catch (Throwable e) {
            return -1;
        }
    }
}
