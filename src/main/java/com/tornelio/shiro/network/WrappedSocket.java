/*
 * Extends Socket so that each instance reports itself to NetworkStatsMonitor once when constructed
 * and once when closed, which keeps the open-socket count in step. The tracked flag limits each
 * report to once per instance, so repeated close calls lower the count only once.
 */
package com.tornelio.shiro.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class WrappedSocket extends Socket {
    private boolean tracked = false;

    public WrappedSocket() throws IOException {
        super();
        // The no-arg constructor counts the socket as open even though it is not yet connected.
        trackOpen();
    }

    public WrappedSocket(String host, int port) throws IOException {
        super(host, port);
        trackOpen();
    }

    public WrappedSocket(InetAddress address, int port) throws IOException {
        super(address, port);
        trackOpen();
    }

    public WrappedSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
        super(host, port, localAddr, localPort);
        trackOpen();
    }

    public WrappedSocket(InetAddress address, int port, InetAddress localAddr, int localPort) throws IOException {
        super(address, port, localAddr, localPort);
        trackOpen();
    }

    private void trackOpen() {
        if (!tracked) {
            // socketOpened also runs SocketOptionsTuner on the socket, so tuning happens at
            // construction as well as in the pool.
            NetworkStatsMonitor.socketOpened(this);
            tracked = true;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // The count is lowered before super.close, so it drops even if the underlying close
        // throws.
        if (tracked) {
            NetworkStatsMonitor.socketClosed(this);
            tracked = false;
        }
        super.close();
    }
}
