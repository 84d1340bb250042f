package com.tornelio.shiro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tornelio.shiro.natives.MemOps;
import com.tornelio.shiro.natives.NativeAllocator;
import com.tornelio.shiro.natives.ShiroSafeNativeUtils;
import com.tornelio.shiro.natives.UltraMathAccelClientBridge.UltraMathAccel;
import com.tornelio.shiro.os.ThreadAffinityController;
import com.tornelio.shiro.os.ThreadStackManager;
import com.tornelio.shiro.runtime.ThreadMonitor;
import com.tornelio.shiro.util.DeepNullifier;
import com.tornelio.shiro.util.UnsafeAccess;
import com.tornelio.shiro.vm.StaticFieldCleaner;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** libshironative through the mod's native classes, and the clean-up helpers' rules. */
class NativeAndCleanupTest {
    @Test
    void fastZero() {
        ByteBuffer direct = ByteBuffer.allocateDirect(64);
        for (int i = 0; i < 64; i++) direct.put(i, (byte) 7);
        MemOps.fastZero(direct, 16);
        assertEquals(0, direct.get(15));
        assertEquals(7, direct.get(16));
        MemOps.fastZero(direct, 1000);   // capped at the capacity
        assertEquals(0, direct.get(63));
        assertThrows(IllegalArgumentException.class, () -> MemOps.fastZero(ByteBuffer.allocate(8), 8));
    }

    @Test
    void alignedMemoryAndCopy() throws Exception {
        long src = NativeAllocator.alignedMalloc(4096, 64);
        long dst = ShiroSafeNativeUtils.allocAligned(4096, 256);
        assertTrue(src != 0 && src % 64 == 0 && dst != 0 && dst % 256 == 0);
        assertEquals(0, NativeAllocator.alignedMalloc(64, 3), "an alignment that is not a power of two fails");
        NativeAllocator.memset(src, (byte) 5, 4096);
        ShiroSafeNativeUtils.memcpyFast(dst, src, 100);
        assertEquals(5, UnsafeAccess.get().getByte(dst + 99));
        ShiroSafeNativeUtils.memZero(dst, 50);
        assertEquals(0, UnsafeAccess.get().getByte(dst + 49));
        assertEquals(5, UnsafeAccess.get().getByte(dst + 50));
        NativeAllocator.alignedFree(src);
        ShiroSafeNativeUtils.freeAligned(dst);

        ByteBuffer buf = NativeAllocator.allocateAlignedDirectBuffer(1024, 64);
        assertTrue(buf.isDirect() && buf.capacity() == 1024);
        NativeAllocator.freeDirectBufferMemory(buf);
        assertNull(NativeAllocator.allocateAlignedDirectBuffer(0, 64));
        ByteBuffer aligned = ShiroSafeNativeUtils.allocDirectAligned(1024, 4096);
        long address = UnsafeAccess.get().getLong(aligned, UnsafeAccess.get().objectFieldOffset(Buffer.class.getDeclaredField("address")));
        assertTrue(aligned.capacity() == 1024 && address % 4096 == 0, "the buffer is the aligned block");
        NativeAllocator.freeDirectBufferMemory(aligned);
        long t0 = ShiroSafeNativeUtils.nanoTime();
        ShiroSafeNativeUtils.threadYield(2_000_000);
        assertTrue(ShiroSafeNativeUtils.nanoTime() - t0 >= 2_000_000);
    }

    @Test
    void mathMatchesJava() {
        assertEquals((float) Math.sqrt(2.0), UltraMathAccel.nativeFastSqrtF(2f), 1e-6f);
        assertEquals(Math.sin(1.1), UltraMathAccel.nativeFastSinD(1.1), 1e-12);
        assertEquals(Math.cos(1.1), UltraMathAccel.nativeFastCosD(1.1), 1e-12);
        float[] out = new float[3];
        UltraMathAccel.nativeVectorAdd(new float[]{1, 2, 3}, new float[]{10, 20, 30}, out, 3);
        assertArrayEquals(new float[]{11, 22, 33}, out);
        assertEquals(32f, UltraMathAccel.nativeDotProduct(new float[]{1, 2, 3}, new float[]{4, 5, 6}, 3));
        float[] mv = new float[2];
        UltraMathAccel.nativeMatrixVectorMul(new float[]{1, 2, 3, 4, 5, 6}, new float[]{1, 0, -1}, mv, 2, 3);
        assertArrayEquals(new float[]{-2, -2}, mv);
        float[] pos = {0, 1}, vel = {1, 0};
        UltraMathAccel.nativePhysicsIntegrate(pos, vel, new float[]{2, -2}, 0.5f, 2);
        assertArrayEquals(new float[]{2, -1}, vel);
        assertArrayEquals(new float[]{1, 0.5f}, pos);
        assertArrayEquals(new float[]{2, 3}, UltraMathAccel.nativeFastSqrtArray(new float[]{4, 9}));
        assertArrayEquals(new float[]{(float) Math.sin(0.5), (float) Math.sin(2)}, UltraMathAccel.nativeFastSinArray(new double[]{0.5, 2}), 1e-6f);
        assertArrayEquals(new float[]{(float) Math.cos(0.5)}, UltraMathAccel.nativeFastCosArray(new double[]{0.5}), 1e-6f);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> UltraMathAccel.nativeVectorAdd(new float[2], new float[2], new float[2], 3));
    }

    @Test
    void affinityProbeAndNativeStackThread() throws Exception {
        assertTrue(ThreadAffinityController.setCurrentThreadAffinity(0L), "the probe");
        CompletableFuture<String> ran = new CompletableFuture<>();
        long handle = ThreadStackManager.createThreadWithStack(
                () -> ran.complete(Thread.currentThread().getName() + " " + ThreadStackManager.getCurrentThreadStackSize()), 512 * 1024);
        assertTrue(handle > 0);
        String[] seen = ran.get(10, TimeUnit.SECONDS).split(" ");
        assertEquals("shiro-native-stack", seen[0]);
        assertTrue(Long.parseLong(seen[1]) >= 512 * 1024, seen[1]);
    }

    @Test
    void orphanThreadsAreStoppedFromTheirSecondWorldLeave() throws Exception {
        TestGame.boot();   // ThreadMonitor knows the threads that ran when the mod started
        Thread orphan = new Thread(() -> {
            try { Thread.sleep(60_000); } catch (InterruptedException ignored) {}
        }, "orphan");
        orphan.start();
        ThreadMonitor.killOrphanThreads();   // first seen: its age starts now
        assertTrue(orphan.isAlive());
        ThreadMonitor.killOrphanThreads();
        orphan.join(5000);
        assertFalse(orphan.isAlive(), "a thread left over from an earlier world is stopped");
    }

    static List<Integer> bigList = new ArrayList<>(Collections.nCopies(1001, 1));
    static List<Integer> smallList = new ArrayList<>(Collections.nCopies(1000, 1));
    static Map<Integer, Integer> bigMap = new HashMap<>();

    @Test
    void staticFieldCleanerClearsOnlyLargeCollections() {
        for (int i = 0; i < 1001; i++) bigMap.put(i, i);
        StaticFieldCleaner.cleanStaticCollections(NativeAndCleanupTest.class);
        assertTrue(bigList.isEmpty() && bigMap.isEmpty());
        assertEquals(1000, smallList.size());
    }

    @Test
    void deepNullifierLeavesImmutableMapsAlone() {
        Map<String, String> fixed = Map.of("a", "b");
        DeepNullifier.deepClearMap(fixed);
        assertEquals(1, fixed.size());
        Map<String, String> wrapped = Collections.unmodifiableMap(new HashMap<>(fixed));
        DeepNullifier.deepClearMap(wrapped);
        assertEquals(1, wrapped.size());
        Map<String, String> mutable = new HashMap<>(fixed);
        DeepNullifier.deepClearMap(mutable);
        assertTrue(mutable.isEmpty());
        List<String> list = new ArrayList<>(Arrays.asList("x", "y"));
        DeepNullifier.deepClearList(list);
        assertTrue(list.isEmpty());
    }
}
