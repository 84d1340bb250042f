/*
 * Starts the runtime once: the synchronized flag check turns later calls into no-ops, and the
 * world watcher, memory cleaner and thread monitor initialize in that order.
 */
package com.tornelio.shiro.runtime;

public final class ShiroRuntime {
    private static volatile boolean initialized = false;

    private ShiroRuntime() {}

    public static synchronized void init() {
        if(initialized) return;
       
        initialized = true;

        LifecycleWatcher.init();
        MemoryCleaner.init();
        ThreadMonitor.init();

        System.out.println("[ShiroRuntime] Core runtime initialized.");
    }
}
