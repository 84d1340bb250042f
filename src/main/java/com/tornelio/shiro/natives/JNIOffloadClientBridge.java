/*
 * Client entry point that loads the shared native library and exposes parameterless native methods
 * through the nested JNIOffload class. NativeLoader.load is attempted in the outer static block,
 * in onInitializeClient, and in the nested class's static block. Each attempt logs to stderr and
 * swallows failure, so a library that could not load shows up only later, as an
 * UnsatisfiedLinkError when a native method is called.
 */
package com.tornelio.shiro.natives;

import net.fabricmc.api.ClientModInitializer;

public class JNIOffloadClientBridge implements ClientModInitializer {
    static {
        try {
            NativeLoader.load();
            System.err.println("[Shiro] JNIOffloadClientBridge: Native environment initialized.");
        } catch (Throwable t) {
            System.err.println("[Shiro] JNIOffloadClientBridge: Failed to load natives -> " + t);
        }
    }

    @Override
    public void onInitializeClient() {
        try {
            NativeLoader.load();
            System.err.println("[Shiro] JNIOffloadClientBridge: JNI bridge loaded and ready.");
        } catch (Throwable t) {
            System.err.println("[Shiro] JNIOffloadClientBridge: Error during initialization -> " + t);
        }
    }

    /**
     * Its own static block matters because initializing this nested class does not initialize the
     * outer one, so direct callers still trigger a load.
     */
    public static class JNIOffload {
        static {
            try {
                NativeLoader.load();
                System.err.println("[Shiro] JNIOffload: JNI bridge successfully loaded.");
            } catch (Throwable t) {
                System.err.println("[Shiro] JNIOffload: Failed to initialize JNI bridge -> " + t);
            }
        }

        public static native void nativeMemoryAllocator();
        public static native void threadSafeOperation();
        public static native void threadPoolOperation();
        public static native void nativeMatrixMultiplySIMD();
        public static native void checkCPUFeatures();
        public static native void trackCPUUsage();
    }
}
