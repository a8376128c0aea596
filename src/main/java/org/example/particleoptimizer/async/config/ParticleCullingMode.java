package org.example.particleoptimizer.async.config;

/**
 * The particle culling choices; the enum carries no behaviour of its own.
 */
public enum ParticleCullingMode {
    ASYNC_SPHERE,
    ASYNC_AABB
}
