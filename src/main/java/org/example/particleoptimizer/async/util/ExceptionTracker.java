/*
 * Keeps a timestamp deque for each key, trims each deque to the window on every new failure, and
 * compares the remaining count with a limit derived from the two suppliers. Keys are never
 * removed, so a key's deque lives as long as the tracker.
 */
package org.example.particleoptimizer.async.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;

/**
 * Counts failures per key over a sliding window. Both limits are read at each call, so changed
 * settings apply at once. Safe to call from worker threads.
 */
public final class ExceptionTracker<K> {
    private final IntSupplier windowMillis;
    private final IntSupplier failuresPerSecond;
    private final Map<K, Deque<Long>> failures = new ConcurrentHashMap<>();

    public ExceptionTracker(IntSupplier windowMillis, IntSupplier failuresPerSecond) {
        this.windowMillis = windowMillis;
        this.failuresPerSecond = failuresPerSecond;
    }

    /**
     * Records a failure for the key now and forgets the key's failures older than the window.
     * Returns true when those left exceed the per-second threshold times the window's seconds: at 5
     * a second over 5000 ms, the 26th failure within 5 s returns true.
     */
    public boolean addException(K key, Throwable throwable) {
        // System.nanoTime is monotonic, so wall-clock changes never stretch or shrink the window.
        final long now = System.nanoTime() / 1_000_000L;
        final int window = windowMillis.getAsInt();
        // computeIfAbsent on the concurrent map gives threads that fail at the same moment one
        // shared deque for the key.
        final Deque<Long> times = failures.computeIfAbsent(key, k -> new ArrayDeque<>());
        // ArrayDeque is not thread-safe, so adding, trimming and counting all happen under the
        // deque's own lock.
        synchronized (times) {
            times.addLast(now);
            // A timestamp exactly window milliseconds old stays, because only strictly older
            // entries are dropped.
            while (times.peekFirst() < now - window) {
                times.pollFirst();
            }
            // The long cast keeps the product from overflowing int, and integer division rounds
            // down: 1 a second over 5000 ms allows 5.
            return times.size() > (long) failuresPerSecond.getAsInt() * window / 1000L;
        }
    }
}
