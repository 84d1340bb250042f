package com.tornelio.shiro.vm.low;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Unregisters the platform server's MBeans outside the JDK's own domains.
 */
public final class MBeanUnregistrar {
    private static final Set<String> JDK_DOMAINS = Set.of(
            "JMImplementation", "java.lang", "java.nio", "java.util.logging", "com.sun.management", "jdk.management.jfr");

    private MBeanUnregistrar() {}

    public static void unregisterCustomMBeans() {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        int removed = 0;
        for (ObjectName name : server.queryNames(null, null)) {
            if (JDK_DOMAINS.contains(name.getDomain())) continue;
            try {
                server.unregisterMBean(name);
                removed++;
            } catch (Exception ignored) {}
        }
        System.out.println("[Shiro-VM] Unregistered " + removed + " custom MBeans.");
    }
}
