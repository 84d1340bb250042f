/*
 * Recycles direct ByteBuffers through a thread-safe queue to avoid repeated native allocation. The
 * queue is capped when buffers are returned.
 */
package com.tornelio.shiro.cpu;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BufferPool {

    private final Queue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    private static final int MAX_POOL_SIZE = 1000;

    public ByteBuffer getBuffer(int size) {
        ByteBuffer buf = pool.poll();
        // A pooled buffer that is too small is dropped rather than put back, and a fresh buffer of
        // the exact requested size is allocated.
        if (buf == null || buf.capacity() < size) {
            buf = ByteBuffer.allocateDirect(size);
        } else {
            buf.clear(); // yeniden kullanım öncesi limit sıfırlanır
        }
        return buf;
    }

    public void returnBuffer(ByteBuffer buf) {
        // ConcurrentLinkedQueue.size walks the whole queue, so this check costs time linear in the
        // pool size.
        if (pool.size() < MAX_POOL_SIZE) {
            pool.offer(buf);
        }
    }

    public void warmUp(int count, int bufferSize) {
        // Offers count buffers directly, without the MAX_POOL_SIZE check that returnBuffer
        // applies.
        for (int i = 0; i < count; i++) {
            pool.offer(ByteBuffer.allocateDirect(bufferSize));
        }
    }
}
