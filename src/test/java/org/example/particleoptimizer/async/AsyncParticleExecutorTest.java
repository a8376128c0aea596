/*
 * Tests the worker pool: blocking batches on named worker threads, how the first failure is
 * reported, behaviour while the pool is shut down, and errors in futures. start runs before each
 * test, so a test that shuts the pool down must start it again. That leaves workers for the other
 * test classes.
 */
package org.example.particleoptimizer.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AsyncParticleExecutorTest {

    @BeforeEach
    void start() {
        // start runs before every test even while the pool is already running, so a repeated start
        // must leave the pool usable.
        AsyncParticleExecutor.start();
    }

    @Test
    void submitAllAndWaitRunsEveryTaskOnWorkersAndRethrowsTheFirstFailure() {
        List<String> threads = new CopyOnWriteArrayList<>();
        List<Runnable> tasks = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            tasks.add(() -> threads.add(Thread.currentThread().getName()));
        }
        AsyncParticleExecutor.submitAllAndWait(tasks);
        assertEquals(8, threads.size());
        // Every task ran on a pool thread, none on the caller, which the worker-name prefix shows.
        assertTrue(threads.stream().allMatch(name -> name.startsWith("AsyncParticle-Worker-")), threads::toString);

        IllegalStateException failure = new IllegalStateException("particle failed");
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> AsyncParticleExecutor.submitAllAndWait(List.of(() -> { }, () -> {
                    throw failure;
                })));
        // The failure reaches the caller wrapped once, with the task's own exception as the cause.
        assertSame(failure, thrown.getCause());
    }

    @Test
    void afterShutdownSubmitDropsFuturesCompleteAndBatchesRunInlineUntilStartedAgain() {
        AtomicInteger ran = new AtomicInteger();
        List<Thread> batchThreads = new CopyOnWriteArrayList<>();
        AsyncParticleExecutor.shutdown();
        try {
            // While shut down, both submit and submitFuture drop the task rather than running it,
            // and the future is handed back already complete.
            AsyncParticleExecutor.submit(ran::incrementAndGet);
            CompletableFuture<Void> future = AsyncParticleExecutor.submitFuture(ran::incrementAndGet);
            assertTrue(future.isDone());
            // While shut down, a blocking batch runs each task inline on the caller instead.
            AsyncParticleExecutor.submitAllAndWait(List.of(
                    () -> batchThreads.add(Thread.currentThread()), () -> batchThreads.add(Thread.currentThread())));
        } finally {
            AsyncParticleExecutor.start();
        }
        assertEquals(List.of(Thread.currentThread(), Thread.currentThread()), batchThreads);

        List<String> restarted = new CopyOnWriteArrayList<>();
        AsyncParticleExecutor.submitFuture(() -> restarted.add(Thread.currentThread().getName())).join();
        assertTrue(restarted.get(0).startsWith("AsyncParticle-Worker-"));
        // Dropped tasks are not replayed once the pool starts again.
        assertEquals(0, ran.get());
    }

    @Test
    void aFailingFutureCompletesExceptionallyEvenOnAnError() {
        AssertionError error = new AssertionError("tick failed");
        CompletableFuture<Void> future = AsyncParticleExecutor.submitFuture(() -> {
            throw error;
        });
        // An Error, not only an exception, completes the future exceptionally; join wraps it in a
        // CompletionException around the same instance.
        CompletionException thrown = assertThrows(CompletionException.class, future::join);
        assertSame(error, thrown.getCause());
    }
}
