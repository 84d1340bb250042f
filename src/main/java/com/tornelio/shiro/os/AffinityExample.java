package com.tornelio.shiro.os;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AffinityExample {
    public static void main(String[] args) {
        // Pin the calling thread to CPU index 2.
        CpuMask mask = CpuMask.ofCpu(2);
        boolean ok = ThreadAffinityController.setCurrentThreadAffinity(mask.toLong());
        System.out.println("Main thread affinity set: " + ok);

        // Create an ExecutorService that pins new worker threads to CPU 3.
        ExecutorService ex = Executors.newFixedThreadPool(
            2,
            ThreadAffinityController.affinitizedFactory(
                CpuMask.ofCpu(3).toLong(),
                SchedulerPolicy.SCHED_OTHER,
                0,
                "shiro-worker"
            )
        );

        ex.submit(() -> System.out.println("Running on " + Thread.currentThread().getName()));
        ex.shutdown();
    }
}
