package org.example.particleoptimizer.async.config;

/**
 * The rain effect choices; the enum carries no behaviour of its own.
 */
public enum RainEffect {
    STATIONARY,
    ALWAYS
}
