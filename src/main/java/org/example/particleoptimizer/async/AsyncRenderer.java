package org.example.particleoptimizer.async;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_11659;
import net.minecraft.class_11942;
import net.minecraft.class_12075;

import org.example.particleoptimizer.async.util.OptimizerLog;

/**
 * Shared render phase state for async particle rendering.
 */
public final class AsyncRenderer {
    private AsyncRenderer() {}

    /**
     * Whether the particle render phase is active.
     */
    public static volatile boolean particlePhase = false;

    /**
     * Futures that must be completed before the render dispatcher sorts and flushes.
     * Used by async particle extraction so deferred submissions can be merged before state flush.
     */
    private static final ConcurrentLinkedQueue<CompletableFuture<?>> RENDER_FUTURES = new ConcurrentLinkedQueue<>();

    /**
     * Reset render state for a new frame.
     */
    public static void reset() {
        // Waiting comes before clearing so earlier futures are joined, not discarded. If one
        // failed, the exception leaves here and particlePhase and WeatherRenderer are not reset.
        waitRenderingFutures();
        RENDER_FUTURES.clear();
        particlePhase = false;
        WeatherRenderer.reset();
    }

    /**
     * Register a future that must be complete before rendering proceeds.
     */
    public static void addRenderingFuture(CompletableFuture<?> future) {
        RENDER_FUTURES.add(future);
    }

    /**
     * Wait for all registered rendering futures to complete, then rethrow the first failure.
     */
    public static void waitRenderingFutures() {
        if (RENDER_FUTURES.isEmpty()) {
            return;
        }

        // Wait for every extraction task to finish before reporting failures,
        // so proceeding on only the first exception is avoided.
        RuntimeException first = null;
        CompletableFuture<?> future;
        // Polling drains while waiting, so futures added during the wait are joined too, and the
        // queue ends empty even when failures are thrown.
        while ((future = RENDER_FUTURES.poll()) != null) {
            try {
                future.join();
            } catch (RuntimeException e) {
                if (first == null) {
                    first = e;
                } else {
                    // Later failures travel as suppressed exceptions on the first.
                    first.addSuppressed(e);
                }
            }
        }

        if (first != null) {
            OptimizerLog.error("Exception during async particle render extraction", first);
            throw new RuntimeException("Exception during async particle render extraction", first);
        }
    }

    /**
     * A lightweight placeholder submittable allocated on the submission path.
     * <p>
     * The async extractor sets the real delegate later; submitting before then fails.
     */
    public static final class DeferredSubmittable implements class_11942 {
        /**
         * Volatile so a delegate set on a worker thread is seen by the thread that calls submit.
         */
        private volatile class_11942 delegate;

        public void setDelegate(class_11942 delegate) {
            this.delegate = delegate;
        }

        @Override
        public void submit(class_11659 submitNodeCollector, class_12075 cameraState) {
            class_11942 value = delegate;
            // submit fails fast on a missing delegate, while method_74316 simply skips it.
            if (value == null) {
                throw new IllegalStateException("Deferred particle submittable delegate is not ready");
            }
            value.submit(submitNodeCollector, cameraState);
        }

        @Override
        public void method_74316() {
            class_11942 value = delegate;
            if (value != null) {
                value.method_74316();
            }
        }
    }
}
