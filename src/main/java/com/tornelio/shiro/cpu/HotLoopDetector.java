/*
 * Lists threads whose total CPU time since they started exceeds 100 ms, using the thread
 * management bean.
 */
package com.tornelio.shiro.cpu;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class HotLoopDetector {
    public static void logHotThreads() {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Skips the scan entirely when per-thread CPU time cannot be measured or is turned off.
        if (!bean.isThreadCpuTimeSupported() || !bean.isThreadCpuTimeEnabled()) return;

        long[] threadIds = bean.getAllThreadIds();
        for (long id : threadIds) {
            // The bean returns -1 for a thread that ended after the id list was taken, so such ids
            // fall below the threshold.
            long cpuTime = bean.getThreadCpuTime(id);
            if (cpuTime > 100_000_000) { // 100ms CPU zamanı üstündeyse
                String threadName = findThreadNameById(id);
                System.out.println("[HotLoopDetector] High CPU usage thread: " + threadName + " (id=" + id + "), time=" + cpuTime + "ns");
            }
        }
    }

    private static String findThreadNameById(long id) {
        // Linear scan over a snapshot of live threads. A thread gone by now yields "unknown".
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getId() == id) {
                return thread.getName();
            }
        }
        return "unknown";
    }
}
