/*
 * Exposes native fastZero; the static block loads the library on first use.
 */
package com.tornelio.shiro.natives;

import java.nio.ByteBuffer;

public class MemOps {
    static { NativeLoader.load(); }
    public static native void fastZero(ByteBuffer buf, int length);
}
