package com.tornelio.shiro.hooks;

import com.tornelio.shiro.vm.ShiroVMFixer;

/**
 * Last step of the hard clean-up: hands on to the VM fixes.
 */
public final class LowLevelCleanupHook {
    private LowLevelCleanupHook() {}

    public static void run() {
        ShiroVMFixer.runAllFixes();
    }
}
