package com.tornelio.shiro.cpu;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs each task while holding a single reentrant lock per instance.
 */
public class OptimizedLockManager {
    private final Lock lock = new ReentrantLock();

    public void lockAndExecute(Runnable task) {
        lock.lock();
        try {
            // Because the lock is reentrant, a task may call lockAndExecute on the same instance
            // again without deadlocking.
            task.run();
        } finally {
            // Unlocking in finally releases the lock even when the task throws.
            lock.unlock();
        }
    }
}
