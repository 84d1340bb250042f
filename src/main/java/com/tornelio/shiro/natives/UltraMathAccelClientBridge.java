/*
 * Client entry point that loads the shared native library and exposes native math routines through
 * the nested UltraMathAccel class. NativeLoader.load is attempted in the outer static block, in
 * onInitializeClient, and in the nested class's static block. Each attempt logs to stderr and
 * swallows failure, so an unloaded library surfaces only as an UnsatisfiedLinkError when one of
 * the natives is first called.
 */
package com.tornelio.shiro.natives;

import net.fabricmc.api.ClientModInitializer;

public class UltraMathAccelClientBridge implements ClientModInitializer {
    static {
        try {
            NativeLoader.load();
            System.err.println("[Shiro] UltraMathAccelClientBridge: Native environment initialized.");
        } catch (Throwable t) {
            System.err.println("[Shiro] UltraMathAccelClientBridge: Failed to load natives -> " + t);
        }
    }

    @Override
    public void onInitializeClient() {
        try {
            NativeLoader.load();
            System.err.println("[Shiro] UltraMathAccelClientBridge: JNI bridge loaded and ready.");
        } catch (Throwable t) {
            System.err.println("[Shiro] UltraMathAccelClientBridge: Error during initialization -> " + t);
        }
    }

    /**
     * A separate static block lets this class load the library even when used without the outer
     * class being initialized.
     */
    public static class UltraMathAccel {
        static {
            try {
                NativeLoader.load();
                System.err.println("[Shiro] UltraMathAccel: JNI bridge successfully loaded.");
            } catch (Throwable t) {
                System.err.println("[Shiro] UltraMathAccel: Failed to initialize JNI bridge -> " + t);
            }
        }

        public static native float nativeFastSqrtF(float x);
        public static native double nativeFastSinD(double x);
        public static native double nativeFastCosD(double x);
        /**
         * The length is passed apart from the arrays, so the Java side does not tie it to any
         * array's actual size.
         */
        public static native void nativeVectorAdd(float[] a, float[] b, float[] out, int length);
        public static native void nativePhysicsIntegrate(float[] pos, float[] vel, float[] acc, float dt, int length);
        public static native float nativeDotProduct(float[] a, float[] b, int length);
        /**
         * Reports the result as an int rather than a boolean.
         */
        public static native int nativeHasAVX();
        public static native void nativeMatrixVectorMul(float[] matrix, float[] vector, float[] out, int rows, int cols);
        public static native float[] nativeFastSqrtArray(float[] input);
        /**
         * The sin and cos array variants take double input yet return float arrays.
         */
        public static native float[] nativeFastSinArray(double[] input);
        public static native float[] nativeFastCosArray(double[] input);
    }
}
