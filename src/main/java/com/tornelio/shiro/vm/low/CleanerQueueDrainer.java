package com.tornelio.shiro.vm.low;

import java.lang.ref.Cleaner;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CleanerQueueDrainer {
    public static void drain() {
        try {
            Field cleanerField = Cleaner.class.getDeclaredField("cleaners");
            cleanerField.setAccessible(true);
            Object cleaners = cleanerField.get(null);
            if (cleaners instanceof ConcurrentLinkedQueue<?>) {
                ((ConcurrentLinkedQueue<?>) cleaners).forEach(obj -> {
                    try {
                        obj.getClass().getMethod("clean").invoke(obj);
                    } catch (Throwable ignored) {}
                });
                ((ConcurrentLinkedQueue<?>) cleaners).clear();
            }
        } catch (Throwable ignored) {}
    }
}
