package com.tornelio.shiro.security;

public class CustomSecurityManager extends java.lang.SecurityManager {

    // basit bir bayrak — enable/disable ile açılıp kapatılır
    private static boolean enabled = false;

    public static void enable() {
        enabled = true;
        NetworkSecurity.setFirewallActive(true);
    }

    public static void disable() {
        enabled = false;
        NetworkSecurity.setFirewallActive(false);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    // Genel izinler kısıtlanmaz
    @Override
    public void checkPermission(java.security.Permission perm) {
        // default allow
    }

    @Override
    public void checkPermission(java.security.Permission perm, Object context) {
        // default allow
    }

    @Override
    public void checkConnect(String host, int port) {
        if (!enabled) return;
        // host kontrol edilmez, yalnızca port (-1 is a name lookup, which has no port):
        if (port != -1 && !NetworkSecurity.isAllowedPort(port)) {
            throw new SecurityException("Connection to port " + port + " blocked by CustomSecurityManager.");
        }
    }

    @Override
    public void checkConnect(String host, int port, Object context) {
        if (!enabled) return;
        if (port != -1 && !NetworkSecurity.isAllowedPort(port)) {
            throw new SecurityException("Connection to port " + port + " blocked by CustomSecurityManager.");
        }
    }

    // Incoming connections are held to the allowed port where it is known: at listen, since
    // checkAccept only gets the peer's own (random) port
    @Override
    public void checkListen(int port) {
        if (!enabled) return;
        if (!NetworkSecurity.isAllowedPort(port)) {
            throw new SecurityException("Accept on port " + port + " blocked by CustomSecurityManager.");
        }
    }
}
