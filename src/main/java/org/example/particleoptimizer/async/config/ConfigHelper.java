/*
 * Hands the async code four OptimizerConfig statics and reads each one at call time. An assignment
 * to one of those fields, like the ones the tests make, therefore takes effect at the next call.
 */
package org.example.particleoptimizer.async.config;

import org.example.particleoptimizer.config.OptimizerConfig;

/**
 * The settings the async classes read, each the current OptimizerConfig value.
 */
public final class ConfigHelper {

    private ConfigHelper() {
    }

    public static boolean suppressCME() {
        return OptimizerConfig.SUPPRESS_CME;
    }

    public static int getTickFailurePerSecondThreshold() {
        return OptimizerConfig.TICK_FAILURE_PER_SECOND_THRESHOLD;
    }

    public static int maxEmitterParticlesPerTick() {
        return OptimizerConfig.MAX_EMITTER_PARTICLES_PER_TICK;
    }

    public static boolean alwaysGreenProfile() {
        return OptimizerConfig.ALWAYS_GREEN_PROFILE;
    }
}
