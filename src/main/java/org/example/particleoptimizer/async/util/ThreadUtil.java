/*
 * Classifies the current thread by its name prefix and offers guard methods that throw
 * IllegalStateException when a call comes from the wrong kind of thread. Names starting with
 * "AsyncParticle-Worker" count as ticker threads, and names starting with "AsyncParticleRenderer"
 * count as renderer threads. isOnParticleThread accepts either prefix, and the assert methods
 * build on these three checks. Main-thread detection asks AsyncTicker first and only then the
 * client object.
 */
package org.example.particleoptimizer.async.util;

import net.minecraft.class_310;

import org.example.particleoptimizer.async.AsyncTicker;

public final class ThreadUtil {

    private ThreadUtil() {
    }

    public static void assertNotParticleThread() {
        if (isOnParticleThread()) {
            throw new IllegalStateException("Cannot call this method from particle thread");
        }
    }

    public static void assertParticleTickerThread() {
        if (!isOnParticleTickerThread()) {
            throw new IllegalStateException("Cannot call this method from NON particle ticker thread");
        }
    }

    public static void assertNotParticleTickerThread() {
        if (isOnParticleTickerThread()) {
            throw new IllegalStateException("Cannot call this method from particle ticker thread");
        }
    }

    public static boolean isOnMainThread() {
        if (AsyncTicker.isOnMainThread()) {
            return true;
        }
        // Fall back to the client's own thread check; the client may not be available yet
        try {
            return class_310.method_1551().method_18854();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void enqueueClientTask(Runnable runnable) {
        // Hands the runnable to the executor of the object returned by class_310.method_1551()
        // instead of running it on the calling thread.
        class_310.method_1551().execute(runnable);
    }

    public static void assertNotParticleRendererThread() {
        if (isOnParticleRendererThread()) {
            throw new IllegalStateException("Forbidden call on async particle render thread");
        }
    }

    /**
     * Detection rests only on thread names, so any thread given one of these prefixes is treated
     * as a particle thread.
     */
    public static boolean isOnParticleThread() {
        String name = Thread.currentThread().getName();
        return name != null && (name.startsWith("AsyncParticleRenderer") || name.startsWith("AsyncParticle-Worker"));
    }

    public static boolean isOnParticleRendererThread() {
        String name = Thread.currentThread().getName();
        return name != null && name.startsWith("AsyncParticleRenderer");
    }

    public static boolean isOnParticleTickerThread() {
        String name = Thread.currentThread().getName();
        return name != null && name.startsWith("AsyncParticle-Worker");
    }
}
