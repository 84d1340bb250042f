package com.tornelio.shiro.vm.low;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class FinalizerCleaner {

    private static final Class<?> finalizerClass;
    private static final Field queueField;
    private static final Field nextField;
    private static final Method finalizeMethod;

    static {
        Class<?> fc = null;
        Field qf = null, nf = null;
        Method fm = null;
        try {
            fc = Class.forName("java.lang.ref.Finalizer");
            qf = fc.getDeclaredField("queue");
            qf.setAccessible(true);
            nf = fc.getDeclaredField("next");
            nf.setAccessible(true);
            fm = fc.getDeclaredMethod("finalizeReferent");
            fm.setAccessible(true);
        } catch (Throwable ignored) {
            fc = null;
        }
        finalizerClass = fc;
        queueField = qf;
        nextField = nf;
        finalizeMethod = fm;
    }

    /**
     * Drains and runs all pending Finalizers in java.lang.ref.Finalizer to reduce leak/buildup.
     */
    public static void drainFinalizerQueue() {
        if (finalizerClass == null) return;
        try {
            Object head = queueField.get(null);
            while (head instanceof Reference) {
                Reference<?> ref = (Reference<?>) head;
                try {
                    // Calls finalizeReferent on the referent (safe if feasible)
                    finalizeMethod.invoke(ref);
                } catch (Throwable ignored) {}
                head = nextField.get(ref);
            }
        } catch (Throwable ignored) {}
    }
}
