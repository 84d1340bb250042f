/*
 * Declares native allocation routines over raw long addresses and aligned direct ByteBuffers. The
 * static block loads without a guard, so a load failure stops this class from initializing.
 */
package com.tornelio.shiro.natives;

import java.nio.ByteBuffer;

public class NativeAllocator {
    static { NativeLoader.load(); }

    public static native long malloc(long size);
    public static native void free(long ptr);
    public static native void memset(long ptr, byte value, long size);
    public static native long alignedMalloc(long size, int alignment);
    public static native void alignedFree(long ptr);
    public static native ByteBuffer allocateAlignedDirectBuffer(long size, int alignment);
    public static native void freeDirectBufferMemory(ByteBuffer buffer);
}
