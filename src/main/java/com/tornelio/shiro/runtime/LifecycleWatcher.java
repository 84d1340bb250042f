/*
 * Detects world changes by comparing, at the end of every client tick, the client's current
 * field_1687 value with the one seen on the last tick. A change calls onWorldLeave for the old
 * value first, then onWorldJoin for the new one. Leaving runs memory cleanup and then
 * orphan-thread handling.
 */
package com.tornelio.shiro.runtime;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_638;

public final class LifecycleWatcher {
    private static class_638 lastWorld = null;

    private LifecycleWatcher() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            class_638 current = class_310.method_1551().field_1687;
            // Reference comparison, so any new instance counts as a change.
            if(current != lastWorld) {
                if(lastWorld != null) {
                    onWorldLeave(lastWorld);
                }
                if(current != null) {
                    onWorldJoin(current);
                }
                lastWorld = current;
            }
        });
    }

    private static void onWorldJoin(class_638 world) {
        System.out.println("[Shiro] World joined: " + world.method_27983().method_29177());
    }

    private static void onWorldLeave(class_638 world) {
        System.out.println("[Shiro] World leaving, cleaning up...");
        MemoryCleaner.cleanAll();
        ThreadMonitor.killOrphanThreads();
    }
}
