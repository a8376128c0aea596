/*
 * Coordinates one particle tick across the calling thread and AsyncParticleExecutor through shared
 * static state. onTickBefore stamps a tick id, clears cancellation and records the start time.
 * During the tick, waitForCleanUp runs the batched operations in parallel and blocks, and
 * tickSyncParticles drains queued particles up to a cap. onTickAfter runs end-of-tick work and
 * then recomputes the dynamic limits from a smoothed tick time. Particle tick exceptions are
 * classified, counted per class and logged at most once per two seconds.
 */
package org.example.particleoptimizer.async;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_2960;
import net.minecraft.class_703;

import org.example.particleoptimizer.async.api.EndTickEvent;
import org.example.particleoptimizer.async.api.EndTickOperation;
import org.example.particleoptimizer.async.config.ConfigHelper;
import org.example.particleoptimizer.async.util.ExceptionTracker;
import org.example.particleoptimizer.async.util.ExceptionUtil;
import org.example.particleoptimizer.async.util.OptimizerLog;
import org.example.particleoptimizer.config.OptimizerConfig;

/**
 * AsyncTicker: orchestrates particle ticking operations and Minecraft boundary hooks.
 */
public final class AsyncTicker {
    private AsyncTicker() {}

    // --- State ---
    public static volatile boolean shouldTickParticles = true;
    /**
     * Set only by cancel and cleared by onTickBefore and reset; this class reads it only through
     * isCancelled.
     */
    private static volatile boolean cancelled = false;

    /**
     * A plain ArrayList with no locking; waitForCleanUp hands it as-is to submitAllAndWait and
     * clears it afterwards, even when a task threw.
     */
    public static final ArrayList<Runnable> PARTICLE_OPERATIONS = new ArrayList<>();
    private static final Queue<class_703> SYNC_PARTICLES = new ConcurrentLinkedQueue<>();
    /**
     * Companion set for SYNC_PARTICLES: recordSync queues a particle only when putIfAbsent finds
     * it absent, and tickSyncParticles removes it on poll, so a particle is queued at most once
     * yet can be recorded again after it is drained.
     */
    private static final Map<class_703, Boolean> SYNC_PARTICLE_SET = new ConcurrentHashMap<>();
    /**
     * Keyed by class_2960, so a second enqueueEndTick with the same key replaces the earlier
     * runnable; run order across keys follows ConcurrentHashMap iteration.
     */
    private static final Map<class_2960, Runnable> END_TICK_OPERATIONS = new ConcurrentHashMap<>();
    /**
     * Both event lists are locked on the list itself, kept sorted by priority, and never cleared
     * by reset or onParticleEngineClear, so each registered event runs every tick.
     */
    private static final List<EndTickEvent> SEQUENCED_END_TICK_EVENTS = new ArrayList<>();
    private static final List<EndTickEvent> PARALLEL_END_TICK_EVENTS = new ArrayList<>();
    private static final Queue<EndTickOperation> API_END_TICK_OPERATIONS = new ConcurrentLinkedQueue<>();

    private static final AtomicInteger TICK_ID = new AtomicInteger(0);
    private static volatile int currentTickId = 0;

    // Camera positions.
    private static volatile double cameraX;
    private static volatile double cameraY;
    private static volatile double cameraZ;

    // --- Main thread capture and tick timing ---
    private static volatile Thread mainThread;
    private static volatile long tickStartNanos;
    private static volatile double smoothedTickTimeMs = 16.0;
    private static volatile int dynamicNewParticlesLimit = Math.max(256, OptimizerConfig.MAX_NEW_PARTICLES_PER_TICK);
    private static volatile int dynamicSyncParticlesLimit = Math.max(128, OptimizerConfig.MAX_SYNC_PARTICLES_PER_TICK);
    private static volatile int dynamicEmitterParticlesLimit = 1024;
    private static volatile int loadPressureLevel = 0; // 0=normal, 1=high, 2=critical

    private static final double TARGET_TICK_MS = 50.0;
    private static final double SOFT_PRESSURE_MS = 46.0;
    private static final double HARD_PRESSURE_MS = 50.0;

    /**
     * The first thread to call this is kept for good; onTickBefore calls it, and until then
     * isOnMainThread returns false on every thread.
     */
    public static void captureMainThreadIfUnset() {
        if (mainThread == null) {
            mainThread = Thread.currentThread();
        }
    }

    public static boolean isOnMainThread() {
        return Thread.currentThread() == mainThread;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static void cancel() {
        cancelled = true;
    }

    /**
     * Unlike onParticleEngineClear, this also clears cancellation and re-allows ticking; neither
     * touches registered events, the tick id or the dynamic limits.
     */
    public static void reset() {
        cancelled = false;
        shouldTickParticles = true;
        PARTICLE_OPERATIONS.clear();
        SYNC_PARTICLES.clear();
        SYNC_PARTICLE_SET.clear();
        END_TICK_OPERATIONS.clear();
        API_END_TICK_OPERATIONS.clear();
    }

    public static void onTickBefore() {
        captureMainThreadIfUnset();
        currentTickId = TICK_ID.incrementAndGet();
        cancelled = false;
        shouldTickParticles = true;
        tickStartNanos = System.nanoTime();
    }

    public static void onTickAfter() {
        // 1) Run the operations queued for the end of ParticleEngine.tick
        for (Runnable r : END_TICK_OPERATIONS.values()) {
            // Runs on the calling thread; an exception here leaves onTickAfter, so the map is not
            // cleared and the later steps and the limit update are skipped for this tick.
            r.run();
        }
        END_TICK_OPERATIONS.clear();
        // 2) Run the API end-tick operations other mods scheduled (parallel or sequenced)
        EndTickOperation operation;
        while ((operation = API_END_TICK_OPERATIONS.poll()) != null) {
            if (operation.isParallel()) {
                // Fire-and-forget: AsyncParticleExecutor.submit drops the operation silently when
                // the executor is shut down or not started, and nothing here waits for it.
                AsyncParticleExecutor.submit(operation);
            } else {
                operation.run();
            }
        }
        // 3) Run the sequenced events in order
        synchronized (SEQUENCED_END_TICK_EVENTS) {
            for (EndTickEvent e : SEQUENCED_END_TICK_EVENTS) {
                e.run();
            }
        }
        // 4) Submit the parallel events
        synchronized (PARALLEL_END_TICK_EVENTS) {
            for (EndTickEvent e : PARALLEL_END_TICK_EVENTS) {
                // Submitted anew on every tick because the list persists; onTickAfter does not
                // wait for these to finish.
                AsyncParticleExecutor.submit(e);
            }
        }
        updateDynamicLimitsByTickTime();
    }

    public static int getCurrentTickId() {
        return currentTickId;
    }

    public static void setCameraPosition(double x, double y, double z) {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
    }

    public static double getCameraX() {
        return cameraX;
    }

    public static double getCameraY() {
        return cameraY;
    }

    public static double getCameraZ() {
        return cameraZ;
    }

    // --- Minecraft boundary entrypoint (waitForCleanUp) ---
    public static void waitForCleanUp() {
        if (PARTICLE_OPERATIONS.isEmpty()) {
            return;
        }

        // Ticking is paused while the batch runs; if submitAllAndWait throws, the flag stays false
        // until the next onTickBefore or reset.
        shouldTickParticles = false;
        try {
            // Blocks until every operation finishes; a single operation runs inline, and with the
            // executor down all run in turn on this thread. The first task failure is rethrown
            // wrapped.
            AsyncParticleExecutor.submitAllAndWait(PARTICLE_OPERATIONS);
        } finally {
            PARTICLE_OPERATIONS.clear();
        }

        // Allow ticking again.
        shouldTickParticles = true;
    }

    /**
     * At most the current sync limit per call; with a limit of 128 and 300 queued, 172 wait for
     * the next call. A polled particle counts whether or not method_3070 runs.
     */
    public static void tickSyncParticles() {
        int processed = 0;
        final int limit = getDynamicSyncParticlesLimit();
        class_703 p;
        while (processed < limit && (p = SYNC_PARTICLES.poll()) != null) {
            SYNC_PARTICLE_SET.remove(p);
            if (p.method_3086()) {
                p.method_3070();
            }
            processed++;
        }
    }

    public static void recordSync(class_703 particle) {
        if (particle == null) {
            return;
        }

        // putIfAbsent returns null only for a particle not already queued, so duplicates recorded
        // before the next drain are dropped.
        if (SYNC_PARTICLE_SET.putIfAbsent(particle, Boolean.TRUE) == null) {
            SYNC_PARTICLES.add(particle);
        }
    }

    public static void enqueueEndTick(class_2960 key, Runnable op) {
        END_TICK_OPERATIONS.put(key, op);
    }

    // --- Exception hooks ---
    public static void onEvicted(Object clusterKey) {
        // no-op
    }

    public static void onTickingParticleException(class_703 particle, Throwable throwable) {
        final Class<?> particleClass = particle != null ? particle.getClass() : Object.class;
        handleTickingParticleException(particleClass, throwable);
    }

    public static void onTickingParticleException(Object particle, Throwable throwable) {
        final Class<?> particleClass = particle != null ? particle.getClass() : Object.class;
        handleTickingParticleException(particleClass, throwable);
    }

    /**
     * Intolerable exceptions go straight to the throttled log without being counted; tolerable
     * ones are counted per particle class and logged only when the tracker reports its threshold
     * exceeded.
     */
    private static void handleTickingParticleException(Class<?> particleClass, Throwable throwable) {
        if (!isTolerableTickException(throwable)) {
            logParticleExceptionThrottled(throwable);
            return;
        }

        boolean exceeded = TICK_EXCEPTION_TRACKER.addException(particleClass, throwable);
        if (exceeded) {
            logParticleExceptionThrottled(new RuntimeException(
                    "Async particle exception threshold exceeded for " + particleClass.getName(),
                    throwable));
        }
    }

    private static boolean isTolerableTickException(Throwable throwable) {
        // Errors and other non-Exception throwables are never tolerated; for exceptions the test
        // uses the root cause, and a ConcurrentModificationException counts only when suppressCME
        // is on.
        if (!(throwable instanceof Exception)) {
            return false;
        }

        final Throwable rootCause = ExceptionUtil.getRootCause(throwable);
        return rootCause instanceof NullPointerException
                || rootCause instanceof IndexOutOfBoundsException
                || rootCause instanceof ArrayIndexOutOfBoundsException
                || (rootCause instanceof ConcurrentModificationException && ConfigHelper.suppressCME());
    }

    private static final AtomicLong LAST_PARTICLE_EXCEPTION_LOG_MS = new AtomicLong(0);

    private static final ExceptionTracker<Class<?>> TICK_EXCEPTION_TRACKER =
            new ExceptionTracker<>(() -> 5000, ConfigHelper::getTickFailurePerSecondThreshold);

    // Logs at most once every two seconds
    private static void logParticleExceptionThrottled(Throwable throwable) {
        long now = System.currentTimeMillis();
        long last = LAST_PARTICLE_EXCEPTION_LOG_MS.get();
        if (now - last < 2000L) {
            return;
        }
        // Only the thread whose compareAndSet succeeds logs. With last at 10000 ms, an exception
        // at 11500 is dropped and one at 12000 is logged.
        if (LAST_PARTICLE_EXCEPTION_LOG_MS.compareAndSet(last, now)) {
            OptimizerLog.error("Async particle ticking exception", throwable);
        }
    }

    public static void onParticleEngineClear() {
        // Called when the particle engine is cleared.
        SYNC_PARTICLES.clear();
        SYNC_PARTICLE_SET.clear();
        PARTICLE_OPERATIONS.clear();
        END_TICK_OPERATIONS.clear();
        API_END_TICK_OPERATIONS.clear();
    }

    /**
     * Re-sorted after each add; List.sort is stable, so equal priorities keep registration order,
     * and lower priorities run or are submitted first.
     */
    public static void registerEvent(EndTickEvent task) {
        if (task.isParallel()) {
            synchronized (PARALLEL_END_TICK_EVENTS) {
                PARALLEL_END_TICK_EVENTS.add(task);
                PARALLEL_END_TICK_EVENTS.sort(Comparator.comparingInt(EndTickEvent::getPriority));
            }
        } else {
            synchronized (SEQUENCED_END_TICK_EVENTS) {
                SEQUENCED_END_TICK_EVENTS.add(task);
                SEQUENCED_END_TICK_EVENTS.sort(Comparator.comparingInt(EndTickEvent::getPriority));
            }
        }
    }

    public static void scheduleOperation(EndTickOperation task) {
        API_END_TICK_OPERATIONS.add(task);
    }

    public static int getDynamicNewParticlesLimit() {
        return dynamicNewParticlesLimit;
    }

    public static int getDynamicSyncParticlesLimit() {
        return dynamicSyncParticlesLimit;
    }

    public static int getDynamicEmitterParticlesLimit() {
        return dynamicEmitterParticlesLimit;
    }

    public static int getLoadPressureLevel() {
        return loadPressureLevel;
    }

    private static void updateDynamicLimitsByTickTime() {
        final long start = tickStartNanos;
        if (start <= 0L) {
            return;
        }

        final double tookMs = (System.nanoTime() - start) / 1_000_000.0;
        // Weights the new sample at 12%: from 16 ms, a 60 ms tick gives 16 × 0.88 + 60 × 0.12 =
        // 21.28 ms.
        smoothedTickTimeMs = smoothedTickTimeMs * 0.88 + tookMs * 0.12;

        final int baseNewLimit = Math.max(256, OptimizerConfig.MAX_NEW_PARTICLES_PER_TICK);
        final int baseSyncLimit = Math.max(128, OptimizerConfig.MAX_SYNC_PARTICLES_PER_TICK);
        final int baseEmitterLimit = Math.max(64, ConfigHelper.maxEmitterParticlesPerTick());
        final boolean alwaysGreen = ConfigHelper.alwaysGreenProfile();
        final double softPressureMs = alwaysGreen ? 37.0 : SOFT_PRESSURE_MS;
        final double hardPressureMs = alwaysGreen ? 42.0 : HARD_PRESSURE_MS;
        final double mediumPressureMs = alwaysGreen ? 30.0 : 35.0;

        // Tiers are tested from hardest down and the first match wins. With the default profile
        // and a base new limit of 1000, hard gives 192, soft 250 and medium 500.
        if (smoothedTickTimeMs >= hardPressureMs) {
            dynamicNewParticlesLimit = Math.max(alwaysGreen ? 96 : 192, baseNewLimit / (alwaysGreen ? 16 : 8));
            dynamicSyncParticlesLimit = Math.max(alwaysGreen ? 64 : 96, baseSyncLimit / (alwaysGreen ? 16 : 8));
            dynamicEmitterParticlesLimit = Math.max(alwaysGreen ? 24 : 48, baseEmitterLimit / (alwaysGreen ? 10 : 6));
            loadPressureLevel = 2;
            return;
        }

        if (smoothedTickTimeMs >= softPressureMs) {
            dynamicNewParticlesLimit = Math.max(alwaysGreen ? 144 : 224, baseNewLimit / (alwaysGreen ? 8 : 4));
            dynamicSyncParticlesLimit = Math.max(alwaysGreen ? 96 : 112, baseSyncLimit / (alwaysGreen ? 8 : 4));
            dynamicEmitterParticlesLimit = Math.max(alwaysGreen ? 32 : 64, baseEmitterLimit / (alwaysGreen ? 5 : 3));
            loadPressureLevel = 1;
            return;
        }

        // The medium tier still reports pressure level 1, the same as the soft tier; only its
        // limits are looser.
        if (smoothedTickTimeMs >= mediumPressureMs) {
            dynamicNewParticlesLimit = Math.max(alwaysGreen ? 192 : 256, baseNewLimit / (alwaysGreen ? 4 : 2));
            dynamicSyncParticlesLimit = Math.max(alwaysGreen ? 112 : 128, baseSyncLimit / (alwaysGreen ? 4 : 2));
            dynamicEmitterParticlesLimit = Math.max(alwaysGreen ? 48 : 80, baseEmitterLimit / 2);
            loadPressureLevel = 1;
            return;
        }

        dynamicNewParticlesLimit = baseNewLimit;
        dynamicSyncParticlesLimit = baseSyncLimit;
        dynamicEmitterParticlesLimit = baseEmitterLimit;
        loadPressureLevel = 0;
    }
}
