/*
 * Samples system CPU load and caches the last valid reading in a public static field for later
 * reads.
 */
package com.tornelio.shiro.cpu;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class SystemCpuMonitor {
    private static final double CPU_THRESHOLD = 0.85; // %85 eşiği
    public static double currentCpuUsage = 0.0;

    public static void checkSystemCpu() {
        OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        double systemCpuLoad = osBean.getSystemCpuLoad();

        // Negative readings mean no value was available, so they leave the previous cached value
        // in place.
        if (systemCpuLoad >= 0) {
            currentCpuUsage = systemCpuLoad;
            if (systemCpuLoad > CPU_THRESHOLD) {
                // Sistem CPU yükü yüksek
                System.out.println("[SystemCpuMonitor] System CPU load is above threshold: " + systemCpuLoad);
            }
        }
    }

    /**
     * Returns 0.0 until the first successful checkSystemCpu call.
     */
    public static double getCpuUsage() {
        return currentCpuUsage;
    }
}
