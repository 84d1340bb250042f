/*
 * Exposes CPU feature queries, one backed by native code and one computed in Java.
 */
package com.tornelio.shiro.cpu;

import com.tornelio.shiro.natives.NativeLoader;

public class CPUFeatureFlags {

    static {
        // Runs at class initialization, so the native library is loaded before supportsAVX is
        // first linked.
        NativeLoader.load();
    }

    public static native boolean supportsAVX();

    public static boolean supportsHT() {
        // Basit bir heuristic örneği, gerçekte sistemden gelecek bilgiye göre optimize edilebilir
        return Runtime.getRuntime().availableProcessors() > Runtime.getRuntime().availableProcessors() / 2;
    }
}
