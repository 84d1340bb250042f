package com.tornelio.shiro.util;

/**
 * Limiter settings. None exist yet and nothing reads one, so loading has nothing to read.
 */
public final class ShiroLimiterConfig {
    private ShiroLimiterConfig() {}

    public static void load() {
        System.out.println("[Shiro] Limiter config loaded: no limits set.");
    }
}
