package com.tornelio.shiro.vm.low;

import java.lang.reflect.Field;
import java.util.Set;

public final class AnonymousClassUnloader {
    public static void run() {
        try {
            Class<?> unsafeClass = Class.forName("jdk.internal.misc.Unsafe");
            Field cacheField = unsafeClass.getDeclaredField("anonymousClassCache");
            cacheField.setAccessible(true);
            Object cacheObj = cacheField.get(null);
            if (cacheObj instanceof Set<?>) {
                Set<?> classSet = (Set<?>) cacheObj;
                for (Object obj : classSet) {
                    try { unloadAnonymousClass((Class<?>) obj); } catch (Throwable ignored) {}
                }
                classSet.clear();
            }
        } catch (Throwable ignored) {}
    }

    private static void unloadAnonymousClass(Class<?> clazz) {
        // This is not a true unload (JVM doesn't support hard unloading of classes easily), but we can avoid holding strong refs
        // by clearing internal references to it (very JVM-specific, and likely only for debugging)
        try {
            Field classLoaderField = Class.class.getDeclaredField("classLoader");
            classLoaderField.setAccessible(true);
            classLoaderField.set(clazz, null);
        } catch (Throwable ignored) {}
    }
}
