package com.tornelio.shiro.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/*
Usage:

Call DirectBufferForceFree.forceFree(buffer) where buffer is your (suspected) direct ByteBuffer.
If buffer.isDirect() and it has a cleaner, the code will attempt to call it. If not, the code uses Unsafe to freeMemory(address) (if possible) and zeros the address.
*/


public final class DirectBufferForceFree {

    /**
     * Best-effort attempt to free a direct ByteBuffer's native memory.
     * Success is not guaranteed.
     */
    public static void forceFree(ByteBuffer bb) {
        if (bb == null || !bb.isDirect()) return;
        try {
            // Attempt 1: try ((DirectBuffer) bb).cleaner().clean() via reflection
            try {
                // many JVMs expose 'cleaner' method on sun.nio.ch.DirectBuffer
                Method cleanerMethod = bb.getClass().getMethod("cleaner");
                Object cleaner = cleanerMethod.invoke(bb);
                if (cleaner != null) {
                    Method cleanMethod = cleaner.getClass().getMethod("clean");
                    cleanMethod.invoke(cleaner);
                    return;
                }
            } catch (Throwable ignored) {
                // continue
            }

            // Attempt 2: fallback to Unsafe freeMemory (best-effort)
            Unsafe unsafe = UnsafeAccess.get();
            if (unsafe == null) return;

            // Attempt to obtain 'address' field from the buffer's class hierarchy via reflection
            Field addressField = null;
            Class<?> c = bb.getClass();
            while (c != null) {
                try {
                    addressField = c.getDeclaredField("address");
                    addressField.setAccessible(true);
                    break;
                } catch (NoSuchFieldException ignored) {
                    c = c.getSuperclass();
                }
            }
            if (addressField == null) return;

            long address = addressField.getLong(bb);
            if (unsafe != null && address != 0L) {
                try {
                    unsafe.freeMemory(address);
                    // zero out the field to avoid double-free attempts later
                    addressField.setLong(bb, 0L);
                } catch (Throwable t) {
                    // freeMemory failed (some VMs may refuse) — swallow
                    System.err.println("[DirectBufferForceFree] Free failed: " + t);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Never throw from cleanup
        }
    }
}
