/*
 * Tests AsyncRenderer's static state: reset clearing the particle phase and the weather flags, the
 * rendering-future queue that waits for everything before throwing, and the deferred submittable.
 * The future queue is static, so each test must leave it drained.
 */
package org.example.particleoptimizer.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_11659;
import net.minecraft.class_11942;
import net.minecraft.class_12075;

import org.junit.jupiter.api.Test;

class AsyncRendererTest {

    @Test
    void resetEndsTheParticlePhaseAndTheWeather() {
        AsyncRenderer.particlePhase = true;
        WeatherRenderer.beginWeather();
        // beginWeather turns on both rain and snow, which reset must turn off again.
        assertTrue(WeatherRenderer.shouldRenderRain() && WeatherRenderer.shouldRenderSnow());
        AsyncRenderer.reset();
        assertFalse(AsyncRenderer.particlePhase);
        assertFalse(WeatherRenderer.shouldRenderRain() || WeatherRenderer.shouldRenderSnow());
    }

    @Test
    void waitRenderingFuturesJoinsEveryFutureThenThrowsTheFirstFailure() {
        IllegalStateException first = new IllegalStateException("first");
        IllegalStateException second = new IllegalStateException("second");
        CompletableFuture<Void> slow = new CompletableFuture<>();
        AsyncRenderer.addRenderingFuture(CompletableFuture.failedFuture(first));
        AsyncRenderer.addRenderingFuture(slow);
        // The queue order is failed, pending, failed, so the wait must pass over the first failure
        // and keep waiting.
        AsyncRenderer.addRenderingFuture(CompletableFuture.failedFuture(second));
        new Thread(() -> {
            sleepBriefly();
            slow.complete(null);
        }).start();

        RuntimeException thrown = assertThrows(RuntimeException.class, AsyncRenderer::waitRenderingFutures);
        // The pending future finishes about 100 ms later on another thread, so isDone shows the
        // wait joined every future before throwing.
        assertTrue(slow.isDone());
        // The thrown exception wraps the first failure's join exception, and the second failure's
        // join exception is added to that as suppressed.
        assertSame(first, thrown.getCause().getCause());
        assertSame(second, thrown.getCause().getSuppressed()[0].getCause());
        // The queue was drained, so nothing is thrown again.
        AsyncRenderer.waitRenderingFutures();
    }

    @Test
    void deferredSubmittableFailsFastUntilItsDelegateIsSetThenForwards() {
        AsyncRenderer.DeferredSubmittable deferred = new AsyncRenderer.DeferredSubmittable();
        class_11659 collector = new class_11659() { };
        class_12075 camera = new class_12075();
        // submit fails fast while no delegate is set, but method_74316 quietly does nothing.
        assertThrows(IllegalStateException.class, () -> deferred.submit(collector, camera));
        deferred.method_74316();

        List<Object> calls = new ArrayList<>();
        deferred.setDelegate(new class_11942() {
            @Override
            public void submit(class_11659 submitNodeCollector, class_12075 cameraState) {
                calls.add(submitNodeCollector);
                calls.add(cameraState);
            }

            @Override
            public void method_74316() {
                calls.add("method_74316");
            }
        });
        deferred.submit(collector, camera);
        deferred.method_74316();
        // Once a delegate is set, both calls are forwarded with their original arguments and in
        // their original order.
        assertEquals(List.of(collector, camera, "method_74316"), calls);
    }

    private static void sleepBriefly() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
