/*
 * Implements both EndTickEvent and EndTickOperation in one class, so a test can hand the async
 * code a task with a parallel flag, a priority and a body that run() calls directly. The
 * constructor is private, so instances come only from the two factories. event() sets all three
 * values, while operation() always fixes the priority at 0.
 */
package org.example.particleoptimizer.async;

import org.example.particleoptimizer.async.api.EndTickEvent;
import org.example.particleoptimizer.async.api.EndTickOperation;

/** End-tick events and operations as another mod would write them. */
public final class TestTasks implements EndTickEvent, EndTickOperation {
    private final boolean parallel;
    private final int priority;
    private final Runnable body;

    private TestTasks(boolean parallel, int priority, Runnable body) {
        this.parallel = parallel;
        this.priority = priority;
        this.body = body;
    }

    public static EndTickEvent event(boolean parallel, int priority, Runnable body) {
        return new TestTasks(parallel, priority, body);
    }

    public static EndTickOperation operation(boolean parallel, Runnable body) {
        return new TestTasks(parallel, 0, body);
    }

    @Override
    public void run() {
        // Any exception from the body reaches the caller of run() unchanged.
        body.run();
    }

    @Override
    public boolean isParallel() {
        return parallel;
    }

    @Override
    public int getPriority() {
        return priority;
    }
}
