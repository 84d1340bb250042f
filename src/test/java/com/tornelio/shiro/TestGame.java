package com.tornelio.shiro;

import com.mojang.brigadier.CommandDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_310;

/** Starts ShiroMod once in the test JVM the way the game does, and runs commands through the dispatcher it filled. */
public final class TestGame {
    public static final Path CONFIG = Path.of("config/shiro/shiro.properties");
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private TestGame() {}

    public static synchronized void boot() throws IOException {
        if (dispatcher != null) return;
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { synchronized (OUT) { OUT.write(b); } original.write(b); }
        }, true));
        // Fast tiers and an always-exceeded threshold, so the background tiers and the watchdog show up quickly
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "minimumCleanupIntervalMillis=200\nmediumCleanupIntervalMinutes=0\n"
                + "hardCleanupThreshold=0.0\nunusedClearMinutes=0.05\nlogCleanupStats=true\n");
        new class_310();
        new ShiroMod().onInitializeClient();
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
    }

    public static String output() {
        synchronized (OUT) { return OUT.toString(); }
    }

    /** Waits up to ten seconds for text to appear in the output after position from. */
    public static boolean awaitOutput(int from, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (output().indexOf(text, from) >= 0) return true;
            Thread.sleep(100);
        }
        return false;
    }

    public record Result(int value, List<String> feedback) {
        public String text() { return String.join("\n", feedback); }
    }

    public static Result run(String command) throws Exception {
        boot();
        List<String> feedback = new ArrayList<>();
        int value = dispatcher.execute(command, message -> feedback.add(message.getString()));
        return new Result(value, feedback);
    }
}
