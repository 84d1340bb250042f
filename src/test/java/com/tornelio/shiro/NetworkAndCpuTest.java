package com.tornelio.shiro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tornelio.shiro.cpu.AdaptiveThreadPoolManager;
import com.tornelio.shiro.cpu.BufferPool;
import com.tornelio.shiro.cpu.ForkJoinTaskExample;
import com.tornelio.shiro.cpu.OptimizedLockManager;
import com.tornelio.shiro.network.NetworkStatsMonitor;
import com.tornelio.shiro.network.SilentSocketPool;
import com.tornelio.shiro.network.WrappedSocket;
import com.tornelio.shiro.os.CpuMask;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Socket tracking and pooling against a local server; the CPU helpers' rules. */
class NetworkAndCpuTest {
    @Test
    void wrappedSocketsAreCountedAndTuned() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            int before = NetworkStatsMonitor.getOpenSocketCount();
            WrappedSocket socket = new WrappedSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            assertEquals(before + 1, NetworkStatsMonitor.getOpenSocketCount());
            assertTrue(socket.getTcpNoDelay() && socket.getKeepAlive(), "SocketOptionsTuner applied");
            socket.close();
            socket.close();   // a second close is not counted twice
            assertEquals(before, NetworkStatsMonitor.getOpenSocketCount());
        }
    }

    @Test
    void poolReusesLiveSocketsAndDropsClosedOnes() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 200, InetAddress.getLoopbackAddress())) {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            SilentSocketPool.clear();
            WrappedSocket first = SilentSocketPool.acquire(host, server.getLocalPort());
            SilentSocketPool.release(first);
            assertEquals(1, SilentSocketPool.size());
            assertSame(first, SilentSocketPool.acquire(host, server.getLocalPort()));

            first.close();
            SilentSocketPool.release(first);
            assertEquals(0, SilentSocketPool.size());
            WrappedSocket fresh = SilentSocketPool.acquire(host, server.getLocalPort());
            assertNotSame(first, fresh);

            try (ServerSocket other = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                SilentSocketPool.release(fresh);
                WrappedSocket toOther = SilentSocketPool.acquire(host, other.getLocalPort());
                assertEquals(other.getLocalPort(), toOther.getPort(), "a pooled socket to another endpoint is not handed out");
                assertEquals(1, SilentSocketPool.size());
                assertSame(fresh, SilentSocketPool.acquire(host, server.getLocalPort()));
                toOther.close();
            }

            WrappedSocket[] live = new WrappedSocket[51];
            for (int i = 0; i < live.length; i++) live[i] = new WrappedSocket(host, server.getLocalPort());
            for (WrappedSocket s : live) SilentSocketPool.release(s);
            assertEquals(50, SilentSocketPool.size());
            assertTrue(live[50].isClosed(), "past the cap a socket is closed");
            SilentSocketPool.clear();
            fresh.close();
        }
    }

    @Test
    void adaptivePoolClampsTheWorkerCount() throws Exception {
        TestGame.boot();   // captures the output
        AdaptiveThreadPoolManager manager = new AdaptiveThreadPoolManager(2, 8);
        int from = TestGame.output().length();
        manager.adjustThreadPool(0.45);
        manager.adjustThreadPool(-1);
        manager.adjustThreadPool(3.0);
        String out = TestGame.output().substring(from);
        assertTrue(out.contains("Worker pool size set to: 4\n[AdaptiveThreadPoolManager] Adjusted thread pool size to: 4"), out);
        assertTrue(out.contains("Worker pool size set to: 1\n[AdaptiveThreadPoolManager] Adjusted thread pool size to: 1"), out);
        assertTrue(out.contains("Worker pool size set to: 8\n[AdaptiveThreadPoolManager] Adjusted thread pool size to: 8"), out);
    }

    @Test
    void bufferPoolReusesLargeEnoughBuffers() {
        BufferPool pool = new BufferPool();
        pool.warmUp(1, 4096);
        ByteBuffer pooled = pool.getBuffer(1024);
        assertEquals(4096, pooled.capacity());
        pooled.position(100);
        pool.returnBuffer(pooled);
        ByteBuffer again = pool.getBuffer(1024);
        assertSame(pooled, again);
        assertEquals(0, again.position());
        pool.returnBuffer(again);
        assertEquals(8192, pool.getBuffer(8192).capacity(), "too small a pooled buffer is replaced");
    }

    @Test
    void forkJoinSumAndLocking() {
        assertEquals(6, ForkJoinTaskExample.computeSum(0, 4));
        assertEquals(4950, ForkJoinTaskExample.computeSum(0, 100));
        OptimizedLockManager locks = new OptimizedLockManager();
        AtomicInteger runs = new AtomicInteger();
        locks.lockAndExecute(() -> locks.lockAndExecute(runs::incrementAndGet));
        assertEquals(1, runs.get());
    }

    @Test
    void cpuMaskRanges() {
        assertEquals(0b111L, CpuMask.allFrom(0, 3).toLong());
        assertEquals((1L << 63) | 1L, CpuMask.ofCpus(0, 63).toLong());
        assertEquals("CpuMask[1,4]", CpuMask.ofCpus(1, 4).toString());
        assertThrows(IllegalArgumentException.class, () -> CpuMask.ofCpus(64));
        assertThrows(IllegalArgumentException.class, () -> CpuMask.ofCpus(-1));
        assertThrows(IllegalArgumentException.class, () -> CpuMask.allFrom(3, 3));
        assertThrows(IllegalArgumentException.class, () -> CpuMask.allFrom(0, 65));
    }
}
