package com.tornelio.shiro.vm.low;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Zeroes (primitive) or nulls (object) the elements of large arrays held in a class's static,
 * non-final fields.
 */
public final class ObjectFieldZeroer {
    private static final int LARGE_ARRAY_LENGTH = 1024;

    private ObjectFieldZeroer() {}

    public static void zeroLargeFields(Class<?> clazz) {
        if (clazz == null) return;
        for (Field f : clazz.getDeclaredFields()) {
            try {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || !f.getType().isArray()) continue;
                f.setAccessible(true);
                Object array = f.get(null);
                if (array == null) continue;
                int length = Array.getLength(array);
                if (length < LARGE_ARRAY_LENGTH) continue;
                // A fresh array holds only zeroes or nulls, for any element type
                System.arraycopy(Array.newInstance(f.getType().getComponentType(), length), 0, array, 0, length);
            } catch (Throwable ignored) {
                // skip fields that can't be reached
            }
        }
    }
}
