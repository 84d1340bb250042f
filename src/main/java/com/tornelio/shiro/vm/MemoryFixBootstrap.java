package com.tornelio.shiro.vm;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;

/**
 * Applies the memory fixes once at startup and then every 5 minutes.
 */
public class MemoryFixBootstrap implements ClientModInitializer {

    // A single scheduled executor to periodically run fixes
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ShiroVM-FixLoop");
        t.setDaemon(true);
        return t;
    });

    @Override
    public void onInitializeClient() {
        // Run once at startup
        try {
            ShiroVMFixer.runAllFixes();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Schedule periodic fixes (every 5 minutes)
        SCHEDULER.scheduleWithFixedDelay(() -> {
            try {
                ShiroVMFixer.runAllFixes();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, 5, 5, TimeUnit.MINUTES);
    }
}
