/*
 * Loads a native library when the class initializes, then on a daemon thread calls the native
 * ignite() only if the process looks privileged. init() starts that thread, and run() first checks
 * for the dev-mode environment variable or an OS-specific user check, returning early when that
 * fails. Load and native failures are printed, never rethrown.
 */
package com.tornelio.shiro.os.low;

import com.tornelio.shiro.natives.NativeLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class LowLevelCoreBooster implements Runnable {

    static {
        // A failed load is only logged, so the class still initializes; ignite() then throws when
        // called, and run() catches it.
        try {
            NativeLoader.load();
            System.out.println("[Shiro-Low] Native library loaded.");
        } catch (Throwable t) {
            System.err.println("[Shiro-Low] Failed to load native library: " + t);
        }
    }

    private static native void ignite();

    @Override
    public void run() {
        if (!isPrivilegedEnvironment()) {
            System.out.println("[Shiro-Low] Skipping low-level optimizations (no privilege).");
            return;
        }

        try {
            ignite(); // Start native tuning
        } catch (Throwable t) {
            System.err.println("[Shiro-Low] Native booster failed: " + t);
        }
    }

    public static void init() {
        // Each call starts another thread; daemon status means it does not keep the JVM alive.
        Thread booster = new Thread(new LowLevelCoreBooster(), "Shiro-Low-Booster");
        booster.setDaemon(true);
        booster.setPriority(Thread.MAX_PRIORITY);
        booster.start();
    }

    private static boolean isPrivilegedEnvironment() {
        try {
            String env = System.getenv("SHIRO_DEV_MODE");
            if ("1".equals(env) || "true".equalsIgnoreCase(env)) return true;

            String os = System.getProperty("os.name").toLowerCase();

            // On Windows the answer is whether 'net session' exits with 0; elsewhere the first
            // line printed by 'id -u' must be exactly "0". Any exception falls through to false.
            if (os.contains("win")) {
                Process p = Runtime.getRuntime().exec("net session");
                p.waitFor();
                return p.exitValue() == 0;
            } else {
                Process p = Runtime.getRuntime().exec("id -u");
                BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String uid = br.readLine();
                return "0".equals(uid);
            }
        } catch (Exception ignored) {
        }

        return false;
    }
}
