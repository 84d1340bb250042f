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
        long addr = allocAligned(size, align);
        if (addr == 0) return null;
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }
}
