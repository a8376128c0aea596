/*
 * Holds the optimizer's settings as mutable static fields and stores them as pretty-printed JSON
 * in the loader's config directory. load reads the file into the private ConfigData mirror and
 * copies each value into the statics. Along the way it raises numeric limits to fixed floors and
 * replaces null enums with defaults, then may overwrite a subset through applyAutoTuneProfile.
 * save goes the other way: it copies the statics into a fresh ConfigData and writes it out. A
 * missing, empty or unparseable file is replaced by writing whatever the statics currently hold.
 */
package org.example.particleoptimizer.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.example.particleoptimizer.async.config.ParticleCullingMode;
import org.example.particleoptimizer.async.config.RainEffect;
import org.example.particleoptimizer.async.config.RenderingMode;
import org.example.particleoptimizer.async.config.TickMode;

public class OptimizerConfig {
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    /**
     * Resolved once when the class initializes, so the Fabric loader must be available before this
     * class is first touched.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("chunkparticleoptimizer.json");

    /**
     * These defaults match the initializers in ConfigData, so a first run writes the same values.
     * Changing a default means changing it in both places.
     */
    public static boolean ASYNC_TICK_PARTICLES = true;
    public static boolean ASYNC_TICK_WEATHER = true;
    public static boolean ASYNC_BLOCK_ENTITY_ANIMATE = true;
    public static boolean FORCE_DONE_BLOCK_ANIMATE_TICK = false;
    public static boolean FORCE_DONE_PARTICLE_TICK = false;
    public static boolean DEFERRED_TEXTURE_TICK = true;
    public static boolean CULL_UNDERWATER_PARTICLE_TYPE = true;
    public static boolean ASYNC_LIGHT_CACHE = true;
    public static boolean SUPPRESS_CME = false;
    /**
     * load and save both raise the two failure thresholds to at least 1, so a stored 0 or a
     * negative number becomes 1.
     */
    public static int TICK_FAILURE_PER_SECOND_THRESHOLD = 5;
    public static int RENDER_FAILURE_PER_SECOND_THRESHOLD = 20;
    /**
     * Floor of 1024 on load and save, so a file value of 500 is read back as 1024.
     */
    public static int PARTICLE_LIMIT = 16384;
    public static boolean REMOVE_IF_MISSED_TICK = false;
    public static TickMode PARTICLE_TICK_MODE = TickMode.INTERRUPTIBLE;
    public static TickMode ANIMATION_TICK_MODE = TickMode.INTERRUPTIBLE;
    public static RenderingMode PARTICLE_RENDERING_MODE = RenderingMode.DELAYED;
    public static ParticleCullingMode PARTICLE_CULLING_MODE = ParticleCullingMode.ASYNC_SPHERE;
    public static boolean CULL_WEATHERS = true;
    public static boolean RENDER_WEATHER_ASYNC = true;
    public static RainEffect VALKYRIEN_SKIES_RAIN_EFFECT = RainEffect.STATIONARY;
    public static boolean VALKYRIEN_SKIES_FIX_PARTICLE_LIGHTS = true;
    public static RainEffect CREATE_RAIN_EFFECT = RainEffect.ALWAYS;
    /**
     * Floors on load and save are 256, 128 and 64 for these three per-tick caps, in this order.
     */
    public static int MAX_NEW_PARTICLES_PER_TICK = 8192;
    public static int MAX_SYNC_PARTICLES_PER_TICK = 4096;
    public static int MAX_EMITTER_PARTICLES_PER_TICK = 1024;
    public static boolean ALWAYS_GREEN_PROFILE = true;
    public static boolean ADAPTIVE_CPU_GPU_BALANCING = true;
    /**
     * When true, load overrides ten of the values it just read with a processor-count preset.
     */
    public static boolean AUTO_TUNE_FOR_DEVICE = false;
    public static UiLanguage UI_LANGUAGE = UiLanguage.AUTO;

    private OptimizerConfig() {
    }

    public static void load() {
        // On first run the current static values, normally the defaults, are written out and
        // nothing is parsed.
        if (!Files.exists(CONFIG_PATH)) {
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            // Keys absent from the file keep ConfigData's initializer values, because Gson builds
            // the object through its no-argument constructor. An empty file makes fromJson return
            // null, which is handled next.
            ConfigData data = GSON.fromJson(reader, ConfigData.class);
            if (data == null) {
                save();
                return;
            }

            ASYNC_TICK_PARTICLES = data.asyncTickParticles;
            ASYNC_TICK_WEATHER = data.asyncTickWeather;
            ASYNC_BLOCK_ENTITY_ANIMATE = data.asyncBlockEntityAnimate;
            FORCE_DONE_BLOCK_ANIMATE_TICK = data.forceDoneBlockAnimateTick;
            FORCE_DONE_PARTICLE_TICK = data.forceDoneParticleTick;
            DEFERRED_TEXTURE_TICK = data.deferredTextureTick;
            CULL_UNDERWATER_PARTICLE_TYPE = data.cullUnderwaterParticleType;
            ASYNC_LIGHT_CACHE = data.asyncLightCache;
            SUPPRESS_CME = data.suppressCME;
            TICK_FAILURE_PER_SECOND_THRESHOLD = Math.max(1, data.tickFailurePerSecondThreshold);
            RENDER_FAILURE_PER_SECOND_THRESHOLD = Math.max(1, data.renderFailurePerSecondThreshold);
            PARTICLE_LIMIT = Math.max(1024, data.particleLimit);
            REMOVE_IF_MISSED_TICK = data.removeIfMissedTick;
            // A null here comes from an explicit JSON null or from an enum name Gson does not
            // recognize. Either way the field falls back to the same default as its declaration.
            PARTICLE_TICK_MODE = data.particleTickMode == null ? TickMode.INTERRUPTIBLE : data.particleTickMode;
            ANIMATION_TICK_MODE = data.animationTickMode == null ? TickMode.INTERRUPTIBLE : data.animationTickMode;
            PARTICLE_RENDERING_MODE = data.particleRenderingMode == null ? RenderingMode.DELAYED : data.particleRenderingMode;
            PARTICLE_CULLING_MODE = data.particleCullingMode == null ? ParticleCullingMode.ASYNC_SPHERE : data.particleCullingMode;
            CULL_WEATHERS = data.cullWeathers;
            RENDER_WEATHER_ASYNC = data.renderWeatherAsync;
            VALKYRIEN_SKIES_RAIN_EFFECT = data.valkyrienSkiesRainEffect == null ? RainEffect.STATIONARY : data.valkyrienSkiesRainEffect;
            VALKYRIEN_SKIES_FIX_PARTICLE_LIGHTS = data.valkyrienSkiesFixParticleLights;
            CREATE_RAIN_EFFECT = data.createRainEffect == null ? RainEffect.ALWAYS : data.createRainEffect;
            MAX_NEW_PARTICLES_PER_TICK = Math.max(256, data.maxNewParticlesPerTick);
            MAX_SYNC_PARTICLES_PER_TICK = Math.max(128, data.maxSyncParticlesPerTick);
            MAX_EMITTER_PARTICLES_PER_TICK = Math.max(64, data.maxEmitterParticlesPerTick);
            ALWAYS_GREEN_PROFILE = data.alwaysGreenProfile;
            ADAPTIVE_CPU_GPU_BALANCING = data.adaptiveCpuGpuBalancing;
            AUTO_TUNE_FOR_DEVICE = data.autoTuneForDevice;
            UI_LANGUAGE = data.uiLanguage == null ? UiLanguage.AUTO : data.uiLanguage;

            // This runs after the copy so the preset wins over the file's values. load does not
            // write the tuned values back; they reach disk only on a later save.
            if (AUTO_TUNE_FOR_DEVICE) {
                applyAutoTuneProfile();
            }
        } catch (Exception ignored) {
            save();
        }
    }

    public static void save() {
        // The numeric floors are applied to the written copy only. A static set below its floor at
        // runtime keeps its low value in memory but is persisted at the floor.
        ConfigData data = new ConfigData();
        data.asyncTickParticles = ASYNC_TICK_PARTICLES;
        data.asyncTickWeather = ASYNC_TICK_WEATHER;
        data.asyncBlockEntityAnimate = ASYNC_BLOCK_ENTITY_ANIMATE;
        data.forceDoneBlockAnimateTick = FORCE_DONE_BLOCK_ANIMATE_TICK;
        data.forceDoneParticleTick = FORCE_DONE_PARTICLE_TICK;
        data.deferredTextureTick = DEFERRED_TEXTURE_TICK;
        data.cullUnderwaterParticleType = CULL_UNDERWATER_PARTICLE_TYPE;
        data.asyncLightCache = ASYNC_LIGHT_CACHE;
        data.suppressCME = SUPPRESS_CME;
        data.tickFailurePerSecondThreshold = Math.max(1, TICK_FAILURE_PER_SECOND_THRESHOLD);
        data.renderFailurePerSecondThreshold = Math.max(1, RENDER_FAILURE_PER_SECOND_THRESHOLD);
        data.particleLimit = Math.max(1024, PARTICLE_LIMIT);
        data.removeIfMissedTick = REMOVE_IF_MISSED_TICK;
        data.particleTickMode = PARTICLE_TICK_MODE;
        data.animationTickMode = ANIMATION_TICK_MODE;
        data.particleRenderingMode = PARTICLE_RENDERING_MODE;
        data.particleCullingMode = PARTICLE_CULLING_MODE;
        data.cullWeathers = CULL_WEATHERS;
        data.renderWeatherAsync = RENDER_WEATHER_ASYNC;
        data.valkyrienSkiesRainEffect = VALKYRIEN_SKIES_RAIN_EFFECT;
        data.valkyrienSkiesFixParticleLights = VALKYRIEN_SKIES_FIX_PARTICLE_LIGHTS;
        data.createRainEffect = CREATE_RAIN_EFFECT;
        data.maxNewParticlesPerTick = Math.max(256, MAX_NEW_PARTICLES_PER_TICK);
        data.maxSyncParticlesPerTick = Math.max(128, MAX_SYNC_PARTICLES_PER_TICK);
        data.maxEmitterParticlesPerTick = Math.max(64, MAX_EMITTER_PARTICLES_PER_TICK);
        data.alwaysGreenProfile = ALWAYS_GREEN_PROFILE;
        data.adaptiveCpuGpuBalancing = ADAPTIVE_CPU_GPU_BALANCING;
        data.autoTuneForDevice = AUTO_TUNE_FOR_DEVICE;
        data.uiLanguage = UI_LANGUAGE;

        try {
            // Creates the config directory if it is absent. An IOException from here or from the
            // write is swallowed, so a failed save leaves no trace.
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * The field names are the JSON keys, and the initializers supply values for keys missing from
     * the file.
     */
    private static final class ConfigData {
        boolean asyncTickParticles = true;
        boolean asyncTickWeather = true;
        boolean asyncBlockEntityAnimate = true;
        boolean forceDoneBlockAnimateTick = false;
        boolean forceDoneParticleTick = false;
        boolean deferredTextureTick = true;
        boolean cullUnderwaterParticleType = true;
        boolean asyncLightCache = true;
        boolean suppressCME = false;
        int tickFailurePerSecondThreshold = 5;
        int renderFailurePerSecondThreshold = 20;
        int particleLimit = 16384;
        boolean removeIfMissedTick = false;
        TickMode particleTickMode = TickMode.INTERRUPTIBLE;
        TickMode animationTickMode = TickMode.INTERRUPTIBLE;
        RenderingMode particleRenderingMode = RenderingMode.DELAYED;
        ParticleCullingMode particleCullingMode = ParticleCullingMode.ASYNC_SPHERE;
        boolean cullWeathers = true;
        boolean renderWeatherAsync = true;
        RainEffect valkyrienSkiesRainEffect = RainEffect.STATIONARY;
        boolean valkyrienSkiesFixParticleLights = true;
        RainEffect createRainEffect = RainEffect.ALWAYS;
        int maxNewParticlesPerTick = 8192;
        int maxSyncParticlesPerTick = 4096;
        int maxEmitterParticlesPerTick = 1024;
        boolean alwaysGreenProfile = true;
        boolean adaptiveCpuGpuBalancing = true;
        boolean autoTuneForDevice = false;
        UiLanguage uiLanguage = UiLanguage.AUTO;
    }

    // Picks a preset from the number of available processors
    public static void applyAutoTuneProfile() {
        // At six or fewer processors the low-end preset applies, from seven to ten the mid-range
        // preset, and above ten the last one. For example, 8 processors selects mid-range: limit
        // 16384, with 4096 new, 2048 sync and 768 emitter particles per tick. Every branch sets
        // the same ten fields; all other settings keep their loaded values.
        int processors = Runtime.getRuntime().availableProcessors();
        boolean lowEnd = processors <= 6;
        boolean midRange = processors <= 10;

        if (lowEnd) {
            ALWAYS_GREEN_PROFILE = true;
            ADAPTIVE_CPU_GPU_BALANCING = true;
            ASYNC_TICK_PARTICLES = true;
            ASYNC_BLOCK_ENTITY_ANIMATE = true;
            PARTICLE_LIMIT = 8192;
            MAX_NEW_PARTICLES_PER_TICK = 2048;
            MAX_SYNC_PARTICLES_PER_TICK = 1024;
            MAX_EMITTER_PARTICLES_PER_TICK = 384;
            PARTICLE_RENDERING_MODE = RenderingMode.DELAYED;
            PARTICLE_CULLING_MODE = ParticleCullingMode.ASYNC_SPHERE;
            return;
        }

        if (midRange) {
            ALWAYS_GREEN_PROFILE = true;
            ADAPTIVE_CPU_GPU_BALANCING = true;
            ASYNC_TICK_PARTICLES = true;
            ASYNC_BLOCK_ENTITY_ANIMATE = true;
            PARTICLE_LIMIT = 16384;
            MAX_NEW_PARTICLES_PER_TICK = 4096;
            MAX_SYNC_PARTICLES_PER_TICK = 2048;
            MAX_EMITTER_PARTICLES_PER_TICK = 768;
            PARTICLE_RENDERING_MODE = RenderingMode.DELAYED;
            PARTICLE_CULLING_MODE = ParticleCullingMode.ASYNC_SPHERE;
            return;
        }

        // Only this branch turns ALWAYS_GREEN_PROFILE off and switches culling to ASYNC_AABB, and
        // it doubles the particle limit to 32768.
        ALWAYS_GREEN_PROFILE = false;
        ADAPTIVE_CPU_GPU_BALANCING = true;
        ASYNC_TICK_PARTICLES = true;
        ASYNC_BLOCK_ENTITY_ANIMATE = true;
        PARTICLE_LIMIT = 32768;
        MAX_NEW_PARTICLES_PER_TICK = 8192;
        MAX_SYNC_PARTICLES_PER_TICK = 4096;
        MAX_EMITTER_PARTICLES_PER_TICK = 1024;
        PARTICLE_RENDERING_MODE = RenderingMode.DELAYED;
        PARTICLE_CULLING_MODE = ParticleCullingMode.ASYNC_AABB;
    }
}
