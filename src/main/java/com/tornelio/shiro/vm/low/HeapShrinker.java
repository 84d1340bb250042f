package com.tornelio.shiro.vm.low;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

/**
 * Asks the JVM to give unused heap back: lowers the heap free ratios, then collects.
 */
public final class HeapShrinker {
    private HeapShrinker() {}

    public static void shrinkHeap() {
        try {
            MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
            long before = memory.getHeapMemoryUsage().getCommitted();

            HotSpotDiagnosticMXBean hsBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            // Min first: Max may never fall below it
            for (String[] option : new String[][]{{"MinHeapFreeRatio", "5"}, {"MaxHeapFreeRatio", "10"}}) {
                try {
                    hsBean.setVMOption(option[0], option[1]);
                } catch (Throwable t) {
                    System.out.println("[Shiro-VM] Could not set VM option " + option[0] + ": " + t.getMessage());
                }
            }
            System.gc();

            long after = memory.getHeapMemoryUsage().getCommitted();
            System.out.printf("[Shiro-VM] Heap committed: %.1f MB -> %.1f MB%n", before / 1048576.0, after / 1048576.0);
        } catch (Throwable t) {
            System.err.println("[Shiro-VM] HeapShrinker failed: " + t);
        }
    }
}
