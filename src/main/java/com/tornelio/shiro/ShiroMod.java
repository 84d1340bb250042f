/*
 * Sets up the client-side mod at startup and runs a tiered memory-cleanup scheme.
 * onInitializeClient tries the agent, loads config, registers commands, overlays and a per-tick
 * CPU check, and test-zeroes one direct buffer. When autoStartMemoryThread is set, it also starts
 * a daemon monitor thread and a watchdog thread. The monitor loop queues minimumCleanup onto the
 * game's executor on each pass, runs mediumCleanup and two leak sweeps on its own thread once per
 * configured interval, and queues hardCleanup when heap use passes a threshold. The static running
 * flag, cleared by a shutdown hook, ends the loop, and hardCleanup reports back to the watchdog
 * through notifyWatchdogActivity.
 */
package com.tornelio.shiro;

import com.tornelio.shiro.agent.AgentLoader;
import com.tornelio.shiro.commands.MemCommand;
import com.tornelio.shiro.commands.MemDevCommand;
import com.tornelio.shiro.commands.ShiroCommand;
import com.tornelio.shiro.commands.ShiroDevCommand;
import com.tornelio.shiro.cpu.SystemCpuMonitor;
import com.tornelio.shiro.hooks.LowLevelCleanupHook;
import com.tornelio.shiro.natives.MemOps;
import com.tornelio.shiro.overlay.CPUOverlay;
import com.tornelio.shiro.overlay.MemoryOverlay;
import com.tornelio.shiro.runtime.ShiroRuntime;
import com.tornelio.shiro.util.DeepNullifier;
import com.tornelio.shiro.util.DirectBufferForceFree;
import com.tornelio.shiro.util.JVMWatchdog;
import com.tornelio.shiro.util.ShiroLimiterConfig;
import com.tornelio.shiro.vm.GCForcer;
import com.tornelio.shiro.vm.ThreadLocalFix;
import com.tornelio.shiro.vm.low.AWTEventQueueCleaner;
import com.tornelio.shiro.vm.low.AdvancedCleanupOps;
import com.tornelio.shiro.vm.low.ClassloaderLeakBreaker;
import com.tornelio.shiro.vm.low.FinalizerCleaner;
import com.tornelio.shiro.vm.low.HiddenCleanupOps;
import com.tornelio.shiro.vm.low.ObjectFieldZeroer;
import com.tornelio.shiro.vm.low.OffHeapReferenceCleaner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

public class ShiroMod implements ClientModInitializer {
    /**
     * Both stay null unless the memory thread is auto-started, so notifyWatchdogActivity does
     * nothing otherwise.
     */
    private static Thread watchdogThread;
    private static JVMWatchdog watchdog;
    
    /**
     * Volatile because the shutdown hook writes it and the monitor thread reads it on each loop
     * pass; once it is false, the loop exits at its next check.
     */
    public static volatile boolean running = true;
    /**
     * Read by the monitor thread and by every cleanup method, so it must be assigned before any of
     * them runs.
     */
    public static ModConfig config;

    @Override
    public void onInitializeClient() {
        // Inject agent (best-effort)
        AgentLoader.loadAgentIfRequired();

        // Load user configuration early
        config = ModConfig.load();

        ShiroRuntime.init();

        ShiroLimiterConfig.load();

        // Commands are added inside the Fabric callback, so they register whenever the client
        // command dispatcher is built rather than at this point.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            ShiroCommand.register(dispatcher);
            ShiroDevCommand.register(dispatcher);
            MemCommand.register(dispatcher);
            MemDevCommand.register(dispatcher);
        });

        // Register HUD overlays
        MemoryOverlay.register();
        CPUOverlay.register();

        // CPU check every client tick
        ClientTickEvents.END_CLIENT_TICK.register(client -> SystemCpuMonitor.checkSystemCpu());

        // A single startup probe of the native zeroing path over a 4096-byte direct buffer; any
        // Throwable, including a linkage error from the native side, is logged and initialization
        // continues.
        try {
            ByteBuffer b = ByteBuffer.allocateDirect(4096);
            MemOps.fastZero(b, 4096);
            System.out.println("[ShiroMod] Native memory zero success!");
        } catch (Throwable t) {
            System.err.println("[ShiroMod] Native memory zero failed: " + t.getMessage());
        }

        // Background memory monitor
        if (config.autoStartMemoryThread) {
            Thread memoryThread = new Thread(() -> {
                Runtime rt = Runtime.getRuntime();
                // Starting the medium timer at now delays the first medium cleanup by a full
                // interval, while lastHardCleanup at 0 lets a hard cleanup fire on the first pass
                // that crosses the threshold.
                long lastMediumCleanup = System.currentTimeMillis();
                long lastHardCleanup = 0L;

                while (running) {
                    try {
                        long now = System.currentTimeMillis();

                        // The game's objects are touched on the client thread only
                        if (config.enableMinimumCleanup) class_310.method_1551().execute(ShiroMod::minimumCleanup);

                        // The long literal makes the minutes-to-milliseconds product long, so 5
                        // minutes gives 300000 ms. Unlike the other levels, these steps run on the
                        // monitor thread itself.
                        if (config.enableMediumCleanup && (now - lastMediumCleanup) >= (config.mediumCleanupIntervalMinutes * 60_000L)) {
                            mediumCleanup();
                            OffHeapReferenceCleaner.cleanOrphaned();
                            ClassloaderLeakBreaker.breakLeaks();
                            lastMediumCleanup = now;
                        }

                        // Used heap is committed memory minus free memory, measured against
                        // maxMemory; for example, 3 GiB used of 4 GiB max gives 0.75.
                        long used = rt.totalMemory() - rt.freeMemory();
                        long max = rt.maxMemory();
                        double usageRatio = (double) used / max;
                        // A configured threshold above 0.90 is replaced by 0.60, not clamped to
                        // 0.90; for example, 0.95 becomes 0.60 while 0.85 is kept as it is.
                        double threshold = config.hardCleanupThreshold > 0.90 ? 0.60 : config.hardCleanupThreshold;

                        // All three conditions must hold: the feature is on, the ratio is above
                        // the threshold, and at least hardCleanupMinIntervalMillis has passed
                        // since the last queued hard cleanup.
                        if (config.enableHardCleanup && usageRatio > threshold && (now - lastHardCleanup) >= config.hardCleanupMinIntervalMillis) {
                            class_310.method_1551().execute(ShiroMod::hardCleanup);
                            lastHardCleanup = now;
                            // After queuing a hard cleanup, the thread pauses 20 seconds and skips
                            // the normal sleep, so the next pass, including the next minimum
                            // cleanup, starts only after that pause.
                            Thread.sleep(20_000L);
                            continue;
                        }

                        // This sleep also sets the pace of minimum cleanups, since one is queued
                        // on every pass.
                        Thread.sleep(config.minimumCleanupIntervalMillis);

                    } catch (InterruptedException e) {
                        // Restores the interrupt status; the loop ends only through the running
                        // flag.
                        Thread.currentThread().interrupt();
                    } catch (Exception ignored) {}
                }
            }, "Shiro-MemoryMonitor");

            // Daemon, so this thread does not keep the JVM alive at exit.
            memoryThread.setDaemon(true);
            memoryThread.start();

            // Watchdog
            watchdog = new JVMWatchdog(config);
            watchdogThread = new Thread(watchdog, "JVMWatchdogThread");
            watchdogThread.setDaemon(true);
            watchdogThread.start();

            // The hook only clears the flag; because the monitor is a daemon, it may be stopped
            // before it sees the change.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> running = false));
        }
    }

    public static void notifyWatchdogActivity() {
        // Does nothing when no watchdog was created, that is, when the memory thread was not
        // started.
        if (watchdog != null) watchdog.notifyActivity();
    }

    // ────────────────────────────────────────────────────────────────
    // CLEANUP LEVELS
    // ────────────────────────────────────────────────────────────────

    public static void minimumCleanup() {
        // Queued onto the game's executor by the monitor thread; every Exception is swallowed, so
        // one failing step silently ends the rest of the pass.
        try {
            class_310 mc = class_310.method_1551();
            if (config.clearParticlesDuringCleanup && mc.field_1713 != null) {
                // Deep-clears each List-typed field declared by the object in field_1713; only
                // that object's own class is scanned, not its superclasses.
                for (Field f : mc.field_1713.getClass().getDeclaredFields()) {
                    if (List.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object val = f.get(mc.field_1713);
                        if (val instanceof List) DeepNullifier.deepClearList((List) val);
                    }
                }
            }
            mc.method_1531().method_4622();
            try {
                ByteBuffer b = ByteBuffer.allocateDirect(4096);
                MemOps.fastZero(b, 4096);
            } catch (Throwable ignored) {}
        } catch (Exception ignored) {}
    }

    /**
     * Runs on the monitor thread and asks for a collection before delegating to GCForcer.
     */
    public static void mediumCleanup() {
        System.gc();
        GCForcer.forceGCHard();
    }

    /**
     * Every step runs in order inside one try, so an exception in any step skips all later steps.
     */
    public static void hardCleanup() {
        try {
            class_310 mc = class_310.method_1551();
            if (mc.method_1483() != null) {
                mc.method_1483().method_4881();
            }

            if (config.clearParticlesDuringCleanup && mc.field_1713 != null) {
                for (Field f : mc.field_1713.getClass().getDeclaredFields()) {
                    if (List.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object val = f.get(mc.field_1713);
                        if (val instanceof List) DeepNullifier.deepClearList((List) val);
                    }
                }
            }
            mc.method_1531().method_4622();

            // Clear the first map held by the world renderer's chunk manager
            Field chunkManagerField = null;
            // Matches by simple type name, so the first declared field whose type is named
            // ChunkManager is taken.
            for (Field f : mc.field_1769.getClass().getDeclaredFields()) {
                if (f.getType().getSimpleName().equals("ChunkManager")) {
                    chunkManagerField = f;
                    break;
                }
            }
            if (chunkManagerField != null) {
                chunkManagerField.setAccessible(true);
                Object chunkManager = chunkManagerField.get(mc.field_1769);
                if (chunkManager != null) {
                    for (Field sub : chunkManager.getClass().getDeclaredFields()) {
                        // Because of the break, only the first Map-typed field of that object is
                        // cleared.
                        if (Map.class.isAssignableFrom(sub.getType())) {
                            sub.setAccessible(true);
                            DeepNullifier.deepClearMap((Map<?, ?>) sub.get(chunkManager));
                            break;
                        }
                    }
                }
            }

            // Glyph cache of the text renderer (optional)
            try {
                // getDeclaredField finds these readable names only if the runtime class declares
                // fields so named; otherwise NoSuchFieldException skips just this block, while any
                // other exception reaches the outer catch.
                Field textRendererField = class_310.class.getDeclaredField("textRenderer");
                textRendererField.setAccessible(true);
                Object textRenderer = textRendererField.get(mc);
                if (textRenderer != null) {
                    Field glyphCacheField = textRenderer.getClass().getDeclaredField("glyphCache");
                    glyphCacheField.setAccessible(true);
                    Object glyphCache = glyphCacheField.get(textRenderer);
                    if (glyphCache instanceof Map) DeepNullifier.deepClearMap((Map) glyphCache);
                }
            } catch (NoSuchFieldException | IllegalAccessException ignored) {}

            // Advancements (optional)
            try {
                Field advancementHandlerField = class_310.class.getDeclaredField("advancementHandler");
                advancementHandlerField.setAccessible(true);
                Object advancementHandler = advancementHandlerField.get(mc);
                if (advancementHandler != null) {
                    Field advancementsField = advancementHandler.getClass().getDeclaredField("advancements");
                    advancementsField.setAccessible(true);
                    Object advancements = advancementsField.get(advancementHandler);
                    if (advancements instanceof Map) DeepNullifier.deepClearMap((Map) advancements);
                }
            } catch (NoSuchFieldException | IllegalAccessException ignored) {}

            ThreadLocalFix.nukeCurrentThreadLocals();

            // Three collection requests spaced 50 ms apart, which holds the calling thread for at
            // least 150 ms.
            for (int i = 0; i < 3; i++) {
                System.gc();
                try { Thread.sleep(50L); } catch (InterruptedException ignored) {}
            }

            try {
                // A 1-byte direct buffer is allocated and handed to DirectBufferForceFree; a
                // failure in either step is ignored.
                ByteBuffer dummy = ByteBuffer.allocateDirect(1);
                DirectBufferForceFree.forceFree(dummy);
            } catch (Throwable ignored) {}

            OffHeapReferenceCleaner.cleanOrphaned();
            ClassloaderLeakBreaker.breakLeaks();
            ObjectFieldZeroer.zeroLargeFields(ShiroRuntime.class);
            HiddenCleanupOps.runLowLevelCleanups();
            AdvancedCleanupOps.run();
            FinalizerCleaner.drainFinalizerQueue();
            AWTEventQueueCleaner.clean();
            LowLevelCleanupHook.run();

        } catch (Exception ignored) {}

        // This call sits outside the try, so the watchdog is told of activity even if a step
        // threw.
        notifyWatchdogActivity();
    }
}
