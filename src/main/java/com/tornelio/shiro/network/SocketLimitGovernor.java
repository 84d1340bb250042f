/*
 * Starts a daemon thread that every five seconds reads the open-socket count and, when it is above
 * 512, logs a warning and closes every socket idling in SilentSocketPool. A volatile running flag
 * turns away further init calls while it is set and lets stop end the loop, which the thread only
 * sees after its current sleep.
 */
package com.tornelio.shiro.network;

public class SocketLimitGovernor {
    private static final int SOCKET_LIMIT = 512;
    private static final long CHECK_INTERVAL_MS = 5000;
    private static volatile boolean running = false;

    public static void init() {
        if (running) return;
        running = true;

        Thread governor = new Thread(() -> {
            System.out.println("[Shiro] SocketLimitGovernor active.");
            while (running) {
                try {
                    int open = NetworkStatsMonitor.getOpenSocketCount();
                    if (open > SOCKET_LIMIT) {
                        System.err.println("[Shiro] ⚠ Too many open sockets: " + open + " (limit " + SOCKET_LIMIT + ")");
                        SilentSocketPool.clear();
                    }
                    Thread.sleep(CHECK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Throwable t) {
                    System.err.println("[Shiro] SocketLimitGovernor error: " + t.getMessage());
                }
            }
        }, "Shiro-SocketGovernor");

        // As a daemon, this thread does not keep the JVM running at exit.
        governor.setDaemon(true);
        governor.start();
    }

    public static void stop() {
        running = false;
    }
}
