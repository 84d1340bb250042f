/*
 * Registers the client command mem with the subcommands clean and hud. Bare mem only replies with
 * a fixed message, and hud flips the imported overlay's ENABLED flag. clean is limited to once per
 * ten seconds through the shared lastCleanTime. It reports heap use, then runs config reload,
 * hardCleanup, heap shrinking and a GC request. After a short wait it reports heap use again,
 * along with the difference.
 */
package com.tornelio.shiro.commands;

import com.tornelio.shiro.ModConfig;
import com.tornelio.shiro.ShiroMod;
import com.tornelio.shiro.overlay.MemoryOverlay;
import com.tornelio.shiro.vm.low.HeapShrinker;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

public class MemCommand {
    /**
     * Starts at 0, so the first clean after load is never throttled. Every clean invocation shares
     * this value.
     */
    private static long lastCleanTime = 0;
    private static final long COOLDOWN_MILLIS = 10_000;

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("mem")
                .executes(context -> {
                    context.getSource().sendFeedback(class_2561.method_43470("Mem Command Registered"));
                    return 1;
                })
                .then(ClientCommandManager.literal("clean")
                        .executes(MemCommand::executeClean)
                )
                .then(ClientCommandManager.literal("hud")
                        .executes(MemCommand::executeHudToggle)
                )
        );
    }

    private static int executeClean(CommandContext<FabricClientCommandSource> context) {
        long now = System.currentTimeMillis();
        long timeSinceLast = now - lastCleanTime;

        // The remaining seconds are truncated. For example, 3,200 ms after the last clean leaves
        // 6,800 ms and shows 6. Less than one second left truncates to 0, which is shown as 1.
        if (timeSinceLast < COOLDOWN_MILLIS) {
            long secondsLeft = (COOLDOWN_MILLIS - timeSinceLast) / 1000;
            long shownSeconds = secondsLeft <= 0 ? 1 : secondsLeft;
            context.getSource().sendFeedback(class_2561.method_43470(
                    String.format("Please wait %d second%s before cleaning again.", shownSeconds, shownSeconds == 1 ? "" : "s")
            ));
            // Returning 0 gives Brigadier a zero result. lastCleanTime is left unchanged, so a
            // rejected call does not extend the wait.
            return 0;
        }

        // Stamped before any cleanup step runs, so the cooldown applies even if a later step
        // throws.
        lastCleanTime = now;

        Runtime runtime = Runtime.getRuntime();

        long totalMemBefore = runtime.totalMemory();
        long freeMemBefore = runtime.freeMemory();
        long usedMemBefore = totalMemBefore - freeMemBefore;
        long maxMem = runtime.maxMemory();

        context.getSource().sendFeedback(class_2561.method_43470(
                String.format("Memory Usage before cleanup: Used %.2f MB / Max %.2f MB.",
                        usedMemBefore / (1024.0 * 1024),
                        maxMem / (1024.0 * 1024))
        ));

        // The config is reloaded before hardCleanup runs, and System.gc is requested only after
        // the heap shrink step.
        ModConfig.load();
        ShiroMod.hardCleanup();

        HeapShrinker.shrinkHeap();
        System.gc();

        try {
            // A short pause, so that the after-figures are read some time after the GC request. If
            // the thread is interrupted, its interrupt flag is restored instead of being lost.
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }

        long totalMemAfter = runtime.totalMemory();
        long freeMemAfter = runtime.freeMemory();
        long usedMemAfter = totalMemAfter - freeMemAfter;

        context.getSource().sendFeedback(class_2561.method_43470(
                String.format("Memory Usage after cleanup: Used %.2f MB / Max %.2f MB.",
                        usedMemAfter / (1024.0 * 1024),
                        maxMem / (1024.0 * 1024))
        ));

        // Can be negative when usage grew during cleanup: 500 MB before and 520 MB after prints
        // -20.00.
        double freedMB = (usedMemBefore - usedMemAfter) / (1024.0 * 1024);
        context.getSource().sendFeedback(class_2561.method_43470(
                String.format("Memory reclaimed: %.2f MB", freedMB)
        ));

        return 1;
    }

    private static int executeHudToggle(CommandContext<FabricClientCommandSource> context) {
        MemoryOverlay.ENABLED = !MemoryOverlay.ENABLED;
        context.getSource().sendFeedback(class_2561.method_43470("Memory HUD " + (MemoryOverlay.ENABLED ? "enabled" : "disabled")));
        return 1;
    }
}
