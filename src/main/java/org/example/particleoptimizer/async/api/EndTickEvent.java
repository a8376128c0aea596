/*
 * A recurring end-of-tick task; the tests show sequential events with lower getPriority values
 * running first.
 */
package org.example.particleoptimizer.async.api;

/**
 * Registered once through AsyncTicker.registerEvent and run at the end of every client tick: on the
 * client thread in priority order, or on the worker pool when parallel.
 */
public interface EndTickEvent extends Runnable {
    boolean isParallel();

    int getPriority();
}
