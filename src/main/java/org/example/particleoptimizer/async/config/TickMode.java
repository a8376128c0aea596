package org.example.particleoptimizer.async.config;

/**
 * The particle ticking choices; the enum carries no behaviour of its own.
 */
public enum TickMode {
    SYNC,
    INTERRUPTIBLE
}
