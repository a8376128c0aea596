/*
 * Tests two helpers. The first is ThreadUtil's checks of which thread is running, asserted first
 * from the test thread and then from inside a task submitted to AsyncParticleExecutor. The second
 * is VertexHelper.setColor, fed float channels and checked through a consumer that records the
 * ints it receives. The thread test calls start() and onTickBefore() first and expects the test
 * thread to count as the main thread only after them, so that order must be kept.
 */
package org.example.particleoptimizer.async.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_4588;

import org.example.particleoptimizer.async.AsyncParticleExecutor;
import org.example.particleoptimizer.async.AsyncTicker;
import org.junit.jupiter.api.Test;

class AsyncUtilTest {

    @Test
    void threadChecksTellAWorkerFromTheMainThread() {
        AsyncParticleExecutor.start();
        // The main-thread assertions below come after this call; moving them before it changes
        // what the test checks.
        AsyncTicker.onTickBefore();
        assertTrue(ThreadUtil.isOnMainThread());
        assertFalse(ThreadUtil.isOnParticleThread());
        ThreadUtil.assertNotParticleThread();
        ThreadUtil.assertNotParticleTickerThread();
        assertThrows(IllegalStateException.class, ThreadUtil::assertParticleTickerThread);

        // The worker fills this list while the test thread reads it afterwards, so a thread-safe
        // list is used.
        List<Boolean> onWorker = new CopyOnWriteArrayList<>();
        // These checks run on an executor thread, where the test expects "particle ticker" to hold
        // and "main" and "renderer" not to.
        AsyncParticleExecutor.submitFuture(() -> {
            onWorker.add(ThreadUtil.isOnMainThread());
            onWorker.add(ThreadUtil.isOnParticleThread());
            onWorker.add(ThreadUtil.isOnParticleTickerThread());
            onWorker.add(ThreadUtil.isOnParticleRendererThread());
            ThreadUtil.assertParticleTickerThread();
            ThreadUtil.assertNotParticleRendererThread();
            assertThrows(IllegalStateException.class, ThreadUtil::assertNotParticleThread);
        }).join();
        // The order matches the add calls: main, particle, ticker, renderer.
        assertEquals(List.of(false, true, true, false), onWorker);
    }

    @Test
    void setColorClampsEachChannelThenScalesItTo255() {
        int[] color = new int[4];
        class_4588 consumer = new class_4588() {
            @Override
            public class_4588 method_1336(int red, int green, int blue, int alpha) {
                color[0] = red;
                color[1] = green;
                color[2] = blue;
                color[3] = alpha;
                return this;
            }
        };
        // setColor must return the consumer it was given, which here is whatever method_1336
        // returned, the same object.
        assertEquals(consumer, VertexHelper.setColor(consumer, 2.0f, -1.0f, 0.5f, 1.0f));
        // Worked values: red 2.0 clamps to 1.0 and gives 255, green -1.0 clamps to 0 and gives 0,
        // blue 0.5 gives 127.5 and is truncated to 127 rather than rounded, and alpha 1.0 gives
        // 255.
        assertArrayEquals(new int[]{255, 0, 127, 255}, color);
    }
}
