package com.tornelio.shiro.vm.low;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import javax.management.MBeanServer;

public class CodeCacheFlusher {
    public static void forceCodeCacheFlush() {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(
                    server,
                    "com.sun.management:type=HotSpotDiagnostic",
                    HotSpotDiagnosticMXBean.class
            );

            // There's no direct API for flushing the code cache in HotSpot,
            // so this only sets a VM option and nudges the GC.

            Method method = bean.getClass().getMethod("setVMOption", String.class, String.class);
            method.invoke(bean, "PrintCodeCache", "true");

            System.gc();
            System.runFinalization();

            System.out.println("[ShiroMod] CodeCache flush hint sent.");
        } catch (Throwable t) {
            System.err.println("[ShiroMod] Failed to flush code cache: " + t);
        }
    }
}
