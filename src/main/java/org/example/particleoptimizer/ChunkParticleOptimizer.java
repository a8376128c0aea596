/*
 * Sets up the particle optimizer when the client starts. It loads OptimizerConfig, initializes
 * AsyncParticlesClient and starts AsyncParticleExecutor, in that order. It also registers a key
 * binding and an end-of-tick listener that opens the ClothConfigIntegration screen when that key
 * fires.
 */
package org.example.particleoptimizer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.example.particleoptimizer.async.AsyncParticleExecutor;
import org.example.particleoptimizer.async.AsyncParticlesClient;
import org.example.particleoptimizer.async.util.OptimizerLog;
import org.example.particleoptimizer.config.ClothConfigIntegration;
import org.example.particleoptimizer.config.OptimizerConfig;

public class ChunkParticleOptimizer implements ClientModInitializer {
    private static class_304 openConfigKey;

    @Override
    public void onInitializeClient() {
        OptimizerLog.info("ChunkParticleOptimizer initialization started");
        OptimizerConfig.load();
        AsyncParticlesClient.init();

        AsyncParticleExecutor.start();
        // The hook runs AsyncParticleExecutor.shutdown on its own named thread at JVM exit. That
        // method waits up to two seconds before forcing the pool to stop.
        Runtime.getRuntime().addShutdownHook(new Thread(AsyncParticleExecutor::shutdown, "chunkparticleoptimizer-shutdown"));
        OptimizerLog.info("Async particle executor started");

        // Key code 79 is the O key
        openConfigKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.chunkparticleoptimizer.open_config",
                class_3675.class_307.field_1668,
                79,
                class_304.class_11900.field_62556
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops until method_1436 returns false. When field_1755 is non-null, the loop still
            // runs but opens no screen.
            while (openConfigKey.method_1436()) {
                if (client.field_1755 == null) {
                    OptimizerLog.info("Opening config screen from hotkey");
                    client.method_1507(ClothConfigIntegration.createScreen(null));
                }
            }
        });
        OptimizerLog.info("ChunkParticleOptimizer initialization completed");
    }
}
