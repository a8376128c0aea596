/*
 * Hooks AsyncTicker into the client tick: onTickBefore at the start; at the end, waiting for
 * handed-out work, then the sync particle tick, then onTickAfter. init must run once, because each
 * call registers the handlers again.
 */
package org.example.particleoptimizer.async;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * Joins AsyncTicker to the client tick.
 */
public final class AsyncParticlesClient {
    private AsyncParticlesClient() {}

    public static void init() {
        ClientTickEvents.START_CLIENT_TICK.register(client -> AsyncTicker.onTickBefore());
        // Particle work handed out during the tick finishes before the sync particles and the
        // end-tick operations and events run.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            AsyncTicker.waitForCleanUp();
            AsyncTicker.tickSyncParticles();
            AsyncTicker.onTickAfter();
        });
    }
}
