/*
 * Loads the native library when the client starts, then allocates and frees a 1024-byte,
 * 64-aligned direct buffer to check that the allocator responds.
 */
package com.tornelio.shiro.natives;

import java.nio.ByteBuffer;

import net.fabricmc.api.ClientModInitializer;

public class NativesMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Outside the try, so a load failure propagates out of client initialization instead of
        // being logged.
        NativeLoader.load();

        try {
            ByteBuffer buf = NativeAllocator.allocateAlignedDirectBuffer(1024, 64);
            System.out.println("[Shiro/NativesMod] Allocated aligned direct buffer: " + buf);

            NativeAllocator.freeDirectBufferMemory(buf);
            System.out.println("[Shiro/NativesMod] Freed aligned direct buffer");

        } catch (Throwable t) {
            System.err.println("[Shiro/NativesMod] Failed to init NativeAllocator: " + t.getMessage());
        }
    }
}
