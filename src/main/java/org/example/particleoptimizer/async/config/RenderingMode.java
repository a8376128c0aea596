package org.example.particleoptimizer.async.config;

/**
 * The particle rendering choices; the enum carries no behaviour of its own.
 */
public enum RenderingMode {
    SYNC,
    DELAYED,
    COMPATIBILITY
}
