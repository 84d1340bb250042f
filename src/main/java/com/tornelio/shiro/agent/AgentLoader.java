package com.tornelio.shiro.agent;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Best-effort runtime agent loader.
 * - Injects into the running JVM using the internal com.sun.tools.attach API via reflection
 * - No-op if anything fails (so no crashes)
 */
public final class AgentLoader {
    private AgentLoader() {}

    /**
     * Call early (on mod init). If agent already loaded, this does nothing.
     */
    public static void loadAgentIfRequired() {
        try {
            if (AgentBootstrap.INSTRUMENTATION != null) return;

            String pid = getPid();
            if (pid == null) return;

            String agentJar = getOwnJarPath();
            if (agentJar == null) return;

            attachAndLoadAgent(pid, agentJar);
        } catch (Throwable ignored) {
            // best-effort noop: do not bubble errors to caller
        }
    }

    private static String getPid() {
        try {
            String name = ManagementFactory.getRuntimeMXBean().getName(); // "pid@host" typically
            int at = name.indexOf('@');
            return at > 0 ? name.substring(0, at) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String getOwnJarPath() {
        try {
            // Get the code location of this mod; for typical Fabric mod it is the mod jar or classes folder.
            String location = AgentLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            Path p = Paths.get(location);
            return p.toAbsolutePath().toString();
        } catch (Throwable t) {
            return null;
        }
    }

    private static void attachAndLoadAgent(String pid, String agentJar) throws Exception {
        // VirtualMachine.attach(pid) is in com.sun.tools.attach.VirtualMachine
        Class<?> vmClass = Class.forName("com.sun.tools.attach.VirtualMachine");
        Object vm = vmClass.getMethod("attach", String.class).invoke(null, pid);

        try {
            // loadAgent(agentJar, options) - use empty options
            vmClass.getMethod("loadAgent", String.class, String.class).invoke(vm, agentJar, "");
        } finally {
            // detach to clean up the attach resources
            try {
                vmClass.getMethod("detach").invoke(vm);
            } catch (Throwable ignored) {}
        }
    }
}
