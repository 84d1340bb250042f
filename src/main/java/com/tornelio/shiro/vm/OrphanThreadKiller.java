package com.tornelio.shiro.vm;

import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/*
This tries to notice threads that are in WAITING/TIMED_WAITING/BLOCKED
states and have names not matching a whitelist, then interrupt them.
Note: interrupt is best-effort; not all threads will stop.
*/

public class OrphanThreadKiller {
    private static final Pattern[] WHITELIST = new Pattern[] {
            Pattern.compile(".*RenderThread.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*Main.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile(".*Server.*", Pattern.CASE_INSENSITIVE),
            Pattern.compile("Shiro-.*"),
            Pattern.compile("ForkJoinPool-.*"),
            Pattern.compile("Netty.*"),
            Pattern.compile("Thread-.*")
    };

    private static boolean isWhitelisted(String name) {
        if (name == null) return false;
        for (Pattern p : WHITELIST) if (p.matcher(name).matches()) return true;
        return false;
    }

    public static void killOrphanThreads() {
        Set<Thread> threads = Thread.getAllStackTraces().keySet().stream().collect(Collectors.toSet());
        for (Thread t : threads) {
            try {
                if (t == Thread.currentThread()) continue;
                if (t.isDaemon()) continue; // daemons are less likely dangerous
                String name = t.getName();
                if (isWhitelisted(name)) continue;
                Thread.State st = t.getState();
                if (st == Thread.State.WAITING || st == Thread.State.TIMED_WAITING || st == Thread.State.BLOCKED) {
                    // best-effort interrupt
                    System.out.println("[Shiro-VM] Interrupting suspected orphan thread: " + name + " state=" + st);
                    try { t.interrupt(); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }
    }
}
