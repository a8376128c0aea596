package org.example.particleoptimizer.async;

import org.example.particleoptimizer.async.api.EndTickEvent;
import org.example.particleoptimizer.async.api.EndTickOperation;

/** End-tick events and operations as another mod would write them. */
public final class TestTasks {
    private TestTasks() {
    }

    public static EndTickEvent event(boolean parallel, int priority, Runnable body) {
        return new EndTickEvent() {
            @Override
            public void run() {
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
        };
    }

    public static EndTickOperation operation(boolean parallel, Runnable body) {
        return new EndTickOperation() {
            @Override
            public void run() {
                body.run();
            }

            @Override
            public boolean isParallel() {
                return parallel;
            }
        };
    }
}
