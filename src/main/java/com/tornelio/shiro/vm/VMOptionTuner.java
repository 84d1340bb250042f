package com.tornelio.shiro.vm;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;

public class VMOptionTuner {
    public static void applyJVMOptions() {
        try {
            HotSpotDiagnosticMXBean hsBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            if (hsBean == null) {
                System.out.println("[Shiro-VM] HotSpotDiagnosticMXBean not available on this JVM.");
                return;
            }
            setVMOption(hsBean, "MaxHeapFreeRatio", "40");      // shrink if more than 40% free
            setVMOption(hsBean, "MinHeapFreeRatio", "10");      // expand if less than 10% free
            setVMOption(hsBean, "UseStringDeduplication", "true");
            setVMOption(hsBean, "AlwaysPreTouch", "true");
            setVMOption(hsBean, "UseNUMA", "false"); // on single-socket systems you'd set false
        } catch (Throwable t) {
            System.err.println("[Shiro-VM] VMOptionTuner failed: " + t);
        }
    }

    private static void setVMOption(HotSpotDiagnosticMXBean hsBean, String name, String value) {
        try {
            hsBean.setVMOption(name, value);
            System.out.println("[Shiro-VM] Set VM option: " + name + "=" + value);
        } catch (Throwable t) {
            System.out.println("[Shiro-VM] Could not set VM option " + name + ": " + t.getMessage());
        }
    }
}
