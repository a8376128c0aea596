/*
 * Tests AsyncTicker end to end: the order of end-tick work, the clean-up and sync-particle limit,
 * the load levels driven by slow ticks, and failure counting per particle class. AsyncTicker state
 * is static, so every test resets it and starts the pool first. Tests that change OptimizerConfig
 * put the values back in finally blocks.
 */
package org.example.particleoptimizer.async;

import static org.example.particleoptimizer.async.TestTasks.event;
import static org.example.particleoptimizer.async.TestTasks.operation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2960;
import net.minecraft.class_703;

import org.example.particleoptimizer.config.OptimizerConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AsyncTickerTest {

    @BeforeEach
    void start() {
        AsyncParticleExecutor.start();
        AsyncTicker.reset();
    }

    @Test
    void aTickRunsKeyedOperationsThenScheduledOnesThenEventsInPriorityOrder() throws InterruptedException {
        List<String> log = new CopyOnWriteArrayList<>();
        CountDownLatch onWorkers = new CountDownLatch(2);
        Runnable parallel = () -> {
            if (Thread.currentThread().getName().startsWith("AsyncParticle-Worker-")) {
                onWorkers.countDown();
            }
        };
        class_2960 key = new class_2960("test", "flush");
        AsyncTicker.onTickBefore();
        AsyncTicker.enqueueEndTick(key, () -> log.add("first flush"));
        // A second runnable under the same key replaces the first, so only second flush runs.
        AsyncTicker.enqueueEndTick(key, () -> log.add("second flush"));
        AsyncTicker.scheduleOperation(operation(false, () -> log.add("sequenced operation")));
        AsyncTicker.scheduleOperation(operation(true, parallel));
        AsyncTicker.registerEvent(event(false, 5, () -> log.add("event 5")));
        AsyncTicker.registerEvent(event(false, 1, () -> log.add("event 1")));
        AsyncTicker.registerEvent(event(true, 0, parallel));
        AsyncTicker.onTickAfter();

        assertEquals(List.of("second flush", "sequenced operation", "event 1", "event 5"), log);
        // Each parallel runnable counts down only on a worker thread, so reaching zero within 5 s
        // shows both ran on the pool.
        assertTrue(onWorkers.await(5, TimeUnit.SECONDS));
    }

    @Test
    void cleanUpRunsParticleOperationsAndSyncParticlesTickOnceUpToTheLimit() {
        AtomicInteger operations = new AtomicInteger();
        AsyncTicker.PARTICLE_OPERATIONS.add(operations::incrementAndGet);
        AsyncTicker.PARTICLE_OPERATIONS.add(operations::incrementAndGet);
        AsyncTicker.waitForCleanUp();
        assertEquals(2, operations.get());
        assertTrue(AsyncTicker.PARTICLE_OPERATIONS.isEmpty());
        // waitForCleanUp runs and empties the queued particle operations, then leaves
        // shouldTickParticles set.
        assertTrue(AsyncTicker.shouldTickParticles);

        int limit = AsyncTicker.getDynamicSyncParticlesLimit();
        TestParticle dead = new TestParticle(false);
        List<TestParticle> live = new ArrayList<>();
        AsyncTicker.recordSync(dead);
        for (int i = 0; i < limit; i++) {
            live.add(new TestParticle(true));
            AsyncTicker.recordSync(live.get(i));
        }
        // Recording the same particle again adds no second tick, as the final check shows.
        AsyncTicker.recordSync(live.get(0));

        // The dead particle takes a place within the limit, so the last live one waits a call.
        AsyncTicker.tickSyncParticles();
        assertEquals(0, dead.ticks);
        assertEquals(0, live.get(limit - 1).ticks);
        AsyncTicker.tickSyncParticles();
        // With a limit of 4096, the first call takes the dead particle plus 4095 live ones, and
        // the second call ticks the last live one.
        assertTrue(live.stream().allMatch(p -> p.ticks == 1));
    }

    @Test
    void slowTicksRaiseTheLoadLevelAndLowerTheLimits() {
        // This test depends on the profile value, so it sets it explicitly rather than trusting
        // the default.
        OptimizerConfig.ALWAYS_GREEN_PROFILE = false;
        AtomicBoolean slow = new AtomicBoolean(true);
        AsyncTicker.registerEvent(event(false, 0, () -> {
            if (slow.get()) {
                // A 60 ms sleep in every tick is slow enough to push the load level up.
                sleep(60);
            }
        }));
        try {
            tickUntilLoadLevel(2);
            // Without the green profile, level 2 divides the limits by 8, 8 and 6: 1024, 512 and
            // 170.
            assertEquals(8192 / 8, AsyncTicker.getDynamicNewParticlesLimit());
            assertEquals(4096 / 8, AsyncTicker.getDynamicSyncParticlesLimit());
            assertEquals(1024 / 6, AsyncTicker.getDynamicEmitterParticlesLimit());

            OptimizerConfig.ALWAYS_GREEN_PROFILE = true;
            tickUntilLoadLevel(2);
            // With the green profile, level 2 divides by 16, 16 and 10 instead: 512, 256 and 102.
            assertEquals(8192 / 16, AsyncTicker.getDynamicNewParticlesLimit());
            assertEquals(4096 / 16, AsyncTicker.getDynamicSyncParticlesLimit());
            assertEquals(1024 / 10, AsyncTicker.getDynamicEmitterParticlesLimit());

            slow.set(false);
            // Fast ticks bring the level back to 0 and the limits back to 8192, 4096 and 1024.
            tickUntilLoadLevel(0);
            assertEquals(8192, AsyncTicker.getDynamicNewParticlesLimit());
            assertEquals(4096, AsyncTicker.getDynamicSyncParticlesLimit());
            assertEquals(1024, AsyncTicker.getDynamicEmitterParticlesLimit());
        } finally {
            slow.set(false);
            OptimizerConfig.ALWAYS_GREEN_PROFILE = true;
        }
    }

    @Test
    void tolerableExceptionsAreCountedPerParticleClassUntilTheThreshold() {
        // Two anonymous subclasses give two particle classes, so each one is counted separately.
        class_703 first = new TestParticle(true) { };
        class_703 second = new TestParticle(true) { };
        // Five failures allowed in the five-second window.
        OptimizerConfig.TICK_FAILURE_PER_SECOND_THRESHOLD = 1;
        PrintStream console = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // Not counted: an Error, another exception, and a CME while SUPPRESS_CME is off.
            OptimizerConfig.SUPPRESS_CME = false;
            AsyncTicker.onTickingParticleException(first, new StackOverflowError());
            AsyncTicker.onTickingParticleException(first, new IllegalStateException());
            AsyncTicker.onTickingParticleException(first, new ConcurrentModificationException());
            // The log lets one line through every two seconds.
            sleep(2100);

            OptimizerConfig.SUPPRESS_CME = true;
            // Five counted failures for first: NullPointerException, IndexOutOfBoundsException, a
            // wrapped ArrayIndexOutOfBoundsException judged by its cause, the now-suppressed CME,
            // and another NullPointerException.
            AsyncTicker.onTickingParticleException(first, new NullPointerException());
            AsyncTicker.onTickingParticleException(first, new IndexOutOfBoundsException());
            AsyncTicker.onTickingParticleException(first, new RuntimeException(new ArrayIndexOutOfBoundsException()));
            AsyncTicker.onTickingParticleException(first, new ConcurrentModificationException());
            AsyncTicker.onTickingParticleException(first, new NullPointerException());
            for (int i = 0; i < 5; i++) {
                AsyncTicker.onTickingParticleException(second, new NullPointerException());
            }
            // Five failures each for first and second stay within the limit, so no warning has
            // been logged yet.
            assertFalse(log.toString().contains("threshold exceeded"), log::toString);

            // A sixth failure for first within the window exceeds the limit and logs that class's
            // name.
            AsyncTicker.onTickingParticleException(first, new NullPointerException());
            assertTrue(log.toString().contains("threshold exceeded for " + first.getClass().getName()), log::toString);
        } finally {
            System.setErr(console);
            OptimizerConfig.SUPPRESS_CME = false;
            OptimizerConfig.TICK_FAILURE_PER_SECOND_THRESHOLD = 5;
        }
    }

    private static void tickUntilLoadLevel(int level) {
        // At most 60 tick pairs are tried before the closing assertion reports a level that was
        // never reached.
        for (int i = 0; i < 60 && AsyncTicker.getLoadPressureLevel() != level; i++) {
            AsyncTicker.onTickBefore();
            AsyncTicker.onTickAfter();
        }
        // One more tick, so the limits are those of a tick that stayed at this level.
        AsyncTicker.onTickBefore();
        AsyncTicker.onTickAfter();
        assertEquals(level, AsyncTicker.getLoadPressureLevel());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * alive is what method_3086 reports, and ticks counts calls to method_3070, so the tests can
     * see which particles tickSyncParticles ticked.
     */
    private static class TestParticle extends class_703 {
        private final boolean alive;
        private int ticks;

        TestParticle(boolean alive) {
            this.alive = alive;
        }

        @Override
        public boolean method_3086() {
            return alive;
        }

        @Override
        public void method_3070() {
            ticks++;
        }
    }
}
