/*
 * Provides one static install method; calling it has no effect, since its body is empty.
 */
package com.tornelio.shiro.runtime;

public final class ExecutionGuards {
    public static void install() {
    }
}
