/*
 * Runs once as a Fabric client initializer to apply a series of CPU-related tweaks in sequence on
 * the initializing thread. The tweaks are affinity, priority, JIT prewarm, a yield loop and a spin
 * hint. It then builds two thread managers, a CPU time tracker and a warmed buffer pool. It runs
 * one load-dependent cleanup pass, which uses those objects, and finally queries AVX support. The
 * fields must be assigned before adaptiveCleanup is called, because the cleanup lambdas read them.
 */
package com.tornelio.shiro.cpu;

import java.nio.ByteBuffer;

import net.fabricmc.api.ClientModInitializer;

public class CPUMod implements ClientModInitializer {
    private WorkerThreadManager workerThreadManager;
    private ThreadCpuTracker threadCpuTracker;
    private BufferPool bufferPool;
    private AdaptiveThreadPoolManager adaptiveThreadPoolManager;


    @Override
    public void onInitializeClient() {
        System.out.println("[CPUMod] Initializing CPU module...");

        AffinityManager.pinCurrentThreadToCpu(0); // örneğin CPU 0'a pin et
        ThreadPriorityTuner.boostMainThread();
        // Invokes ShiroMod's cleanup methods reflectively, so real cleanup work runs here during
        // initialization.
        JITPreWarmer.warmUp();
        IdleYieldReducer.reduceSpinning();
        ThreadSpinOptimizer.optimize();
        workerThreadManager = new WorkerThreadManager(2, Runtime.getRuntime().availableProcessors());


        adaptiveThreadPoolManager = new AdaptiveThreadPoolManager(2, Runtime.getRuntime().availableProcessors());


        threadCpuTracker = new ThreadCpuTracker();
        bufferPool = new BufferPool();

        // Preloads eight 4,096-byte direct buffers. The 1,024-byte request below can reuse one of
        // them.
        bufferPool.warmUp(8, 4096);

        // Both lambdas run synchronously inside this call, and only one of them runs. The first is
        // the light task, chosen at load 0.5 or above or when the load is unknown. The second is
        // the heavy task.
        CPULoadAdaptiveCleaner.adaptiveCleanup(
                () -> {
                    HotLoopDetector.logHotThreads();



                    double load = CPULoadAdaptiveCleaner.getSystemCpuLoad();

                    // İş parçacığı havuzu boyutunu dinamik olarak ayarla
                    workerThreadManager.adjustThreadPool(load);

                    adaptiveThreadPoolManager.adjustThreadPool(load);


                    long cpuTime = threadCpuTracker.getCurrentThreadCpuTime();

                    // Thread CPU time is -1 when unsupported, and that case skips the buffer round
                    // trip.
                    if (cpuTime > 0) {
                        ByteBuffer tmp = bufferPool.getBuffer(1024);
                        bufferPool.returnBuffer(tmp);
                    }


                    SystemCpuMonitor.checkSystemCpu();
                    JVMOptionsTuner.adjustJVMOptions();
                },
                () -> {
                    if (CPUCapDetector.isCPULimited()) {
                        System.gc();
                    }
                }
        );

        // The first touch of CPUFeatureFlags triggers its static native load.
        boolean avxSupported = CPUFeatureFlags.supportsAVX();
        System.out.println("[CPUMod] AVX Supported: " + avxSupported);

        System.out.println("[CPUMod] CPU module initialized.");
    }
}
