/*
 * Fabric mod entry point: on initialization it logs and calls LowLevelCoreBooster.init(), which
 * starts the booster thread.
 */
package com.tornelio.shiro.os.low;

import net.fabricmc.api.ModInitializer;

public class LowLevelCoreBoosterEntry implements ModInitializer {
    @Override
    public void onInitialize() {
        System.out.println("[Shiro-Low] Initializing low-level core booster...");
        LowLevelCoreBooster.init();
    }
}
