/*
 * Sends info, warn and error messages to one SLF4J logger named ChunkParticleOptimizer. Every
 * message from the mod therefore appears under that single source name.
 */
package org.example.particleoptimizer.async.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's one logger.
 */
public final class OptimizerLog {
    private static final Logger LOGGER = LoggerFactory.getLogger("ChunkParticleOptimizer");

    private OptimizerLog() {
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void warn(String message) {
        LOGGER.warn(message);
    }

    public static void error(String message, Throwable throwable) {
        LOGGER.error(message, throwable);
    }
}
