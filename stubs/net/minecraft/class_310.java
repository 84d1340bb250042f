/* Stand-in for Minecraft's client (MinecraftClient), under its intermediary name: the one client,
 * the fields and managers the mod reads, and a task queue that runs on the next tick. */
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;

    public final class_702 field_1713 = new class_702();
    public final class_761 field_1769 = new class_761();
    public final class_329 field_1705 = new class_329();
    public final class_327 field_1772 = new class_327();
    public final class_746 field_1724 = new class_746();
    public class_638 field_1687;
    public class_437 field_1755;
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks queued by execute, as the game does at the end of a tick. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        System.out.println(screen == null ? "[Screen] closed" : "[Screen] " + screen);
    }
}
