package com.tornelio.shiro.vm.low;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Drops the generic method types that java.lang.invoke caches for lambda and method-handle
 * call sites; they are looked up again from the intern table on next use.
 */
public final class LambdaCleaner {
    private LambdaCleaner() {}

    public static void run() {
        try {
            Field cacheField = MethodType.class.getDeclaredField("objectOnlyTypes");
            cacheField.setAccessible(true);
            Object cache = cacheField.get(null);
            if (cache instanceof Object[]) Arrays.fill((Object[]) cache, null);
        } catch (Throwable ignored) {
        }
    }
}
