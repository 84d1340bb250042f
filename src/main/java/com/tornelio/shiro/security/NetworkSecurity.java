package com.tornelio.shiro.security;

public class NetworkSecurity {
    public static final int ALLOWED_PORT = 25565;
    private static boolean firewallActive = false;

    /**
     * Validate if a port is allowed.
     * Only port 25565 is allowed.
     */
    public static boolean isAllowedPort(int port) {
        return port == ALLOWED_PORT;
    }

    /**
     * Set firewall active status.
     */
    public static void setFirewallActive(boolean active) {
        firewallActive = active;
    }

    /**
     * Check if firewall is active.
     * This does NOT implement actual firewall rules; it is a flag for architectural clarity.
     */
    public static boolean isFirewallActive() {
        return firewallActive;
    }
}
