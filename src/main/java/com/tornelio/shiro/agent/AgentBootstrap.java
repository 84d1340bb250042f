package com.tornelio.shiro.agent;

import com.tornelio.shiro.ModConfig;
import com.tornelio.shiro.util.JVMWatchdog;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * Java agent entrypoint. Registers the Shiro class transformers and starts a watchdog.
 * Supports both agentmain and premain so the loader can use either method.
 */
public final class AgentBootstrap {
    public static volatile Instrumentation INSTRUMENTATION = null;
    private static Thread watchdogThread;

    // Called by the JVM when the agent is attached at runtime
    public static void agentmain(String agentArgs, Instrumentation inst) {
        init(inst);
    }

    // Called by the JVM when the JVM starts with -javaagent (optional)
    public static void premain(String agentArgs, Instrumentation inst) {
        init(inst);
    }

    private static void init(Instrumentation inst) {
        INSTRUMENTATION = inst;

        // register transformers
        inst.addTransformer(new NoopTransformer(), true);
        inst.addTransformer(new ThreadLocalCleanerTransformer(), true);
        inst.addTransformer(new DirectBufferCleanerTransformer(), true);
        inst.addTransformer(new ReferenceCleanerTransformer(), true);
        inst.addTransformer(new ClassFinalModifierBreakerTransformer(), true);
        inst.addTransformer(new FileAccessBlockerTransformer(), true);

        // Start the agent-side watchdog
        startWatchdog();
    }

    private static void startWatchdog() {
        // Watchdog running inside the agent; configured from ModConfig
        if (watchdogThread != null) return;
        ModConfig config = ModConfig.load();
        JVMWatchdog wd = new JVMWatchdog(config);
        watchdogThread = new Thread(wd, "Shiro-Agent-Watchdog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();
    }

    // do-nothing transformer
    private static class NoopTransformer implements ClassFileTransformer {
        @Override
        public byte[] transform(Module module, ClassLoader loader, String className,
                                Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                                byte[] classfileBuffer) {
            return null; // no modification
        }
    }
}
