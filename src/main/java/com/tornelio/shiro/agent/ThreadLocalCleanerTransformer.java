package com.tornelio.shiro.agent;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

public class ThreadLocalCleanerTransformer implements ClassFileTransformer {
    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] classfileBuffer) {
        // no-op: no class is handed over for rewriting
        return null;
    }
}
