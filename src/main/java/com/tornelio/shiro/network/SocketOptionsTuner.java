package com.tornelio.shiro.network;

import java.net.Socket;

/**
 * Sets the mod's socket options: no Nagle delay, keep-alive. Closed or refusing sockets are left alone.
 */
public final class SocketOptionsTuner {
    private SocketOptionsTuner() {}

    public static void apply(Socket socket) {
        if (socket == null || socket.isClosed()) return;
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
        } catch (Exception ignored) {}
    }
}
