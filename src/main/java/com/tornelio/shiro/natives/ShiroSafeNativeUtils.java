/*
 * Declares native helpers over raw addresses, plus one Java wrapper. allocDirectAligned takes an
 * aligned direct buffer from NativeAllocator and switches it to the platform's byte order. The
 * static block loads without a guard, so this class cannot initialize without the library.
 */
package com.tornelio.shiro.natives;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ShiroSafeNativeUtils {

    static {
        NativeLoader.load();
    }

    public static native long allocAligned(long size, int alignment);
    public static native void freeAligned(long ptr);
    public static native void memcpyFast(long dst, long src, long size);
    public static native void memZero(long ptr, long size);
    public static native void prefetch(long ptr);
    public static native void spinPause();
    public static native void threadYield(int nanos);
    public static native long nanoTime();

    public static ByteBuffer allocDirectAligned(int size, int align) {
        // A direct buffer over an aligned native block; NativeAllocator.freeDirectBufferMemory frees it
        ByteBuffer buf = NativeAllocator.allocateAlignedDirectBuffer(size, align);
        // A null from the native allocator is passed straight back; otherwise order() returns the
        // same buffer, now set to native order.
        if (buf == null) return null;
        return buf.order(ByteOrder.nativeOrder());
    }
}
