/*
 * getPolicy returns the integer that setCurrentThreadScheduling passes to the native scheduling
 * method.
 */
package com.tornelio.shiro.os;

public enum SchedulerPolicy {
    SCHED_OTHER(0),
    SCHED_FIFO(1),
    SCHED_RR(2);

    private final int policy;
    SchedulerPolicy(int p) { this.policy = p; }
    public int getPolicy() { return policy; }
}
