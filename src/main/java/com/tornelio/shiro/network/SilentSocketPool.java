/*
 * Keeps up to 50 idle, connected WrappedSockets in a lock-free queue for reuse by host and port.
 * acquire polls the queue, closes dead sockets, puts back ones aimed at another endpoint, and
 * returns either a match or a newly connected socket. release returns a healthy socket to the
 * queue or closes it, and clear closes everything queued. SocketOptionsTuner.apply runs on each
 * socket handed out or pooled.
 */
package com.tornelio.shiro.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SilentSocketPool {
    private static final int MAX_POOL_SIZE = 50;
    private static final ConcurrentLinkedQueue<WrappedSocket> pool = new ConcurrentLinkedQueue<>();

    public static WrappedSocket acquire(String host, int port) throws IOException {
        // At most five queued sockets are inspected per call; after that a new connection is
        // opened, whatever is still queued.
        for (int attempt = 0; attempt < 5; attempt++) {
            WrappedSocket s = pool.poll();
            // An empty queue means nothing can be reused, so a new socket is connected straight
            // away.
            if (s == null) {
                WrappedSocket fresh = new WrappedSocket(host, port);
                SocketOptionsTuner.apply(fresh);
                return fresh;
            }
            if (s.isClosed() || !s.isConnected() || s.isInputShutdown() || s.isOutputShutdown()) {
                closeQuietly(s);
                continue;
            }
            // A socket connected elsewhere goes back to the tail and still uses up an attempt, so
            // with five foreign sockets queued the loop ends and a fresh socket is made.
            if (!s.getRemoteSocketAddress().equals(new InetSocketAddress(host, port))) {
                pool.offer(s);
                continue;
            }
            if (!s.isConnected()) {
                try {
                    s.connect(new InetSocketAddress(host, port));
                } catch (IOException e) {
                    closeQuietly(s);
                    continue;
                }
            }
            SocketOptionsTuner.apply(s);
            return s;
        }
        WrappedSocket fresh = new WrappedSocket(host, port);
        SocketOptionsTuner.apply(fresh);
        return fresh;
    }

    public static void release(WrappedSocket s) {
        if (s == null) return;
        if (s.isClosed() || !s.isConnected() || s.isInputShutdown() || s.isOutputShutdown()) {
            closeQuietly(s);
            return;
        }
        // Once 50 sockets are queued, any further released socket is closed instead of pooled.
        if (pool.size() >= MAX_POOL_SIZE) {
            closeQuietly(s);
            return;
        }
        SocketOptionsTuner.apply(s);
        pool.offer(s);
    }

    public static void clear() {
        WrappedSocket s;
        while ((s = pool.poll()) != null) {
            closeQuietly(s);
        }
    }

    public static int size() {
        return pool.size();
    }

    /**
     * Close errors are swallowed; closing a WrappedSocket also lowers the open-socket count.
     */
    private static void closeQuietly(WrappedSocket s) {
        try { s.close(); } catch (IOException ignored) {}
    }
}
