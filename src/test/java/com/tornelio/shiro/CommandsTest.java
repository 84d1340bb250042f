package com.tornelio.shiro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tornelio.shiro.agent.AgentBootstrap;
import com.tornelio.shiro.overlay.CPUOverlay;
import com.tornelio.shiro.overlay.MemoryOverlay;
import com.tornelio.shiro.overlay.NetworkOverlay;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_702;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Commands through the dispatcher ShiroMod's registration callback filled, and its background threads. */
class CommandsTest {
    @BeforeAll
    static void start() throws Exception {
        TestGame.boot();
    }

    private static boolean threadRunning(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name) && t.isAlive());
    }

    @Test
    void cleanCooldown() throws Exception {
        TestGame.Result first = TestGame.run("shiro clean");
        assertEquals(1, first.value());
        assertTrue(first.text().contains("Memory reclaimed:"), first.text());
        TestGame.Result second = TestGame.run("shiro clean");
        assertEquals(0, second.value());
        assertTrue(second.text().matches("Please wait ([1-9]|10) seconds? before cleaning again\\."), second.text());
    }

    @Test
    void hudToggleKeepsOverlaysInStep() throws Exception {
        boolean before = MemoryOverlay.ENABLED;
        TestGame.Result shown = TestGame.run("shiro hud");
        assertTrue(MemoryOverlay.ENABLED && CPUOverlay.ENABLED && NetworkOverlay.ENABLED, shown.text());
        assertEquals("Shiro HUD enabled", shown.text());
        TestGame.run("mem hud");   // flips the memory overlay alone
        assertFalse(MemoryOverlay.ENABLED);
        assertTrue(CPUOverlay.ENABLED);
        assertEquals("Shiro HUD disabled", TestGame.run("shiro hud").text());
        assertFalse(MemoryOverlay.ENABLED || CPUOverlay.ENABLED || NetworkOverlay.ENABLED);
        assertFalse(before);
    }

    @Test
    void reloadTakesTheFileAndDumpSavesOnlyWhenAsked() throws Exception {
        String saved = Files.readString(TestGame.CONFIG);
        File dumps = new File("config/shiro/dumps");
        try {
            Files.writeString(TestGame.CONFIG, saved + "makeDumpSave=false\nhardCleanupMinIntervalMillis=1234\n");
            assertEquals("Shiro config reloaded successfully.", TestGame.run("shiro reload").text());
            assertFalse(ShiroMod.config.makeDumpSave);
            assertEquals(1234L, ShiroMod.config.hardCleanupMinIntervalMillis);

            int dumpsBefore = dumps.exists() ? dumps.list().length : 0;
            TestGame.Result unsaved = TestGame.run("shiro dump");
            assertTrue(unsaved.text().contains("Page size: "), unsaved.text());
            assertFalse(unsaved.text().contains("Dump saved"));
            assertEquals(dumpsBefore, dumps.exists() ? dumps.list().length : 0);

            Files.writeString(TestGame.CONFIG, saved + "makeDumpSave=true\n");
            TestGame.run("shiro reload");
            assertTrue(TestGame.run("shiro dump").text().contains("Dump saved to:"));
            assertEquals(dumpsBefore + 1, dumps.list().length);
        } finally {
            Files.writeString(TestGame.CONFIG, saved);
            TestGame.run("shiro reload");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void backgroundTiersRun() throws Exception {
        // The boot config makes every tier due: the monitor thread queues the tiers for the client thread
        assertTrue(threadRunning("Shiro-MemoryMonitor"));
        Field field = class_702.class.getDeclaredField("particles");
        field.setAccessible(true);
        List<Object> particles = (List<Object>) field.get(class_310.method_1551().field_1713);
        particles.add("spark");
        Thread.sleep(5000);   // past the minimum tier's interval and the idle watchdog's (3 s idle, then a hard clean)
        assertEquals(List.of("spark"), particles, "the game's particles are not touched off the client thread");
        int from = TestGame.output().length();
        class_310.method_1551().runTasks();   // the client thread's tick
        assertTrue(particles.isEmpty());
        assertTrue(TestGame.awaitOutput(from, "[Shiro-VM] Direct buffers:"), TestGame.output());
        assertTrue(TestGame.awaitOutput(from, "[Shiro-VM] OrphanThreadKiller run completed."), TestGame.output());
    }

    @Test
    void idleWatchdogLogsStats() throws Exception {
        assertTrue(threadRunning("JVMWatchdogThread"));
        assertTrue(TestGame.awaitOutput(0, "[JVMWatchdog] Heap usage: "), TestGame.output());
    }

    @Test
    void agentAttachesToTheGame() {
        assertTrue(AgentBootstrap.INSTRUMENTATION != null, "the mod jar must attach as the agent");
        assertTrue(threadRunning("Shiro-Agent-Watchdog"));
    }

    @Test
    void configDefaultsAndFallback() throws Exception {
        String saved = Files.readString(TestGame.CONFIG);
        try {
            Files.delete(TestGame.CONFIG);
            ModConfig defaults = ModConfig.load();
            assertTrue(Files.exists(TestGame.CONFIG), "defaults are written when the file is missing");
            assertTrue(defaults.autoStartMemoryThread && defaults.makeDumpSave && !defaults.enableSecuritySandbox);
            assertEquals(0.85, defaults.hardCleanupThreshold);
            assertEquals(defaults.minimumCleanupIntervalMillis, ModConfig.load().minimumCleanupIntervalMillis);

            Files.writeString(TestGame.CONFIG, "hardCleanupThreshold=lots\nmakeDumpSave=false\n");
            ModConfig fallback = ModConfig.load();
            assertEquals(0.85, fallback.hardCleanupThreshold);
            assertTrue(fallback.makeDumpSave, "an unreadable file falls back to all defaults");
        } finally {
            Files.writeString(TestGame.CONFIG, saved);
        }
    }
}
