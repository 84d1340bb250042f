/*
 * Raises or lowers a thread's scheduling priority. Failures are printed instead of thrown.
 */
package com.tornelio.shiro.cpu;

public class ThreadPriorityTuner {
    public static void boostMainThread() {
        try {
            // This acts on whichever thread calls it. Priority is only a hint to the operating
            // system scheduler.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            System.out.println("[ThreadPriorityTuner] Boosted current thread to MAX priority.");
        } catch (Throwable t) {
            System.err.println("[ThreadPriorityTuner] Failed to set thread priority: " + t);
        }
    }

    public static void lowerPriority(Thread thread) {
        try {
            // The catch covers any Throwable from setPriority, such as a SecurityException, so
            // callers never see it.
            thread.setPriority(Thread.MIN_PRIORITY);
            System.out.println("[ThreadPriorityTuner] Lowered thread priority: " + thread.getName());
        } catch (Throwable t) {
            System.err.println("[ThreadPriorityTuner] Failed to lower priority: " + t);
        }
    }
}
