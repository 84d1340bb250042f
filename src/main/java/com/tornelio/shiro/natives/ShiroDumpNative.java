/*
 * Exposes nativeDiagnostics; load failures are ignored until the method is called.
 */
package com.tornelio.shiro.natives;

public class ShiroDumpNative {
    static {
        try {
            NativeLoader.load();
        } catch (Throwable ignored) {
        }
    }

    public static native String nativeDiagnostics();
}
