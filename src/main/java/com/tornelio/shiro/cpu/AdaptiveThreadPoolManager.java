/*
 * Turns a CPU load fraction into a target thread count, clamped to the bounds the wrapped
 * WorkerThreadManager reports, and passes that count on to it.
 */
package com.tornelio.shiro.cpu;

public class AdaptiveThreadPoolManager {

    private final WorkerThreadManager workerThreadManager;

    public AdaptiveThreadPoolManager(int initialThreads, int maxThreads) {
        workerThreadManager = new WorkerThreadManager(initialThreads, maxThreads);
    }

    public void adjustThreadPool(double cpuLoad) {
        // Example logic: adjust thread pool based on CPU load
        int newThreadCount = (int)(cpuLoad * 10); // Example: 1 thread per 10% load
        int maxThreads = workerThreadManager.getMaxThreads();
        // Clamped to the range 1 to maxThreads: a load of 0.45 gives 4, and an unavailable reading
        // of -1 gives -10, which becomes 1.
        int adjustedCount = Math.max(1, Math.min(newThreadCount, maxThreads));
        workerThreadManager.adjustThreadPool(adjustedCount);
        System.out.println("[AdaptiveThreadPoolManager] Adjusted thread pool size to: " + adjustedCount);
    }
}
