/*
 * Tries to bind a CPU core to the current thread or process, choosing a mechanism from the os.name
 * property. On Windows it calls SetThreadAffinityMask through a JNA interface that extends
 * Kernel32. On names matching Unix-like systems, including macOS, it builds a taskset command line
 * with the process id, runs it and waits for its status. Errors are printed and never thrown to the
 * caller.
 */
package com.tornelio.shiro.cpu;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.IOException;
import java.lang.management.ManagementFactory;

public class AffinityManager {

    public static void pinCurrentThreadToCpu(int cpuCoreId) {
        // The match is by substring on the lowercased os.name, so any name containing "win" takes
        // the Windows path.
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) {
            pinWindows(cpuCoreId);
        } else if (os.contains("nix") || os.contains("nux") || os.contains("mac")) {
            pinLinux(cpuCoreId);
        } else {
            System.out.println("[AffinityManager] Unsupported OS for CPU affinity.");
        }
    }

    private static void pinWindows(int cpuCoreId) {
        try {
            // JNA üzerinden genişletilmiş bir interface kullanıyoruz
            Kernel32Extended kernel32 = Native.load("kernel32", Kernel32Extended.class);

            WinNT.HANDLE hThread = Kernel32.INSTANCE.GetCurrentThread();
            // Sets one bit per core id: core 3 gives mask 8. Java reduces shift counts modulo 32,
            // so only ids 0 to 31 map to distinct bits.
            int affinityMask = 1 << cpuCoreId;

            if (kernel32.SetThreadAffinityMask(hThread, affinityMask)) {
                System.out.println("[AffinityManager] Successfully pinned to CPU core: " + cpuCoreId);
            } else {
                System.err.println("[AffinityManager] Failed to set thread affinity on Windows.");
            }
        } catch (Exception e) {
            System.err.println("[AffinityManager] Error pinning thread on Windows: " + e.getMessage());
        }
    }

    private static void pinLinux(int cpuCoreId) {
        try {
            // getProcessID may return an empty string, which leaves the command with no pid after
            // the core number, and taskset fails.
            String command = String.format("taskset -p -c %d %s", cpuCoreId, getProcessID());
            // Printed only when taskset ends with status 0.
            if (Runtime.getRuntime().exec(command).waitFor() == 0) {
                System.out.println("[AffinityManager] Successfully pinned to CPU core: " + cpuCoreId);
            } else {
                System.err.println("[AffinityManager] taskset failed to pin CPU core: " + cpuCoreId);
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("[AffinityManager] Error pinning thread on Linux: " + e.getMessage());
        }
    }

    private static String getProcessID() {
        String processID = "";
        try {
            // Takes the text before '@' in the runtime bean name, which on common JVMs is the pid.
            // Any failure leaves the empty default.
            processID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processID;
    }

    // Genişletilmiş Kernel32 arayüzü
    public interface Kernel32Extended extends Kernel32 {
        /**
         * JNA binds this method by name to the kernel32 export of the same name.
         */
        boolean SetThreadAffinityMask(WinNT.HANDLE hThread, int dwThreadAffinityMask);
    }
}
