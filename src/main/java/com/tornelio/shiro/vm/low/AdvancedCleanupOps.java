package com.tornelio.shiro.vm.low;

import java.beans.Introspector;
import java.lang.invoke.MethodHandles;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

public final class AdvancedCleanupOps {

    public static void run() {
       runSafe(AdvancedCleanupOps::purgeWeakReferences);
       runSafe(AdvancedCleanupOps::cleanLambdaCaches);
       runSafe(AdvancedCleanupOps::fixMetadataLeaks);

       runSafe(CleanerQueueDrainer::drain);
       runSafe(ZipFileLeakCleaner::closeOpenZipFiles);
       runSafe(ThreadAuditor::auditThreads);

       runSafe(NIOIdleChannelCleaner::closeIdleSelectors);
       runSafe(MBeanUnregistrar::unregisterCustomMBeans);

       runSafe(LambdaCleaner::run);
       runSafe(AnonymousClassUnloader::run);
       runSafe(CodeCacheFlusher::forceCodeCacheFlush);
    }

    private static void runSafe(SafeRunnable runnable) {
        try {
            runnable.run();
        }
        catch (Throwable ignored) {
            /* A failing cleanup step must never crash the caller */
        }
    }

    //------------------------- UTILITIES -------------------------

    private static void purgeWeakReferences() {
        System.gc(); // Nudge it

        try {
            // Clear common reference queues
            Field queueField = Reference.class.getDeclaredField("queue");
            queueField.setAccessible(true);

            List<Reference<?>> refs = List.of(
                    new WeakReference<>(new Object()),
                    new SoftReference<>(new Object())
            );

            for (Reference<?> ref : refs) {
                Object queue = queueField.get(ref);
                if (queue instanceof ReferenceQueue<?>) {
                    ReferenceQueue<?> refQueue = (ReferenceQueue<?>) queue;
                    Reference<?> polled;
                    while ((polled = refQueue.poll()) != null) {
                        polled.clear();
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    private static void cleanLambdaCaches() {
        try {
            Class<?> lambdaMetaFactory = Class.forName("java.lang.invoke.InnerClassLambdaMetafactory");

            for (Field f : lambdaMetaFactory.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Object val = f.get(null);
                    if (val instanceof Map<?, ?>) {
                        ((Map<?, ?>) val).clear();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void fixMetadataLeaks() {
        runSafe(Introspector::flushCaches);

        runSafe(() -> {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Field classField = MethodHandles.Lookup.class.getDeclaredField("lookupClass");
                classField.setAccessible(true);
                classField.set(lookup, Object.class);
        });
    }

    @FunctionalInterface
    private interface SafeRunnable {
        void run() throws Exception;
    }
}
