package com.tornelio.shiro.runtime;

import com.tornelio.shiro.vm.ThreadLocalFix;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ThreadMonitor {        

    private static final Set<Long> knownThreadIds =
        Collections.synchronizedSet(new HashSet<>());

    private static final Map<Long, Long> threadCreationTimestamps =
        Collections.synchronizedMap(new HashMap<>()); 

    private static final long MIN_THREAD_LIFETIME_MS = 40 * 60 * 1000;

    private ThreadMonitor(){}

    public static void init() {
        // Record every current thread as known, timestamped with the current time
        Thread.getAllStackTraces().keySet().forEach(t -> {
            knownThreadIds.add(t.getId());
            threadCreationTimestamps.put(t.getId(), System.currentTimeMillis());
        });
    }

 public static void killOrphanThreads() {
        ThreadLocalFix.nukeCurrentThreadLocals();
       
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            long threadId = t.getId();
            long threadCreationTime = threadCreationTimestamps.getOrDefault(threadId, -1L);
            // A thread first seen here gets its timestamp now, so a later run knows its age
            if (threadCreationTime == -1) threadCreationTimestamps.put(threadId, System.currentTimeMillis());

            // Skip threads with unknown age or known threads
            if (threadCreationTime == -1 || knownThreadIds.contains(threadId) || t.isDaemon() || !t.isAlive()) {
                continue; 
            }

            long elapsedTime = System.currentTimeMillis() - threadCreationTime;

            // Only interrupt if the thread is younger than 40 minutes
            if (elapsedTime < MIN_THREAD_LIFETIME_MS) {
                try {
                    System.out.println("[Shiro] Killing orphan thread: " + t.getName());
                    t.interrupt();

                    // Force stop if it's stubborn
                    t.join(2000);
                    if (t.isAlive()) {
                        System.out.println("[Shiro] Force-stopping stubborn thread: " + t.getName());
                        t.stop(); // Dangerous fallback
                    }
                } catch (Throwable e) {
                    // Ignore failures
                }
            } else {
                // Thread is older than 40 minutes, skip interruption
                System.out.println("[Shiro] Skipping orphan thread due to age: " + t.getName());
            }
        }
    }

}
