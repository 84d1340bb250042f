package com.tornelio.shiro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the built mod in the stand-in client, as a player does, and reads what it printed. */
class StandInClientRunTest {
    private static final Path GAME = Path.of("e2e").toAbsolutePath();
    private static final StringBuffer out = new StringBuffer();
    private static Run run;

    /** A finished client: its exit status, and the CPU affinity of its first thread once it was ready. */
    private record Run(int exitCode, String readyAffinity) {}

    @BeforeAll
    static void play() throws Exception {
        run = play(GAME, out, "/shiro\n/shiro hud\nhud out.png\n/shiro dump\n/shirod\n/memd\n/mem\n"
                + "join overworld\ntick 1\n/mem clean\nleave\ntick 1\n", "sleep 11000\ntick 1\n");
    }

    /** Types input, then, once the client is ready, changes the mod jar and types more, printing into output. */
    private static Run play(Path game, StringBuffer output, String input, String afterJarChange) throws Exception {
        Files.createDirectories(game.resolve("mods"));
        Path jar = Files.copy(Path.of(System.getProperty("shiro.modJar")), game.resolve("mods/TheProjectShiro-1.0.0.jar"), StandardCopyOption.REPLACE_EXISTING);
        String cp = jar + ":" + System.getProperty("shiro.stubsJar") + ":" + Files.readString(Path.of(System.getProperty("shiro.classpathFile"))).trim();
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.attach.allowAttachSelf=true", "-Djava.awt.headless=true", "-cp", cp, "standin.StandInClient")
                .directory(game.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(l -> output.append(l).append('\n')));
        reader.start();
        String readyAffinity;
        try (Writer in = new java.io.OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
            in.write(input);
            in.flush();
            for (int i = 0; i < 600 && output.indexOf("[StandIn] Ready.") < 0; i++) Thread.sleep(100);
            // The CPU module pinned the process (its first thread, whose id is the pid) to core 0
            readyAffinity = Files.readAllLines(Path.of("/proc/" + p.pid() + "/task/" + p.pid() + "/status")).stream()
                    .filter(l -> l.startsWith("Cpus_allowed_list:")).findFirst().orElse("");
            // The jar changes while the game runs: the integrity watchdog checks every 10 seconds
            Files.write(jar, new byte[]{0}, StandardOpenOption.APPEND);
            in.write(afterJarChange);
        }
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the client must end when its input ends\n" + output);
        reader.join();
        return new Run(p.exitValue(), readyAffinity);
    }

    private static void assertPrinted(String... lines) {
        for (String line : lines) assertTrue(out.indexOf(line) >= 0, "missing: " + line + "\n" + out);
    }

    @Test
    void modStartsAndEndsWithItsInput() {
        assertPrinted("[ShiroRuntime] Core runtime initialized.", "[Shiro] Limiter config loaded",
                "[ShiroMod] Native memory zero success!", "[StandIn] Ready.");
        assertTrue(Files.exists(GAME.resolve("config/shiro/shiro.properties")));
        assertEquals(0, run.exitCode());
    }

    @Test
    void usageLine() {
        assertPrinted("Use /shiro clean, /shiro hud, /shiro reload, or /shiro dump");
    }

    @Test
    void hudFrameShowsTheThreeOverlays() throws Exception {
        assertPrinted("Shiro HUD enabled", "[StandIn] HUD frame written to out.png");
        BufferedImage frame = ImageIO.read(GAME.resolve("out.png").toFile());
        int background = frame.getRGB(319, 179);
        for (int y : new int[]{4, 60, 110}) {   // memory, CPU and network overlays
            boolean drawn = false;
            for (int dy = 0; dy < 12 && !drawn; dy++)
                for (int x = 4; x < 100 && !drawn; x++) drawn = frame.getRGB(x, y + dy) != background;
            assertTrue(drawn, "nothing drawn at y=" + y);
        }
    }

    @Test
    void dumpShowsThisMachineAndIsSaved() throws Exception {
        assertPrinted("[Shiro Dump]", "PID: ", "Online CPUs: " + Runtime.getRuntime().availableProcessors(), "Dump saved to:");
        try (var dumps = Files.list(GAME.resolve("config/shiro/dumps"))) {
            assertTrue(dumps.anyMatch(f -> f.getFileName().toString().matches("dump_.*\\.txt")));
        }
    }

    @Test
    void devCommandsAndMem() {
        assertPrinted("[Shiro] This is a dev command.\n[Shiro] (w) - Command executed successfully.\n"
                + "[Shiro] This is a dev command.\n[Shiro] (w) - Command executed successfully.\nMem Command Registered");
    }

    @Test
    void memCleanRunsHardCleanupToItsLastStep() {
        int start = out.indexOf("Memory Usage before cleanup");
        assertTrue(start >= 0, out.toString());
        // LowLevelCleanupHook hands on to ShiroVMFixer, whose last step prints this
        assertTrue(out.indexOf("[Shiro-VM] OrphanThreadKiller run completed.", start) > 0, out.toString());
        assertPrinted("Memory reclaimed:");
    }

    @Test
    void worldJoinAndLeave() {
        assertPrinted("[Shiro] World joined: overworld", "[Shiro] World leaving, cleaning up...", "[Shiro] Memory cleaned successfully.");
    }

    @Test
    void disconnectRunsTheMixinHandler() {
        assertPrinted("[Shiro] World disconnect detected. Running hard cleanup...");
    }

    @Test
    void networkSecurityAndIntegrityAlert() {
        assertPrinted("[Shiro] HardenedSecurityManager active.", "[Shiro][Integrity] Initial hash recorded:",
                "[Shiro] Watchdog started.", "[Shiro] SocketLimitGovernor active.", "[Shiro] NetworkMod fully initialized.",
                "ALERT! Your game modified during runtime!", "All network access blocked due to integrity violation.",
                "[Screen] ⚠ Shiro Integrity Alert");
    }

    @Test
    void exitOnTheIntegrityAlertEndsTheGame() throws Exception {
        StringBuffer exitOut = new StringBuffer();
        int status = play(GAME.resolveSibling("e2e-exit"), exitOut, "", "sleep 11000\ntick 1\npress yes\n").exitCode();
        assertTrue(exitOut.indexOf("[Screen] ⚠ Shiro Integrity Alert") >= 0, exitOut.toString());
        assertEquals(1, status, "EXIT on the alert quits with status 1\n" + exitOut);
    }

    @Test
    void cpuModule() {
        assertPrinted("[JITPreWarmer] JIT pre-warm completed.", "[CPUMod] AVX Supported: ", "[CPUMod] CPU module initialized.");
        assertEquals("Cpus_allowed_list:\t0", run.readyAffinity());
    }

    @Test
    void nativeModules() {
        assertPrinted("[ShiroUltraLowLevel] Ultra-low-level optimizations complete.",
                "[Shiro/NativesMod] Allocated aligned direct buffer: java.nio.DirectByteBuffer[pos=0 lim=1024 cap=1024]",
                "[Shiro/NativesMod] Freed aligned direct buffer",
                "[Shiro] JNIOffloadClientBridge: JNI bridge loaded and ready.",
                "[Shiro] UltraMathAccelClientBridge: JNI bridge loaded and ready.");
        assertTrue(out.indexOf("UnsatisfiedLinkError") < 0, out.toString());
    }

    @Test
    void threadAffinityAndStackEntrypoints() {
        assertPrinted("[ThreadAffinityEntrypoint] Affinity set successfully", "[ThreadStackMod] Current thread stack size (approx): ",
                "[ThreadStackMod] Runnable running on custom stack thread.");
    }

    @Test
    void lowLevelBooster() {
        assertTrue(out.indexOf("[Shiro-Low] Scheduling priority") >= 0 || out.indexOf("[Shiro-Low] Could not raise") >= 0
                || out.indexOf("Skipping low-level optimizations") >= 0, out.toString());
    }

    @Test
    void vmFixesAtStart() {
        int nativesDone = out.indexOf("UltraMathAccelClientBridge: JNI bridge loaded and ready.");
        int networkStart = out.indexOf("[Shiro] Initializing NetworkMod...");
        int fixes = out.indexOf("[Shiro-VM] OrphanThreadKiller run completed.", nativesDone);
        assertTrue(nativesDone >= 0 && fixes > nativesDone && fixes < networkStart, out.toString());
    }
}
