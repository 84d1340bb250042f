/*
 * A pool of daemon worker threads whose size is set directly or from the CPU load: the busier
 * the CPU, the fewer workers, leaving room for the game.
 */
package com.tornelio.shiro.cpu;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkerThreadManager {
    private static final AtomicInteger threadCounter = new AtomicInteger();

    private final ThreadPoolExecutor pool;
    private final int maxThreads;

    public WorkerThreadManager(int initialThreads, int maxThreads) {
        this.maxThreads = Math.max(1, maxThreads);
        int size = clamp(initialThreads);
        pool = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "Shiro-Worker-" + threadCounter.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        pool.prestartAllCoreThreads();
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void adjustThreadPool(int threadCount) {
        int size = clamp(threadCount);
        // The core size may never exceed the maximum, so the order depends on the direction
        if (size > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(size);
            pool.setCorePoolSize(size);
        } else {
            pool.setCorePoolSize(size);
            pool.setMaximumPoolSize(size);
        }
        pool.prestartAllCoreThreads();
        System.out.println("[WorkerThreadManager] Worker pool size set to: " + size);
    }

    /**
     * A load of 0.0 to 1.0 leaves (1 - load) of maxThreads working; -1 (unknown) keeps the size.
     */
    public void adjustThreadPool(double cpuLoad) {
        if (cpuLoad < 0) return;
        adjustThreadPool((int) Math.round((1.0 - Math.min(cpuLoad, 1.0)) * maxThreads));
    }

    private int clamp(int threadCount) {
        return Math.max(1, Math.min(threadCount, maxThreads));
    }
}
