/*
 * Wraps two native methods: one pins the calling thread to a CPU mask, the other sets its
 * scheduling policy and priority. Both wrappers return false when the native side is missing or
 * fails. The first public call probes once by invoking the affinity method with mask 0 and caches
 * the result in nativeAvailable; any later native failure turns that flag off for the rest of the
 * run. The ThreadFactory applies the mask and policy inside each new thread before its task
 * starts, because both calls act only on the current thread.
 */
package com.tornelio.shiro.os;

import com.tornelio.shiro.natives.NativeLoader;

import java.util.Objects;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ThreadAffinityController {
    private static final Logger LOG = Logger.getLogger(ThreadAffinityController.class.getName());

    static {
        // Loading happens in the static initializer so the native methods can link on first use; a
        // load failure is only logged at FINE, and the probe then finds the methods missing.
        try {
            NativeLoader.load();
            LOG.fine("NativeLoader invoked for ThreadAffinityController.");
        } catch (Throwable t) {
            LOG.log(Level.FINE, "Native loader not available at startup: " + t.getMessage());
        }
    }

    /**
     * Both flags are written inside the synchronized probe, and nativeAvailable is also cleared
     * without the lock when a native call throws, hence volatile.
     */
    private static volatile boolean nativeAvailable = false;
    private static volatile boolean checkedNative = false;

    private ThreadAffinityController() {}

    private static native boolean nativeSetCurrentThreadAffinity(long cpuMask);
    private static native boolean nativeSetCurrentThreadScheduling(int policy, int priority);

    /**
     * Runs the probe at most once: checkedNative is set before probing, so a failed probe is never
     * retried.
     */
    private static synchronized void ensureNativeAvailability() {
        if (checkedNative) return;
        checkedNative = true;

        try {
            // The probe's own return value decides availability, so a native that returns false
            // for mask 0 also disables every later call.
            nativeAvailable = nativeSetCurrentThreadAffinity(0L);
        } catch (UnsatisfiedLinkError | NoSuchMethodError e) {
            nativeAvailable = false;
            LOG.log(Level.FINE, "Affinity native methods not present: " + e.getMessage());
        } catch (Throwable e) {
            nativeAvailable = false;
            LOG.log(Level.WARNING, "Affinity native probe failed: " + e.getMessage(), e);
        }
    }

    public static boolean setCurrentThreadAffinity(long cpuMask) {
        ensureNativeAvailability();
        if (!nativeAvailable) return false;
        try {
            return nativeSetCurrentThreadAffinity(cpuMask);
        } catch (Throwable e) {
            // A throwing native call disables both wrappers for the rest of the run, not just
            // affinity.
            nativeAvailable = false;
            LOG.log(Level.WARNING, "Failed to set thread affinity: " + e.getMessage(), e);
            return false;
        }
    }

    public static boolean setCurrentThreadScheduling(SchedulerPolicy policy, int priority) {
        // A null policy throws NullPointerException before any probe takes place.
        Objects.requireNonNull(policy);
        ensureNativeAvailability();
        if (!nativeAvailable) return false;
        try {
            return nativeSetCurrentThreadScheduling(policy.getPolicy(), priority);
        } catch (Throwable e) {
            nativeAvailable = false;
            LOG.log(Level.WARNING, "Failed to set thread scheduling: " + e.getMessage(), e);
            return false;
        }
    }

    public static long cpuMaskFor(int cpuIndex) {
        // Uses the same bit layout as CpuMask, so index 3 gives 8.
        if (cpuIndex < 0 || cpuIndex >= 64) throw new IllegalArgumentException("cpuIndex out of range: " + cpuIndex);
        return 1L << cpuIndex;
    }

    public static ThreadFactory affinitizedFactory(long cpuMask, SchedulerPolicy policy, int priority, String namePrefix) {
        return new AffinitizedThreadFactory(cpuMask, policy, priority, namePrefix);
    }

    private static class AffinitizedThreadFactory implements ThreadFactory {
        private final long cpuMask;
        private final SchedulerPolicy policy;
        private final int priority;
        private final String namePrefix;
        private final AtomicInteger counter = new AtomicInteger();

        AffinitizedThreadFactory(long cpuMask, SchedulerPolicy policy, int priority, String namePrefix) {
            this.cpuMask = cpuMask;
            this.policy = policy;
            this.priority = priority;
            // A null or empty prefix falls back to shiro-thread, so threads are named
            // shiro-thread-1, shiro-thread-2 and so on.
            this.namePrefix = namePrefix == null || namePrefix.isEmpty() ? "shiro-thread" : namePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            final String name = namePrefix + "-" + counter.incrementAndGet();
            Runnable wrapper = () -> {
                try {
                    // A zero mask skips pinning and a null policy skips scheduling; the boolean
                    // results are ignored and any exception is logged, so the task always runs.
                    if (cpuMask != 0L) {
                        setCurrentThreadAffinity(cpuMask);
                    }
                    if (policy != null) {
                        setCurrentThreadScheduling(policy, priority);
                    }
                } catch (Throwable t) {
                    LOG.log(Level.FINE, "Affinity/scheduling failed for " + name + ": " + t.getMessage());
                }
                r.run();
            };
            Thread t = new Thread(wrapper, name);
            // Threads are non-daemon, so a running one keeps the JVM alive; uncaught task
            // exceptions are logged at SEVERE.
            t.setDaemon(false);
            t.setUncaughtExceptionHandler(defaultHandler());
            return t;
        }

        private Thread.UncaughtExceptionHandler defaultHandler() {
            return (th, ex) -> LOG.log(Level.SEVERE, "Uncaught in " + th.getName(), ex);
        }
    }
}
