/*
 * Wraps the thread management bean to report per-thread CPU time in nanoseconds, with -1 when
 * measurement is unavailable.
 */
package com.tornelio.shiro.cpu;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class ThreadCpuTracker {
    private final ThreadMXBean threadMXBean;

    public ThreadCpuTracker() {
        this.threadMXBean = ManagementFactory.getThreadMXBean();
    }

    /**
     * Belirli bir thread ID için CPU zamanını alır.
     * Eğer thread CPU zamanı takibi desteklenmiyorsa -1 döner.
     */
    public long getThreadCpuTime(long threadId) {
        if (!threadMXBean.isThreadCpuTimeSupported() || !threadMXBean.isThreadCpuTimeEnabled()) {
            return -1;
        }
        // The bean also returns -1 for an id whose thread is no longer alive.
        return threadMXBean.getThreadCpuTime(threadId);
    }

    /**
     * Aktif thread için CPU zamanını alır.
     */
    public long getCurrentThreadCpuTime() {
        // Goes through the same support and enabled checks as getThreadCpuTime.
        return getThreadCpuTime(Thread.currentThread().getId());
    }
}
