/*
 * Registers the client-side /shiro command tree and implements its four subcommands against shared
 * mod state. The bare /shiro prints usage. clean reports heap use before and after a cleanup,
 * gated by a 10-second cooldown. hud flips one flag and copies it to all three overlays, and
 * reload replaces ShiroMod.config. dump shows native diagnostics and, when the config allows,
 * writes them to a timestamped file. The cooldown timestamp and the HUD flag are static, so they
 * persist across invocations for the whole client session.
 */
package com.tornelio.shiro.commands;

import com.tornelio.shiro.ModConfig;
import com.tornelio.shiro.ShiroMod;
import com.tornelio.shiro.natives.ShiroDumpNative;
import com.tornelio.shiro.overlay.CPUOverlay;
import com.tornelio.shiro.overlay.MemoryOverlay;
import com.tornelio.shiro.overlay.NetworkOverlay;
import com.tornelio.shiro.vm.low.HeapShrinker;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

public class ShiroCommand {

    /**
     * Starting at 0 means the first clean always passes the cooldown, because the current epoch
     * time minus 0 is far above 10,000 ms.
     */
    private static long lastCleanTime = 0;
    private static final long COOLDOWN_MILLIS = 10_000;
    /**
     * Single source of truth for the HUD toggle, copied to every overlay on each toggle, so
     * overlay flags changed elsewhere are overwritten on the next /shiro hud.
     */
    private static boolean hudEnabled = false;

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("shiro")
                .executes(context -> {
                    context.getSource().sendFeedback(class_2561.method_43470("Use /shiro clean, /shiro hud, /shiro reload, or /shiro dump"));
                    // Brigadier treats the returned int as the command result, and 1 is used here
                    // for success.
                    return 1;
                })
                .then(ClientCommandManager.literal("clean")
                        .executes(ShiroCommand::executeClean))
                .then(ClientCommandManager.literal("hud")
                        .executes(ShiroCommand::executeHudToggle))
                .then(ClientCommandManager.literal("reload")
                        .executes(ShiroCommand::executeReload))
                .then(ClientCommandManager.literal("dump")
                        .executes(ShiroCommand::executeDump))
        );
    }

    private static int executeReload(CommandContext<FabricClientCommandSource> context) {
        ShiroMod.config = ModConfig.load();
        context.getSource().sendFeedback(class_2561.method_43470("Shiro config reloaded successfully."));
        return 1;
    }

    private static int executeClean(CommandContext<FabricClientCommandSource> context) {
        long now = System.currentTimeMillis();
        long timeSinceLast = now - lastCleanTime;

        // Cooldown check
        if (timeSinceLast < COOLDOWN_MILLIS) {
            // Integer division truncates: with 3,500 ms elapsed, 6,500 ms remain and 6 seconds are
            // reported, while a remainder under one second is shown as 1.
            long secondsLeft = (COOLDOWN_MILLIS - timeSinceLast) / 1000;
            context.getSource().sendFeedback(class_2561.method_43470(String.format("Please wait %d second%s before cleaning again.", secondsLeft <= 0 ? 1 : secondsLeft, secondsLeft <= 1 ? "" : "s")));
            // Returning before the assignment below leaves lastCleanTime untouched, so rejected
            // attempts do not extend the cooldown.
            return 0;
        }

        // Recorded before any cleanup runs, so the cooldown starts even if a later step throws.
        lastCleanTime = now;

        Runtime runtime = Runtime.getRuntime();
        long totalMemBefore = runtime.totalMemory();
        long freeMemBefore = runtime.freeMemory();
        // Used heap is allocated heap minus its free part, and maxMemory is the ceiling the heap
        // may grow to.
        long usedMemBefore = totalMemBefore - freeMemBefore;
        long maxMem = runtime.maxMemory();

        context.getSource().sendFeedback(class_2561.method_43470(String.format(
                "Memory Usage before cleanup: Used %.2f MB / Max %.2f MB.",
                usedMemBefore / 1024.0 / 1024.0,
                maxMem / 1024.0 / 1024.0
        )));

        // Reload config
        ShiroMod.config = ModConfig.load();

        // Perform cleanup
        ShiroMod.hardCleanup();
        HeapShrinker.shrinkHeap();

        // System.gc is only a request, so the after-reading depends on whether and when the JVM
        // collects.
        System.gc();

        try {
            // A short pause before the second reading gives the requested collection time to run.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
        }

        long totalMemAfter = runtime.totalMemory();
        long freeMemAfter = runtime.freeMemory();
        long usedMemAfter = totalMemAfter - freeMemAfter;

        context.getSource().sendFeedback(class_2561.method_43470(String.format(
                "Memory Usage after cleanup: Used %.2f MB / Max %.2f MB.",
                usedMemAfter / 1024.0 / 1024.0,
                maxMem / 1024.0 / 1024.0
        )));

        // Negative when usage grew during cleanup: 512 MB before and 400 MB after prints 112.00,
        // and 400 before with 450 after prints -50.00.
        double freedMB = (usedMemBefore - usedMemAfter) / 1024.0 / 1024.0;
        context.getSource().sendFeedback(class_2561.method_43470(String.format(
                "Memory reclaimed: %.2f MB", freedMB
        )));

        return 1;
    }

    private static int executeHudToggle(CommandContext<FabricClientCommandSource> context) {
        // Flips the shared flag and then pushes the same value to all three overlays, keeping them
        // in step.
        hudEnabled = !hudEnabled;
        MemoryOverlay.ENABLED = hudEnabled;
        CPUOverlay.ENABLED = hudEnabled;
        NetworkOverlay.ENABLED = hudEnabled;

        context.getSource().sendFeedback(class_2561.method_43470("Shiro HUD " + (hudEnabled ? "enabled" : "disabled")));
        return 1;
    }

    private static int executeDump(CommandContext<FabricClientCommandSource> context) {
        try {
            // Any Throwable from here on, including a failure to reach native code, is reported by
            // the catch below instead of escaping the command.
            String diagnostics = ShiroDumpNative.nativeDiagnostics();
            context.getSource().sendFeedback(class_2561.method_43470("§a[Shiro Dump]\n" + diagnostics));
            if (ShiroMod.config.makeDumpSave) {
                // The relative path resolves against the process working directory. mkdirs creates
                // any missing parent folders.
                File dumpDir = new File("config/shiro/dumps");
                if (!dumpDir.exists()) dumpDir.mkdirs();
                // Names have one-second resolution, so two dumps in the same second produce the
                // same name, and FileWriter replaces the earlier content.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                File dumpFile = new File(dumpDir, "dump_" + timestamp + ".txt");
                // try-with-resources closes the writer even if write throws.
                try (FileWriter writer = new FileWriter(dumpFile)) {
                    writer.write(diagnostics);
                }
                context.getSource().sendFeedback(class_2561.method_43470("§7[Shiro] Dump saved to: " + dumpFile.getAbsolutePath()));
            }
        } catch (Throwable e) {
            // getMessage may be null, and string concatenation then prints "null".
            context.getSource().sendFeedback(class_2561.method_43470("§c[Shiro] Failed to run dump: " + e.getMessage()));
        }
        // Returns 1 on failure too, so the command result never signals an error.
        return 1;
    }
}
