package com.tornelio.shiro.util;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Hands out the sun.misc.Unsafe instance, or null where the JVM refuses it.
 */
public final class UnsafeAccess {
    private static final Unsafe UNSAFE = find();

    private UnsafeAccess() {}

    public static Unsafe get() {
        return UNSAFE;
    }

    private static Unsafe find() {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
