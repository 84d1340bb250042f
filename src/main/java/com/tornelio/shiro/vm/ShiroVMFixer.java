package com.tornelio.shiro.vm;

/** Best-effort memory mitigations.
 *
 * WARNING: These are *mitigations*, NOT a magical GC.
 */
public class ShiroVMFixer {

    /** Public API used by other shiro classes to run all cleanup mitigations */
    public static void runAllFixes() {
        try {
            // 1) ThreadLocal nuke (current thread)
            ThreadLocalFix.nukeCurrentThreadLocals();
            System.out.println("[Shiro-VM] ThreadLocalFix applied.");
        } catch (Throwable t) {
            System.err.println("[Shiro-VM] ThreadLocalFix failed: " + t);
        }

        try {
            // 2) Force hard GC
            GCForcer.forceGCHard();
            System.out.println("[Shiro-VM] GCForcer executed.");
        } catch (Throwable t) {
            System.err.println("[Shiro-VM] GCForcer failed: " + t);
        }

        try {
            // 3) Clean known static collections that are big
            StaticFieldCleaner.cleanKnownBloaters();
            System.out.println("[Shiro-VM] StaticFieldCleaner executed.");
        } catch (Throwable t) {
            System.err.println("[Shiro-VM] StaticFieldCleaner failed: " + t);
        }

        try {
            // 4) Try to set VM options (best-effort)
            VMOptionTuner.applyJVMOptions();
            System.out.println("[Shiro-VM] VMOptionTuner applied (best-effort).");
        } catch (Throwable t) {
            System.err.println("[Shiro-VM] VMOptionTuner failed: " + t);
        }

        try {
            // 5) Thread health check: interrupt suspicious, non-whitelisted threads
            OrphanThreadKiller.killOrphanThreads();
            System.out.println("[Shiro-VM] OrphanThreadKiller run completed.");
        } catch (Throwable t) {
            System.err.println("[Shiro-VM] OrphanThreadKiller failed: " + t);
        }
    }
}
