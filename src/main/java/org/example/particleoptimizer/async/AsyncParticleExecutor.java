package org.example.particleoptimizer.async;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.example.particleoptimizer.async.util.OptimizerLog;

/**
 * AsyncParticleExecutor
 * - ForkJoinPool based executor for async particle work.
 */
public class AsyncParticleExecutor {

    /**
     * Rebuilt by start() whenever it is null or has been shut down, so one class can serve several
     * start/shutdown cycles.
     */
    private static ForkJoinPool executor;
    private static final AtomicInteger activeTasks = new AtomicInteger(0);
    /**
     * While set, submit drops tasks, submitFuture returns an already completed future without
     * running the task, and submitAllAndWait runs tasks inline. Only start() clears it.
     */
    private static boolean shutdown = false;

    /**
     * Start executor (idempotent).
     */
    public static void start() {
        if (executor == null || executor.isShutdown()) {
            // Optimize thread allocation: use most available cores but leave one free for the main game loop.
            // Also cap it at a reasonable limit to avoid excessive context switching.
            int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
            threads = Math.min(threads, 6); // Cap at 6 worker threads

            executor = new ForkJoinPool(
                    threads,
                    (ForkJoinPool pool) -> {
                        final ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                        worker.setName("AsyncParticle-Worker-" + worker.getPoolIndex());
                        worker.setDaemon(true);
                        worker.setUncaughtExceptionHandler((t, ex) ->
                                OptimizerLog.error("Unhandled exception in " + t.getName(), ex));
                        return worker;
                    },
                    null,
                    true // FIFO mode for better processing of independent tasks
            );
            shutdown = false;
            OptimizerLog.info("AsyncParticleExecutor started with " + threads + " worker threads");
        }
    }

    /**
     * Submit a task for async execution (fire-and-forget).
     * The task's exceptions will NOT be rethrown.
     */
    public static void submit(final Runnable task) {
        if (shutdown || executor == null || executor.isShutdown()) {
            return;
        }
        // Counted before execute so hasPendingTasks sees the task from submission until its
        // finally block runs.
        activeTasks.incrementAndGet();
        executor.execute(() -> {
            try {
                // Nothing reports an exception from the task back to the caller.
                task.run();
            } finally {
                activeTasks.decrementAndGet();
            }
        });
    }

    /**
     * Submit a task and get a CompletableFuture.
     */
    public static CompletableFuture<Void> submitFuture(final Runnable task) {
        if (shutdown || executor == null || executor.isShutdown()) {
            return CompletableFuture.completedFuture(null);
        }
        activeTasks.incrementAndGet();
        final CompletableFuture<Void> future = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable t) {
                // Throwable is caught so Errors also complete the future rather than leaving it
                // pending forever.
                future.completeExceptionally(t);
            } finally {
                activeTasks.decrementAndGet();
            }
        });
        return future;
    }

    /**
     * Submit multiple Runnables and wait for all to complete.
     * This is the main bridge to Minecraft's ParticleEngine.waitForCleanUp() boundary.
     */
    public static void submitAllAndWait(final List<Runnable> tasks) {
        // An empty list returns at once; a null list throws here.
        if (tasks.isEmpty()) {
            return;
        }

        // If shutdown, run synchronously.
        if (shutdown || executor == null || executor.isShutdown()) {
            // Runs in list order on the caller thread. The first exception stops the rest and
            // propagates unwrapped.
            for (final Runnable task : tasks) {
                task.run();
            }
            return;
        }

        // Single task fast-path: run on current thread to avoid any scheduling overhead.
        if (tasks.size() == 1) {
            tasks.get(0).run();
            return;
        }

        // The latch is counted down in finally, so await returns even when tasks throw.
        final CountDownLatch latch = new CountDownLatch(tasks.size());
        final AtomicReference<Throwable> firstError = new AtomicReference<>(null);

        for (int i = 0; i < tasks.size(); i++) {
            final Runnable task = tasks.get(i);
            activeTasks.incrementAndGet();
            executor.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    // Only the first failure is kept; later ones are dropped.
                    firstError.compareAndSet(null, t);
                } finally {
                    activeTasks.decrementAndGet();
                    latch.countDown();
                }
            });
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Tasks already handed to the pool keep running after
            // this throws.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for async particle tasks", e);
        }

        Throwable error = firstError.get();
        if (error != null) {
            throw new RuntimeException("Exception during async particle task", error);
        }
    }

    /**
     * Shutdown executor and wait for termination.
     */
    public static void shutdown() {
        shutdown = true;
        OptimizerLog.info("AsyncParticleExecutor shutdown requested");
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                // After a two-second grace period, shutdownNow interrupts the workers.
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    OptimizerLog.warn("AsyncParticleExecutor graceful shutdown timeout, forcing stop");
                    executor.shutdownNow();
                }
            } catch (InterruptedException ignored) {
                OptimizerLog.warn("AsyncParticleExecutor shutdown interrupted, forcing stop");
                executor.shutdownNow();
            }
        }
    }

    /**
     * Check if async tasks are pending.
     */
    public static boolean hasPendingTasks() {
        // Covers queued and running tasks from all three submit paths.
        return activeTasks.get() > 0;
    }
}
