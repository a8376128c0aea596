/*
 * A one-shot end-of-tick task; isParallel decides between the worker pool and the client thread.
 */
package org.example.particleoptimizer.async.api;

/**
 * Scheduled through AsyncTicker.scheduleOperation and run once at the end of the next client tick:
 * on the client thread, or on the worker pool when parallel.
 */
public interface EndTickOperation extends Runnable {
    boolean isParallel();
}
