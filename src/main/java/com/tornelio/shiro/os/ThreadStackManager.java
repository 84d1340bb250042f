/*
 * Starts a thread with a requested stack size and reads the current thread's stack size, using
 * native methods first and the JDK as a fallback. Requested sizes are clamped to between 128 KiB
 * and 4 MiB before either path is tried.
 */
package com.tornelio.shiro.os;

import com.tornelio.shiro.natives.NativeLoader;

public class ThreadStackManager {
    public static final long MIN_STACK_SIZE = 128 * 1024;
    public static final long MAX_STACK_SIZE = 4 * 1024 * 1024;

    static {
        try { NativeLoader.load(); } catch (Throwable ignored) {}
    }

    private static native long nativeCreateThreadWithStack(Runnable runnable, long stackSize);
    private static native long nativeGetCurrentThreadStackSize();

    public static long createThreadWithStack(Runnable runnable, long stackSize) {
        if (runnable == null) throw new IllegalArgumentException("runnable == null");
        // Clamp example: 64 KiB becomes 131072 bytes, 8 MiB becomes 4194304, and 1 MiB stays as
        // is.
        long size = Math.max(MIN_STACK_SIZE, Math.min(MAX_STACK_SIZE, stackSize));
        try {
            long nativeResult = nativeCreateThreadWithStack(runnable, size);
            // A zero or negative native result counts as failure and falls through to a plain Java
            // thread, so the caller gets either the native result or a Java thread id.
            if (nativeResult > 0) return nativeResult;
        } catch (UnsatisfiedLinkError | NoSuchMethodError ignored) {
        } catch (Throwable t) {
            System.err.println("[ThreadStackManager] native createThreadWithStack failed: " + t);
        }

        try {
            // The stack size given to Thread is a hint that the JVM may ignore.
            Thread t = new Thread(null, runnable, "shiro-stack-thread", size);
            t.setDaemon(false);
            t.start();
            return t.getId();
        } catch (Throwable t) {
            System.err.println("[ThreadStackManager] fallback createThreadWithStack failed: " + t);
            // -1 means neither path started a thread.
            return -1;
        }
    }

    public static long getCurrentThreadStackSize() {
        try {
            return nativeGetCurrentThreadStackSize();
        } catch (UnsatisfiedLinkError | NoSuchMethodError ignored) {
            // There is no Java fallback here, so an unavailable or failing native method yields
            // -1.
            return -1;
        } catch (Throwable t) {
            System.err.println("[ThreadStackManager] native getCurrentThreadStackSize failed: " + t);
            return -1;
        }
    }
}
