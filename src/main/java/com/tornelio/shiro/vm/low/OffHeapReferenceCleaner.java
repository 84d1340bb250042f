package com.tornelio.shiro.vm.low;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;

/**
 * Lets direct buffers that nothing references give their native memory back: a collection
 * runs their cleaners. Prints the direct pool before and after.
 */
public final class OffHeapReferenceCleaner {
    private OffHeapReferenceCleaner() {}

    public static void cleanOrphaned() {
        try {
            BufferPoolMXBean direct = null;
            for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
                if ("direct".equals(pool.getName())) direct = pool;
            }
            if (direct == null) return;

            long countBefore = direct.getCount();
            long bytesBefore = direct.getMemoryUsed();
            System.gc();
            try { Thread.sleep(50L); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }

            System.out.println("[Shiro-VM] Direct buffers: " + countBefore + " (" + bytesBefore + " bytes) -> "
                    + direct.getCount() + " (" + direct.getMemoryUsed() + " bytes)");
        } catch (Throwable ignored) {
        }
    }
}
