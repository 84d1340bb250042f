package com.tornelio.shiro.vm.low;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Prints the live, daemon and peak thread counts.
 */
public final class ThreadAuditor {
    private ThreadAuditor() {}

    public static void auditThreads() {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        System.out.println("[Shiro-VM] Threads: live=" + bean.getThreadCount()
                + ", daemon=" + bean.getDaemonThreadCount() + ", peak=" + bean.getPeakThreadCount());
    }
}
