/*
 * At pre-launch, calls setCurrentThreadAffinity with mask 0, which triggers the one-time native
 * probe early, and prints whether the call returned true.
 */
package com.tornelio.shiro.os;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public class ThreadAffinityEntrypoint implements PreLaunchEntrypoint {

    @Override
    public void onPreLaunch() {
        boolean ok = ThreadAffinityController.setCurrentThreadAffinity(0L);
        if (!ok) {
            System.out.println("[ThreadAffinityEntrypoint] Affinity native not available or failed.");
        } else {
            System.out.println("[ThreadAffinityEntrypoint] Affinity set successfully (or no-op).");
        }
    }
}
