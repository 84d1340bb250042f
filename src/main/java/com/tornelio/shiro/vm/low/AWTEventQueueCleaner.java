package com.tornelio.shiro.vm.low;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.util.LinkedList;

public final class AWTEventQueueCleaner {

    public static void clean() {
        try {
            EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            while (true) {
                Field nextField = EventQueue.class.getDeclaredField("nextQueue");
                nextField.setAccessible(true);
                EventQueue next = (EventQueue) nextField.get(queue);
                if (next == null) break;
                queue = next;
            }

            // now try to clear events in the last queue
            Field eventQueueField = EventQueue.class.getDeclaredField("queue");
            eventQueueField.setAccessible(true);
            Object eventQueueObj = eventQueueField.get(queue);
            if (eventQueueObj instanceof LinkedList<?>) {
                LinkedList<?> ll = (LinkedList<?>) eventQueueObj;
                ll.clear();
            }
        } catch (Throwable ignored) {
        }
    }
}
