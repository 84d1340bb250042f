package com.tornelio.shiro.vm;

import com.tornelio.shiro.util.UnsafeAccess;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Drops the calling thread's thread-local maps; each ThreadLocal starts over on its next get.
 * java.lang is closed to reflective writes, so the fields found by reflection are written through Unsafe.
 */
public class ThreadLocalFix {
    public static void nukeCurrentThreadLocals() {
        try {
            Unsafe unsafe = UnsafeAccess.get();
            if (unsafe == null) throw new IllegalStateException("Unsafe not available");
            Thread current = Thread.currentThread();
            for (String name : new String[]{"threadLocals", "inheritableThreadLocals"}) {
                Field f = Thread.class.getDeclaredField(name);
                unsafe.putObject(current, unsafe.objectFieldOffset(f), null);
            }
        } catch (Throwable t) {
            System.err.println("[Shiro-VM] Could not clear thread locals: " + t);
        }
    }
}
