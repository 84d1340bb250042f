/*
 * Calls selected static, no-argument ShiroMod methods reflectively, which also runs their actual
 * effects.
 */
package com.tornelio.shiro.cpu;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class JITPreWarmer {
    public static void warmUp() {
        System.out.println("[JITPreWarmer] Starting JIT pre-warm...");
        try {
            // Assuming ShiroMod has static methods like minimumCleanup()
            Class<?> clazz = Class.forName("com.tornelio.shiro.ShiroMod");
            // Invoke a few heavy static methods reflectively to pre-warm JIT
            // Only call static, no-arg methods
            String[] heavyMethods = {"minimumCleanup", "mediumCleanup", "hardCleanup"};
            for (String methodName : heavyMethods) {
                try {
                    // getDeclaredMethod finds only methods declared directly on ShiroMod with no
                    // parameters. A missing name throws, is logged, and the loop moves on to the
                    // next name.
                    Method method = clazz.getDeclaredMethod(methodName);
                    if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0) {
                        // setAccessible lets the call reach non-public methods as well.
                        method.setAccessible(true);
                        method.invoke(null); // null for static method
                        System.out.println("[JITPreWarmer] Invoked heavy method: " + methodName);
                    }
                } catch (Throwable t) {
                    System.err.println("[JITPreWarmer] Failed to invoke method " + methodName + ": " + t);
                }
            }
        } catch (ClassNotFoundException e) {
            // Only a missing class stops the whole warm-up. Other failures are handled per method
            // above.
            System.err.println("[JITPreWarmer] Class not found: " + e.getMessage());
        }
        System.out.println("[JITPreWarmer] JIT pre-warm completed.");
    }
}
