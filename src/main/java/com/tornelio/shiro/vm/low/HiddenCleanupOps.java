package com.tornelio.shiro.vm.low;

import java.beans.Introspector;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

public final class HiddenCleanupOps {

    private HiddenCleanupOps() {} // no instantiation

    public static void runLowLevelCleanups() {
        flushIntrospectorCaches();
        runJavaCleanerSweep();
        scrubThreadLocalsFromModdedThreads();
    }

    private static void flushIntrospectorCaches() {
        try {
            Introspector.flushCaches(); // java.beans introspection cache gets wiped
        } catch (Throwable ignored) {}
    }

    private static void runJavaCleanerSweep() {
        try {
            // force Java Cleaner.create() hooks to sweep up lingering objects
            Class<?> cleanerClass = Class.forName("jdk.internal.ref.Cleaner");
            Method getCleanerMethod = cleanerClass.getDeclaredMethod("create");
            getCleanerMethod.setAccessible(true);
            Object cleaner = getCleanerMethod.invoke(null);

            Method cleanMethod = cleanerClass.getDeclaredMethod("clean");
            cleanMethod.setAccessible(true);
            cleanMethod.invoke(cleaner);
        } catch (Throwable ignored) {}
    }

    private static void scrubThreadLocalsFromModdedThreads() {
        try {
            Set<Thread> threads = Thread.getAllStackTraces().keySet();
            for (Thread t : threads) {
                try {
                    // 1. Skip threads in the system thread group
                    if (t.getThreadGroup() != null && "system".equalsIgnoreCase(t.getThreadGroup().getName())) {
                        continue;
                    }

                    // 2. Null context classloader if not JDK or system
                    ClassLoader cl = t.getContextClassLoader();
                    if (cl != null && !isSystemClassLoader(cl)) {
                        t.setContextClassLoader(null);
                    }

                    // 3. Try nuking runnables/targets from modded threads
                    Field targetField = Thread.class.getDeclaredField("target");
                    targetField.setAccessible(true);
                    Object target = targetField.get(t);
                    if (target != null && !isJDKClass(target.getClass())) {
                        targetField.set(t, null);
                    }

                    // 4. Clean up inheritableThreadLocals
                    Field inheritable = Thread.class.getDeclaredField("inheritableThreadLocals");
                    inheritable.setAccessible(true);
                    inheritable.set(t, null);

                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {}
    }

    private static boolean isJDKClass(Class<?> cls) {
        String name = cls.getName();
        return name.startsWith("java.") || name.startsWith("jdk.") || name.startsWith("sun.") || name.startsWith("com.sun.");
    }

    private static boolean isSystemClassLoader(ClassLoader cl) {
        return cl == ClassLoader.getSystemClassLoader() || cl.getClass().getName().startsWith("jdk.") || cl.getClass().getName().startsWith("sun.");
    }
}
