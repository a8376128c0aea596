// Stand-in for the Minecraft client (MinecraftClient), not served here: the current instance, its own
// thread, the open screen, the language manager and a queue of tasks that the host runs on the
// client thread.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static volatile class_310 instance;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1076 languageManager = new class_1076();
    public volatile class_437 field_1755;

    /** Created by the host on the thread that becomes the client thread. */
    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1076 method_1526() {
        return languageManager;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    public void execute(Runnable task) {
        // Tasks are always queued here until runTasks, even on the client thread, where
        // Minecraft's execute can run the task at once.
        tasks.add(task);
    }

    /** Host side: runs the tasks queued so far, on the calling thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
