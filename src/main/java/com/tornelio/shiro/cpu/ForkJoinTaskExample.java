/*
 * Sums the integers in a half-open range by splitting it recursively into fork/join subtasks.
 */
package com.tornelio.shiro.cpu;

import java.util.concurrent.RecursiveTask;

public class ForkJoinTaskExample {

    public static class ComputeTask extends RecursiveTask<Integer> {
        private static final long serialVersionUID = 1L;

        private final int start;
        private final int end;

        public ComputeTask(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        protected Integer compute() {
            // A range of one element yields its start value, so the leaves are the individual
            // integers. A range with end at or below start is empty and sums to 0.
            if (end - start <= 1) {
                // This threshold should be adjusted according to actual workload for optimal performance
                return end > start ? start : 0;
            } else {
                // For example, (0,4) splits into (0,2) and (2,4). These give 0+1 and 2+3, so the
                // total is 6.
                int mid = (start + end) / 2;
                ComputeTask task1 = new ComputeTask(start, mid);
                ComputeTask task2 = new ComputeTask(mid, end);
                task1.fork();
                task2.fork();
                return task1.join() + task2.join();
            }
        }
    }

    public static int computeSum(int start, int end) {
        ComputeTask task = new ComputeTask(start, end);
        // fork called outside a ForkJoinPool submits the task to the common pool, and join then
        // waits for the result.
        return task.fork().join();
    }
}
