package com.tornelio.shiro.vm.low;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class ClassloaderLeakBreaker {
    private static final Set<ClassLoader> trackedLoaders = Collections.newSetFromMap(new WeakHashMap<>());

    public static void trackClassLoader(ClassLoader loader) {
        if (loader != null) {
            trackedLoaders.add(loader);
        }
    }

    public static void breakLeaks() {
        for (ClassLoader loader : trackedLoaders) {
            if (loader == null) continue;

            try {
                clearInternalCaches(loader);
            } catch (Throwable ignored) {
            }
        }

        trackedLoaders.clear();
    }

    private static void clearInternalCaches(ClassLoader loader) throws Exception {
        for (Field f : loader.getClass().getDeclaredFields()) {
            if (Map.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                Object mapObj = f.get(loader);
                if (mapObj instanceof Map<?, ?>) {
                    ((Map<?, ?>) mapObj).clear();
                }
            }
        }
    }
}
