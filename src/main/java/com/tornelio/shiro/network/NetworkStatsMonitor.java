/*
 * Keeps process-wide atomic counters for open sockets and for bytes sent and received.
 * WrappedSocket constructors and close report to socketOpened and socketClosed, so the open count
 * covers only those sockets, and SocketLimitGovernor polls it.
 */
package com.tornelio.shiro.network;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkStatsMonitor {
    private static final AtomicInteger openSockets = new AtomicInteger();

    private static final AtomicInteger totalDataSent = new AtomicInteger();
    private static final AtomicInteger totalDataReceived = new AtomicInteger();

    public static void init() {
        System.out.println("[Shiro] NetworkStatsMonitor started.");
    }

    public static void socketOpened(Socket s) {
        openSockets.incrementAndGet();
        SocketOptionsTuner.apply(s);
    }

    public static void socketClosed(Socket s) {
        int v = openSockets.decrementAndGet();
        // Clamps the count back to zero when more closes than opens have been reported.
        if (v < 0) openSockets.set(0);
    }

    public static int getOpenSocketCount() {
        return openSockets.get();
    }

    /**
     * The byte totals are ints, so addAndGet wraps to negative once a total passes
     * Integer.MAX_VALUE.
     */
    public static void trackSentBytes(int bytes) {
        totalDataSent.addAndGet(bytes);
    }

    public static void trackReceivedBytes(int bytes) {
        totalDataReceived.addAndGet(bytes);
    }

    public static double getNetworkActivity() {
        int count = getOpenSocketCount();
        // Maps the open count onto 0..1 with 50 sockets as full scale, so 10 open gives 0.2 and 75
        // open gives 1.0.
        return Math.min(count / 50.0, 1.0);
    }


    public static int getSentBytes() {
        return totalDataSent.get();
    }

    public static int getReceivedBytes() {
        return totalDataReceived.get();
    }
}
