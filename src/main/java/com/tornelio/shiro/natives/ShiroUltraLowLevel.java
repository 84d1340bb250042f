/*
 * Mod initializer that allocates a 64 MiB, 64-byte-aligned direct buffer, runs it through ignite,
 * then frees it. ignite calls the three buffer routines only when the buffer is non-null, then the
 * two buffer-free routines. Last, it reads the performance counter array and prints its first
 * entry.
 */
package com.tornelio.shiro.natives;

import java.nio.ByteBuffer;

import net.fabricmc.api.ModInitializer;

public final class ShiroUltraLowLevel implements ModInitializer {
    static {
        NativeLoader.load();
    }

    public static native void touchHotPages(ByteBuffer buf);
    public static native void primerPredictors();
    public static native void cacheHints(ByteBuffer buf);
    public static native void prefaultRegion(ByteBuffer buf);
    public static native long[] readPerfCounters();
    public static native void rebalanceThreads();

    public static void ignite(ByteBuffer hotBuffer) {
        if (hotBuffer != null) {
            touchHotPages(hotBuffer);
            prefaultRegion(hotBuffer);
            cacheHints(hotBuffer);
        }

        primerPredictors();
        rebalanceThreads();

        long[] counters = readPerfCounters();
        // The null and length checks keep index 0 from throwing when the native side returns
        // nothing or an empty array.
        if (counters != null && counters.length > 0) {
            System.out.println("[ShiroUltraLowLevel] Cache misses counted: " + counters[0]);
        }
    }

    @Override
    public void onInitialize() {
        System.out.println("[ShiroUltraLowLevel] Initializing ultra-low-level optimizations...");

        // 64 * 1024 * 1024 = 67108864 bytes, computed as an int and widened to the long size
        // parameter.
        ByteBuffer hotBuffer = NativeAllocator.allocateAlignedDirectBuffer(64 * 1024 * 1024, 64);
        ignite(hotBuffer);
        // Called even if ignite's native calls returned normally with a null buffer; the buffer is
        // released before initialization ends.
        NativeAllocator.freeDirectBufferMemory(hotBuffer);

        System.out.println("[ShiroUltraLowLevel] Ultra-low-level optimizations complete.");
    }
}
