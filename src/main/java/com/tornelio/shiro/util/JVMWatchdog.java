package com.tornelio.shiro.util;

import com.tornelio.shiro.ModConfig;
import com.tornelio.shiro.ShiroMod;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import net.minecraft.class_310;

/*
Monitors idle time and heap usage, and triggers a hard cleanup once the
configured idle limit and heap usage threshold are both exceeded.
*/

public class JVMWatchdog implements Runnable {
    private final ModConfig config;
    private volatile long lastUsedTimestamp;

    public JVMWatchdog(ModConfig config) {
        this.config = config;
        this.lastUsedTimestamp = System.currentTimeMillis();
    }

    public void notifyActivity() {
        lastUsedTimestamp = System.currentTimeMillis();
    }

    @Override
    public void run() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        while (true) {
            try {
                Thread.sleep(1000);
                long now = System.currentTimeMillis();
                long idleMillis = now - lastUsedTimestamp;
                long idleLimitMillis = (long) (config.unusedClearMinutes * 60 * 1000);

                MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
                long usedHeap = heapUsage.getUsed();
                long maxHeap = heapUsage.getMax();
                double usageRatio = (double) usedHeap / maxHeap;

                if (idleMillis > idleLimitMillis && config.enableHardCleanup && usageRatio > config.hardCleanupThreshold) {
                    class_310.method_1551().execute(ShiroMod::hardCleanup);
                    notifyActivity();
                }

                if (config.logCleanupStats) {
                    System.out.printf("[JVMWatchdog] Heap usage: %.2f%%, Idle time: %.2f min%n",
                            usageRatio * 100.0, idleMillis / 60000.0);
                }

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
