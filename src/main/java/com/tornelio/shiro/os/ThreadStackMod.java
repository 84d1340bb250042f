/*
 * During mod initialization, logs the current thread's stack size as reported by
 * ThreadStackManager, which is -1 without the native side. It then starts one thread with the
 * minimum 128 KiB stack that only prints a message, and logs the handle returned.
 */
package com.tornelio.shiro.os;

import net.fabricmc.api.ModInitializer;

public class ThreadStackMod implements ModInitializer {

    @Override
    public void onInitialize() {
        System.out.println("[ThreadStackMod] Initializing ThreadStack module...");

        long stackSize = ThreadStackManager.getCurrentThreadStackSize();
        System.out.println("[ThreadStackMod] Current thread stack size (approx): " + stackSize);

        Runnable task = () -> {
            System.out.println("[ThreadStackMod] Runnable running on custom stack thread.");
        };

        // The printed value is the native result, a Java thread id, or -1 if no thread started.
        long threadHandle = ThreadStackManager.createThreadWithStack(task, ThreadStackManager.MIN_STACK_SIZE);
        System.out.println("[ThreadStackMod] Created thread with id: " + threadHandle);

        System.out.println("[ThreadStackMod] ThreadStack module initialized.");
    }
}
