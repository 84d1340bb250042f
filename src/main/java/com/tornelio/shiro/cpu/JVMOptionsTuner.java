/*
 * Sets a system property when the system CPU load reading exceeds 0.75.
 */
package com.tornelio.shiro.cpu;

public class JVMOptionsTuner {
    public static void adjustJVMOptions() {
        double cpuLoad = CPULoadAdaptiveCleaner.getSystemCpuLoad();
        // An unavailable reading of -1 never exceeds the threshold, so nothing changes in that
        // case.
        if (cpuLoad > 0.75) {
            System.out.println("[JVMOptionsTuner] High load detected, adjusting JVM options...");
            // Örnek olarak minimal JVM ayarı değişikliği:
            System.setProperty("java.awt.headless", "true"); // örnek
        }
    }
}
