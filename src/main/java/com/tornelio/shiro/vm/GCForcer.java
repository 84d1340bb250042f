package com.tornelio.shiro.vm;

public class GCForcer {
    public static void forceGCHard() {
        try {
            // Allocate a short-lived big byte array to apply memory pressure
            byte[] pressure = new byte[32 * 1024 * 1024]; // 32MB temporary large byte array
            // touch it lightly to avoid dead-code elimination by JIT
            pressure[0] = 1;
            pressure[pressure.length - 1] = 1;
            pressure = null; // release reference

            // Request GC, give it a moment (not guaranteed), then request again
            System.gc();
            try { Thread.sleep(50); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            System.gc();
        } catch (Throwable ignored) {}
    }
}
