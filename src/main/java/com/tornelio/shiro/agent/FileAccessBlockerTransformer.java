/*
 * Installs a process-wide security manager that rejects file reads, writes and deletes on paths
 * SecurityPolicy does not allow, while every other permission check passes. The work happens once,
 * in the static initializer, and only when the loaded config enables the sandbox. transform leaves
 * every class unchanged by returning null, so registering this transformer matters only because it
 * loads the class and runs that initializer.
 */
package com.tornelio.shiro.agent;

import com.tornelio.shiro.ModConfig;
import com.tornelio.shiro.policy.CustomPolicy;
import com.tornelio.shiro.security.SecurityPolicy;

import java.lang.instrument.ClassFileTransformer;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

public class FileAccessBlockerTransformer implements ClassFileTransformer {
    /**
     * Guards enableSecurityManager so the policy and the manager are set at most once.
     */
    private static boolean active = false;

    static {
        try {
            // Load runtime config (the mod uses its own ModConfig)
            ModConfig config = ModConfig.load();
            if (config.enableSecuritySandbox) {
                enableSecurityManager();
            }
        } catch (Throwable t) {
            // Any failure, such as config loading failing or the JVM refusing to install a
            // security manager, is printed, and class loading continues.
            t.printStackTrace();
        }
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] classfileBuffer) {
        // no-op
        return null;
    }

    private static void enableSecurityManager() {
        if (active) return;
        active = true;

        Policy.setPolicy(new CustomPolicy());

        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkRead(String file) {
                // Throwing SecurityException is how the JVM's file APIs learn that access was
                // denied; returning normally allows it.
                if (!SecurityPolicy.isAllowedPath(file)) throw new SecurityException("Blocked unauthorized file read: " + file);
            }

            @Override
            public void checkWrite(String file) {
                if (!SecurityPolicy.isAllowedPath(file)) throw new SecurityException("Blocked unauthorized file write: " + file);
            }

            @Override
            public void checkDelete(String file) {
                if (!SecurityPolicy.isAllowedPath(file)) throw new SecurityException("Blocked unauthorized file delete: " + file);
            }

            // The empty body lets every non-file permission through, so only the three file checks
            // above can deny anything.
            @Override
            public void checkPermission(Permission perm) {
                // allow others
            }
        });

        System.out.println("[Shiro] File access sandbox enabled.");
    }
}
