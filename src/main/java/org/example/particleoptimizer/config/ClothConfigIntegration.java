/*
 * Builds the mod's in-game settings screen as a class_437 with five categories of toggles, integer
 * fields and enum selectors, each bound to one static OptimizerConfig field, and returns it under
 * the given parent. createScreen drives the flow: it makes the builder and the categories, then
 * hands each setting to addBoolean, addInt or addEnum, which chain builder calls by name. Every
 * such call goes through invoke, invokeStatic or invokeIfPresent, and each of those resolves the
 * target with findMethod by name, argument count and runtime argument classes, keeping the lowest
 * methodScore. Labels and tooltips come from tr, which reads OptimizerConfig.UI_LANGUAGE on each
 * call. The class holds no state of its own; it reads and writes OptimizerConfig statics only.
 */
package org.example.particleoptimizer.config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.example.particleoptimizer.async.config.ParticleCullingMode;
import org.example.particleoptimizer.async.config.RainEffect;
import org.example.particleoptimizer.async.config.RenderingMode;
import org.example.particleoptimizer.async.config.TickMode;
import org.example.particleoptimizer.async.util.OptimizerLog;

/**
 * Builds the cloth-config settings screen purely through reflection, so this class has no
 * compile-time reference to cloth-config types. Each entry writes straight into a static
 * OptimizerConfig field through its save consumer, and the saving runnable then applies the
 * auto-tune profile when it is on and runs OptimizerConfig.save.
 */
public final class ClothConfigIntegration {

    /**
     * The class has only static helpers, so the private constructor keeps it from being
     * instantiated.
     */
    private ClothConfigIntegration() {
    }

    /**
     * Every value shown is read from OptimizerConfig at the moment this runs, so reopening the
     * screen reflects the last save. Any failure along the way, including the builder class being
     * absent, reaches the catch below, is logged and is rethrown as RuntimeException, so a caller
     * never gets a null screen.
     */
    public static class_437 createScreen(class_437 parent) {
        try {
            // Class.forName throws ClassNotFoundException when the class cannot be loaded; the
            // Throwable catch at the end turns that into the RuntimeException asking for
            // cloth-config.
            Class<?> builderClass = Class.forName("me.shedaniel.clothconfig2.api.ConfigBuilder");
            // With no arguments, findMethod only matches zero-parameter methods named create, so
            // overloads that take parameters are skipped.
            Object builder = invokeStatic(builderClass, "create");

            // The builder is reassigned to whatever each setter returns, so the next call goes to
            // that object; a null return would make the next invoke fail on target.getClass() and
            // abort the whole screen.
            builder = invoke(builder, "setParentScreen", parent);
            builder = invoke(builder, "setTitle", tr("CPO Settings", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 CPO"));
            // Entries save in screen order, so the auto-tune profile is applied after all of them;
            // otherwise the Particle entries saved after the toggle would write their old limits
            // back over it. Saving the toggle as false just clears the flag and reverts nothing.
            invoke(builder, "setSavingRunnable", (Runnable) () -> {
                if (OptimizerConfig.AUTO_TUNE_FOR_DEVICE) OptimizerConfig.applyAutoTuneProfile();
                // save runs in both branches, so the file receives the profile's limits when
                // auto-tune is on and the values typed on the screen otherwise.
                OptimizerConfig.save();
            });

            // The category objects are kept in locals because every add call below needs one. The
            // tr title is the only argument getOrCreateCategory receives.
            Object coreCategory = invoke(builder, "getOrCreateCategory", tr("CPO Settings - Core", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 CPO - \u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0435"));
            Object particleCategory = invoke(builder, "getOrCreateCategory", tr("CPO Settings - Particle", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 CPO - \u0427\u0430\u0441\u0442\u0438\u0446\u044b"));
            Object tickCategory = invoke(builder, "getOrCreateCategory", tr("CPO Settings - Tick", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 CPO - \u0422\u0438\u043a\u0438"));
            Object renderingCategory = invoke(builder, "getOrCreateCategory", tr("CPO Settings - Rendering", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 CPO - \u0420\u0435\u043d\u0434\u0435\u0440"));
            Object compatCategory = invoke(builder, "getOrCreateCategory", tr("CPO Settings - Mod Compat", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 CPO - \u0421\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u043c\u043e\u0441\u0442\u044c"));

            // One entry builder is fetched and shared by all the add calls; each entry it starts
            // is finished and attached before the next one begins.
            Object entryBuilder = invoke(builder, "entryBuilder");

            addBoolean(entryBuilder, coreCategory, tr("Deferred Texture Tick", "\u041e\u0442\u043b\u043e\u0436\u0435\u043d\u043d\u044b\u0439 \u0442\u0438\u043a \u0442\u0435\u043a\u0441\u0442\u0443\u0440"), OptimizerConfig.DEFERRED_TEXTURE_TICK, v -> OptimizerConfig.DEFERRED_TEXTURE_TICK = v,
                tr("Reduces texture work during heavy frames.", "\u0421\u043d\u0438\u0436\u0430\u0435\u0442 \u043d\u0430\u0433\u0440\u0443\u0437\u043a\u0443 \u043e\u0442 \u0442\u0435\u043a\u0441\u0442\u0443\u0440 \u043f\u0440\u0438 \u0442\u044f\u0436\u0435\u043b\u044b\u0445 \u043a\u0430\u0434\u0440\u0430\u0445."));
            addBoolean(entryBuilder, coreCategory, tr("Always Green Profile", "\u041f\u0440\u043e\u0444\u0438\u043b\u044c Always Green"), OptimizerConfig.ALWAYS_GREEN_PROFILE, v -> OptimizerConfig.ALWAYS_GREEN_PROFILE = v,
                tr("Aggressively smooths frame-time spikes.", "\u0410\u0433\u0440\u0435\u0441\u0441\u0438\u0432\u043d\u043e \u0441\u0433\u043b\u0430\u0436\u0438\u0432\u0430\u0435\u0442 \u0441\u043a\u0430\u0447\u043a\u0438 \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u043a\u0430\u0434\u0440\u0430."));
            addBoolean(entryBuilder, coreCategory, tr("Adaptive CPU/GPU Balancing", "\u0410\u0434\u0430\u043f\u0442\u0438\u0432\u043d\u044b\u0439 \u0431\u0430\u043b\u0430\u043d\u0441 CPU/GPU"), OptimizerConfig.ADAPTIVE_CPU_GPU_BALANCING, v -> OptimizerConfig.ADAPTIVE_CPU_GPU_BALANCING = v,
                tr("Dynamically shifts load between CPU and GPU paths.", "\u0414\u0438\u043d\u0430\u043c\u0438\u0447\u0435\u0441\u043a\u0438 \u043f\u0435\u0440\u0435\u0440\u0430\u0441\u043f\u0440\u0435\u0434\u0435\u043b\u044f\u0435\u0442 \u043d\u0430\u0433\u0440\u0443\u0437\u043a\u0443 \u043c\u0435\u0436\u0434\u0443 CPU \u0438 GPU."));
            addBoolean(entryBuilder, coreCategory, tr("Auto Tune For Device", "\u0410\u0432\u0442\u043e\u043f\u043e\u0434\u0431\u043e\u0440 \u043f\u043e\u0434 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e"), OptimizerConfig.AUTO_TUNE_FOR_DEVICE, v -> OptimizerConfig.AUTO_TUNE_FOR_DEVICE = v,
                tr("Automatically adjusts optimization limits for your hardware.", "\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438 \u043d\u0430\u0441\u0442\u0440\u0430\u0438\u0432\u0430\u0435\u0442 \u043b\u0438\u043c\u0438\u0442\u044b \u043e\u043f\u0442\u0438\u043c\u0438\u0437\u0430\u0446\u0438\u0438 \u043f\u043e\u0434 \u0432\u0430\u0448\u0435 \u0436\u0435\u043b\u0435\u0437\u043e."));
            // Saving this only writes UI_LANGUAGE. The labels on this screen were already chosen
            // by tr when it was built, so a new language shows up the next time createScreen runs.
            addEnum(entryBuilder, coreCategory, tr("Settings Language", "\u042f\u0437\u044b\u043a \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a"), UiLanguage.class, OptimizerConfig.UI_LANGUAGE, UiLanguage.AUTO, v -> OptimizerConfig.UI_LANGUAGE = v,
                tr("AUTO uses the current game language.", "AUTO \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442 \u0442\u0435\u043a\u0443\u0449\u0438\u0439 \u044f\u0437\u044b\u043a \u0438\u0433\u0440\u044b."));

            // The arguments after the current value are the reset default, min and max: 16384
            // restores on reset, and 1024 to 262144 is the range handed to setMin and setMax. The
            // current PARTICLE_LIMIT is the start value.
            addInt(entryBuilder, particleCategory, tr("Particle Limit", "\u041b\u0438\u043c\u0438\u0442 \u0447\u0430\u0441\u0442\u0438\u0446"), OptimizerConfig.PARTICLE_LIMIT, 16384, 1024, 262144, v -> OptimizerConfig.PARTICLE_LIMIT = v,
                tr("Hard cap for total active particles.", "\u0416\u0435\u0441\u0442\u043a\u0438\u0439 \u043b\u0438\u043c\u0438\u0442 \u043e\u0431\u0449\u0435\u0433\u043e \u0447\u0438\u0441\u043b\u0430 \u0430\u043a\u0442\u0438\u0432\u043d\u044b\u0445 \u0447\u0430\u0441\u0442\u0438\u0446."));
            addBoolean(entryBuilder, particleCategory, tr("Remove If Missed Tick", "\u0423\u0434\u0430\u043b\u044f\u0442\u044c \u043f\u0440\u0438 \u043f\u0440\u043e\u043f\u0443\u0441\u043a\u0435 \u0442\u0438\u043a\u0430"), OptimizerConfig.REMOVE_IF_MISSED_TICK, v -> OptimizerConfig.REMOVE_IF_MISSED_TICK = v,
                tr("Kills particles if frame budget is exceeded.", "\u0423\u0434\u0430\u043b\u044f\u0435\u0442 \u0447\u0430\u0441\u0442\u0438\u0446\u044b \u043f\u0440\u0438 \u043f\u0440\u0435\u0432\u044b\u0448\u0435\u043d\u0438\u0438 \u0431\u044e\u0434\u0436\u0435\u0442\u043e\u0432 \u043a\u0430\u0434\u0440\u0430."));
            addBoolean(entryBuilder, particleCategory, tr("Async Light Cache", "\u0410\u0441\u0438\u043d\u0445\u0440\u043e\u043d\u043d\u044b\u0439 \u043a\u0435\u0448 \u043e\u0441\u0432\u0435\u0449\u0435\u043d\u0438\u044f"), OptimizerConfig.ASYNC_LIGHT_CACHE, v -> OptimizerConfig.ASYNC_LIGHT_CACHE = v,
                tr("Caches particle lighting updates asynchronously.", "\u041a\u0435\u0448\u0438\u0440\u0443\u0435\u0442 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043e\u0441\u0432\u0435\u0449\u0435\u043d\u0438\u044f \u0447\u0430\u0441\u0442\u0438\u0446 \u0430\u0441\u0438\u043d\u0445\u0440\u043e\u043d\u043d\u043e."));
            addBoolean(entryBuilder, particleCategory, tr("Cull Underwater Particle Type", "\u041e\u0442\u0441\u0435\u0447\u0435\u043d\u0438\u0435 \u043f\u043e\u0434\u0432\u043e\u0434\u043d\u044b\u0445 \u0442\u0438\u043f\u043e\u0432 \u0447\u0430\u0441\u0442\u0438\u0446"), OptimizerConfig.CULL_UNDERWATER_PARTICLE_TYPE, v -> OptimizerConfig.CULL_UNDERWATER_PARTICLE_TYPE = v,
                tr("Skips expensive underwater particle categories.", "\u041f\u0440\u043e\u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u0442\u044f\u0436\u0435\u043b\u044b\u0435 \u043f\u043e\u0434\u0432\u043e\u0434\u043d\u044b\u0435 \u043a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u0438 \u0447\u0430\u0441\u0442\u0438\u0446."));
            // Same order as above: 8192 is the reset default, within a range of 256 to 65536.
            addInt(entryBuilder, particleCategory, tr("Max New Particles Per Tick", "\u041c\u0430\u043a\u0441. \u043d\u043e\u0432\u044b\u0445 \u0447\u0430\u0441\u0442\u0438\u0446 \u0437\u0430 \u0442\u0438\u043a"), OptimizerConfig.MAX_NEW_PARTICLES_PER_TICK, 8192, 256, 65536, v -> OptimizerConfig.MAX_NEW_PARTICLES_PER_TICK = v,
                tr("Burst budget for freshly spawned particles.", "\u0411\u044e\u0434\u0436\u0435\u0442 \u0432\u0441\u043f\u043b\u0435\u0441\u043a\u0430 \u0434\u043b\u044f \u043d\u043e\u0432\u044b\u0445 \u0447\u0430\u0441\u0442\u0438\u0446."));
            // Reset default 4096, range 128 to 32768.
            addInt(entryBuilder, particleCategory, tr("Max Sync Particles Per Tick", "\u041c\u0430\u043a\u0441. sync-\u0447\u0430\u0441\u0442\u0438\u0446 \u0437\u0430 \u0442\u0438\u043a"), OptimizerConfig.MAX_SYNC_PARTICLES_PER_TICK, 4096, 128, 32768, v -> OptimizerConfig.MAX_SYNC_PARTICLES_PER_TICK = v,
                tr("Budget for particles forced to main thread.", "\u0411\u044e\u0434\u0436\u0435\u0442 \u0447\u0430\u0441\u0442\u0438\u0446, \u043f\u0440\u0438\u043d\u0443\u0434\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0438\u0434\u0443\u0449\u0438\u0445 \u0432 \u0433\u043b\u0430\u0432\u043d\u044b\u0439 \u043f\u043e\u0442\u043e\u043a."));
            // Reset default 1024, range 64 to 16384.
            addInt(entryBuilder, particleCategory, tr("Max Emitter Particles Per Tick", "\u041c\u0430\u043a\u0441. \u044d\u043c\u0438\u0442\u0442\u0435\u0440\u043e\u0432 \u0437\u0430 \u0442\u0438\u043a"), OptimizerConfig.MAX_EMITTER_PARTICLES_PER_TICK, 1024, 64, 16384, v -> OptimizerConfig.MAX_EMITTER_PARTICLES_PER_TICK = v,
                tr("Limiter for tracking emitter updates.", "\u041e\u0433\u0440\u0430\u043d\u0438\u0447\u0438\u0442\u0435\u043b\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439 \u044d\u043c\u0438\u0442\u0442\u0435\u0440\u043e\u0432."));

            addBoolean(entryBuilder, tickCategory, tr("Async Tick Particles", "\u0410\u0441\u0438\u043d\u0445\u0440\u043e\u043d\u043d\u044b\u0439 \u0442\u0438\u043a \u0447\u0430\u0441\u0442\u0438\u0446"), OptimizerConfig.ASYNC_TICK_PARTICLES, v -> OptimizerConfig.ASYNC_TICK_PARTICLES = v,
                tr("Runs particle tick logic on worker threads.", "\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u0442\u0438\u043a \u0447\u0430\u0441\u0442\u0438\u0446 \u0432 \u0432\u043e\u0440\u043a\u0435\u0440-\u043f\u043e\u0442\u043e\u043a\u0430\u0445."));
            addBoolean(entryBuilder, tickCategory, tr("Async Tick Weather", "\u0410\u0441\u0438\u043d\u0445\u0440\u043e\u043d\u043d\u044b\u0439 \u0442\u0438\u043a \u043f\u043e\u0433\u043e\u0434\u044b"), OptimizerConfig.ASYNC_TICK_WEATHER, v -> OptimizerConfig.ASYNC_TICK_WEATHER = v,
                tr("Moves weather tick updates off main thread when possible.", "\u041f\u0435\u0440\u0435\u043d\u043e\u0441\u0438\u0442 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043f\u043e\u0433\u043e\u0434\u044b \u0441 \u0433\u043b\u0430\u0432\u043d\u043e\u0433\u043e \u043f\u043e\u0442\u043e\u043a\u0430, \u0433\u0434\u0435 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e."));
            addBoolean(entryBuilder, tickCategory, tr("Async Block Entity Animate", "\u0410\u0441\u0438\u043d\u0445\u0440\u043e\u043d\u043d\u0430\u044f \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u044f block entity"), OptimizerConfig.ASYNC_BLOCK_ENTITY_ANIMATE, v -> OptimizerConfig.ASYNC_BLOCK_ENTITY_ANIMATE = v,
                tr("Schedules random display ticks asynchronously.", "\u041f\u043b\u0430\u043d\u0438\u0440\u0443\u0435\u0442 \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0435 display-\u0442\u0438ki \u0430\u0441\u0438\u043d\u0445\u0440\u043e\u043d\u043d\u043e."));
            addBoolean(entryBuilder, tickCategory, tr("Force Done Block Animate Tick", "\u041f\u0440\u0438\u043d\u0443\u0434\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0437\u0430\u0432\u0435\u0440\u0448\u0430\u0442\u044c \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u044e block entity"), OptimizerConfig.FORCE_DONE_BLOCK_ANIMATE_TICK, v -> OptimizerConfig.FORCE_DONE_BLOCK_ANIMATE_TICK = v,
                tr("Completes pending animation ticks even under pressure.", "\u0414\u043e\u0437\u0430\u0432\u0435\u0440\u0448\u0430\u0435\u0442 \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0435 \u0442\u0438\u043a\u0438 \u0434\u0430\u0436\u0435 \u043f\u0440\u0438 \u043f\u0435\u0440\u0435\u0433\u0440\u0443\u0437\u043a\u0435."));
            addBoolean(entryBuilder, tickCategory, tr("Force Done Particle Tick", "\u041f\u0440\u0438\u043d\u0443\u0434\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0437\u0430\u0432\u0435\u0440\u0448\u0430\u0442\u044c \u0442\u0438\u043a \u0447\u0430\u0441\u0442\u0438\u0446"), OptimizerConfig.FORCE_DONE_PARTICLE_TICK, v -> OptimizerConfig.FORCE_DONE_PARTICLE_TICK = v,
                tr("Completes particle tick tasks even if cancellation happens.", "\u0414\u043e\u0437\u0430\u0432\u0435\u0440\u0448\u0430\u0435\u0442 \u0437\u0430\u0434\u0430\u0447\u0438 \u0442\u0438\u043a\u0430 \u0447\u0430\u0441\u0442\u0438\u0446 \u043f\u0440\u0438 \u043e\u0442\u043c\u0435\u043d\u0430\u0445."));
            addBoolean(entryBuilder, tickCategory, tr("Suppress ConcurrentModificationException", "\u041f\u043e\u0434\u0430\u0432\u043b\u044f\u0442\u044c ConcurrentModificationException"), OptimizerConfig.SUPPRESS_CME, v -> OptimizerConfig.SUPPRESS_CME = v,
                tr("Suppresses noisy CME bursts from external mods.", "\u041f\u043e\u0434\u0430\u0432\u043b\u044f\u0435\u0442 \u0432\u0441\u043f\u043b\u0435\u0441\u043a\u0438 CME \u043e\u0442 \u0441\u0442\u043e\u0440\u043e\u043d\u043d\u0438\u0445 \u043c\u043e\u0434\u043e\u0432."));
            // Reset default 5 with a range of 1 to 256, so the field cannot save zero or a
            // negative rate.
            addInt(entryBuilder, tickCategory, tr("Tick Failure Threshold / sec", "\u041f\u043e\u0440\u043e\u0433 \u043e\u0448\u0438\u0431\u043e\u043a \u0442\u0438\u043a\u0430 / \u0441\u0435\u043a"), OptimizerConfig.TICK_FAILURE_PER_SECOND_THRESHOLD, 5, 1, 256, v -> OptimizerConfig.TICK_FAILURE_PER_SECOND_THRESHOLD = v,
                tr("Error rate threshold before escalation.", "\u041f\u043e\u0440\u043e\u0433 \u0447\u0430\u0441\u0442\u043e\u0442\u044b \u043e\u0448\u0438\u0431\u043e\u043a \u0434\u043e \u044d\u0441\u043a\u0430\u043b\u0430\u0446\u0438\u0438."));
            // The enum class is passed so the selector is built for TickMode, and INTERRUPTIBLE is
            // what reset restores. This entry and the next share that type and default but write
            // different fields.
            addEnum(entryBuilder, tickCategory, tr("Particle Tick Mode", "\u0420\u0435\u0436\u0438\u043c \u0442\u0438\u043a\u0430 \u0447\u0430\u0441\u0442\u0438\u0446"), TickMode.class, OptimizerConfig.PARTICLE_TICK_MODE, TickMode.INTERRUPTIBLE, v -> OptimizerConfig.PARTICLE_TICK_MODE = v,
                tr("Selects async/sync completion behavior for particle ticks.", "\u0412\u044b\u0431\u0438\u0440\u0430\u0435\u0442 \u0440\u0435\u0436\u0438\u043c async/sync \u0438 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f \u0442\u0438\u043a\u0430 \u0447\u0430\u0441\u0442\u0438\u0446."));
            addEnum(entryBuilder, tickCategory, tr("Animation Tick Mode", "\u0420\u0435\u0436\u0438\u043c \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0445 \u0442\u0438\u043a\u043e\u0432"), TickMode.class, OptimizerConfig.ANIMATION_TICK_MODE, TickMode.INTERRUPTIBLE, v -> OptimizerConfig.ANIMATION_TICK_MODE = v,
                tr("Selects async/sync behavior for animation ticks.", "\u0412\u044b\u0431\u0438\u0440\u0430\u0435\u0442 \u0440\u0435\u0436\u0438\u043c async/sync \u0434\u043b\u044f \u0430\u043d\u0438\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0445 \u0442\u0438\u043a\u043e\u0432."));

            // DELAYED is what resetting this selector restores.
            addEnum(entryBuilder, renderingCategory, tr("Particle Rendering Mode", "\u0420\u0435\u0436\u0438\u043c \u0440\u0435\u043d\u0434\u0435\u0440\u0430 \u0447\u0430\u0441\u0442\u0438\u0446"), RenderingMode.class, OptimizerConfig.PARTICLE_RENDERING_MODE, RenderingMode.DELAYED, v -> OptimizerConfig.PARTICLE_RENDERING_MODE = v,
                tr("Switches between sync, delayed async and compatibility render paths.", "\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u0435\u0442 sync, \u043e\u0442\u043b\u043e\u0436\u0435\u043d\u043d\u044b\u0439 async \u0438 compatibility \u043f\u0443\u0442\u0438 \u0440\u0435\u043d\u0434\u0435\u0440\u0430."));
            // ASYNC_SPHERE is what resetting this selector restores.
            addEnum(entryBuilder, renderingCategory, tr("Particle Culling Mode", "\u0420\u0435\u0436\u0438\u043c \u043e\u0442\u0441\u0435\u0447\u0435\u043d\u0438\u044f \u0447\u0430\u0441\u0442\u0438\u0446"), ParticleCullingMode.class, OptimizerConfig.PARTICLE_CULLING_MODE, ParticleCullingMode.ASYNC_SPHERE, v -> OptimizerConfig.PARTICLE_CULLING_MODE = v,
                tr("Controls visibility culling strategy.", "\u0423\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442 \u0441\u0442\u0440\u0430\u0442\u0435\u0433\u0438\u0435\u0439 \u043e\u0442\u0441\u0435\u0447\u0435\u043d\u0438\u044f \u0432\u0438\u0434\u0438\u043c\u043e\u0441\u0442\u0438."));
            addBoolean(entryBuilder, renderingCategory, tr("Cull Weathers", "\u041e\u0442\u0441\u0435\u0447\u0435\u043d\u0438\u0435 \u043f\u043e\u0433\u043e\u0434\u043d\u044b\u0445 \u044d\u0444\u0444\u0435\u043a\u0442\u043e\u0432"), OptimizerConfig.CULL_WEATHERS, v -> OptimizerConfig.CULL_WEATHERS = v,
                tr("Skips expensive weather rendering in constrained frames.", "\u041f\u0440\u043e\u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u0442\u044f\u0436\u0435\u043b\u044b\u0439 \u0440\u0435\u043d\u0434\u0435\u0440 \u043f\u043e\u0433\u043e\u0434\u044b \u043f\u0440\u0438 \u0434\u0435\u0444\u0438\u0446\u0438\u0442\u0435 \u0431\u044e\u0434\u0436\u0435\u0442\u0430."));
            addBoolean(entryBuilder, renderingCategory, tr("Render Weather Async", "\u0410\u0441\u0438\u043d\u0445\u0440\u043e\u043d\u043d\u044b\u0439 \u0440\u0435\u043d\u0434\u0435\u0440 \u043f\u043e\u0433\u043e\u0434\u044b"), OptimizerConfig.RENDER_WEATHER_ASYNC, v -> OptimizerConfig.RENDER_WEATHER_ASYNC = v,
                tr("Allows asynchronous weather render extraction.", "\u0420\u0430\u0437\u0440\u0435\u0448\u0430\u0435\u0442 \u0430\u0441\u0438\u043d\u0445\u0440\u043e\u043d\u043d\u0443\u044e \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0443 \u0440\u0435\u043d\u0434\u0435\u0440\u0430 \u043f\u043e\u0433\u043e\u0434\u044b."));
            // Reset default 20, range 1 to 256, the same bounds as the tick threshold but a higher
            // default.
            addInt(entryBuilder, renderingCategory, tr("Render Failure Threshold / sec", "\u041f\u043e\u0440\u043e\u0433 \u043e\u0448\u0438\u0431\u043e\u043a \u0440\u0435\u043d\u0434\u0435\u0440\u0430 / \u0441\u0435\u043a"), OptimizerConfig.RENDER_FAILURE_PER_SECOND_THRESHOLD, 20, 1, 256, v -> OptimizerConfig.RENDER_FAILURE_PER_SECOND_THRESHOLD = v,
                tr("Error rate threshold for render path issues.", "\u041f\u043e\u0440\u043e\u0433 \u0447\u0430\u0441\u0442\u043e\u0442\u044b \u043e\u0448\u0438\u0431\u043e\u043a \u0434\u043b\u044f \u043f\u0440\u043e\u0431\u043b\u0435\u043c \u0440\u0435\u043d\u0434\u0435\u0440\u0430."));

            // Both rain selectors use RainEffect. This one resets to STATIONARY; the Create one
            // further down resets to ALWAYS.
            addEnum(entryBuilder, compatCategory, tr("Valkyrien Skies Rain Effect", "\u042d\u0444\u0444\u0435\u043a\u0442 \u0434\u043e\u0436\u0434\u044f Valkyrien Skies"), RainEffect.class, OptimizerConfig.VALKYRIEN_SKIES_RAIN_EFFECT, RainEffect.STATIONARY, v -> OptimizerConfig.VALKYRIEN_SKIES_RAIN_EFFECT = v,
                tr("Controls rain behavior around moving ships.", "\u0423\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442 \u043f\u043e\u0432\u0435\u0434\u0435\u043d\u0438\u0435\u043c \u0434\u043e\u0436\u0434\u044f \u0432\u043e\u043a\u0440\u0443\u0433 \u0434\u0432\u0438\u0436\u0443\u0449\u0438\u0445\u0441\u044f \u043a\u043e\u0440\u0430\u0431\u043b\u0435\u0439."));
            addBoolean(entryBuilder, compatCategory, tr("Valkyrien Skies Fix Particle Lights", "\u0424\u0438\u043a\u0441 \u043e\u0441\u0432\u0435\u0449\u0435\u043d\u0438\u044f \u0447\u0430\u0441\u0442\u0438\u0446 \u0434\u043b\u044f Valkyrien Skies"), OptimizerConfig.VALKYRIEN_SKIES_FIX_PARTICLE_LIGHTS, v -> OptimizerConfig.VALKYRIEN_SKIES_FIX_PARTICLE_LIGHTS = v,
                tr("Fixes particle light mismatch near VS structures.", "\u0418\u0441\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442 \u0440\u0430\u0441\u0441\u0438\u043d\u0445\u0440\u043e\u043d \u0441\u0432\u0435\u0442\u0430 \u0447\u0430\u0441\u0442\u0438\u0446 \u0443 \u0441\u0442\u0440\u0443\u043a\u0442\u0443\u0440 VS."));
            addEnum(entryBuilder, compatCategory, tr("Create Rain Effect", "\u042d\u0444\u0444\u0435\u043a\u0442 \u0434\u043e\u0436\u0434\u044f Create"), RainEffect.class, OptimizerConfig.CREATE_RAIN_EFFECT, RainEffect.ALWAYS, v -> OptimizerConfig.CREATE_RAIN_EFFECT = v,
                tr("Controls rain compatibility behavior for Create.", "\u0423\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442 \u0441\u043e\u0432\u043c\u0435\u0441\u0442\u0438\u043c\u043e\u0441\u0442\u044c\u044e \u0434\u043e\u0436\u0434\u044f \u0434\u043b\u044f Create."));

            // build is called last, after every entry has been added. Its result is cast to
            // class_437, and a ClassCastException here is also handled by the catch below.
            return (class_437) invoke(builder, "build");
        } catch (Throwable t) {
            // The catch takes Throwable, so linkage errors such as NoClassDefFoundError are logged
            // and wrapped as well, not only reflective exceptions.
            OptimizerLog.error("Failed to open ClothConfig settings screen", t);
            throw new RuntimeException("Failed to open ClothConfig screen. Ensure cloth-config is installed.", t);
        }
    }

    /**
     * Chains startBooleanToggle, setDefaultValue, setSaveConsumer, an optional setTooltip, then
     * build and addEntry. The default is the same current value, so resetting a toggle restores
     * what it held when the screen opened rather than a fixed default. The boolean is boxed to
     * Boolean for reflection, and isPrimitiveCompatible lets that box match a boolean parameter.
     */
    private static void addBoolean(Object entryBuilder, Object category, class_2561 label, boolean value, Consumer<Boolean> consumer, class_2561 tooltip) {
        Object toggle = invoke(entryBuilder, "startBooleanToggle", label, value);
        invoke(toggle, "setDefaultValue", value);
        // The consumer is not run here; it only writes its OptimizerConfig field when the screen
        // saves, before the saving runnable runs.
        invoke(toggle, "setSaveConsumer", consumer);
        // The tooltip array is wrapped so it is passed as a single varargs argument
        invokeIfPresent(toggle, "setTooltip", new Object[]{new class_2561[]{tooltip}});
        // build runs first because its result is the argument to addEntry; addEntry is then
        // resolved against the runtime class of the category object.
        invoke(category, "addEntry", invoke(toggle, "build"));
    }

    /**
     * Unlike addBoolean, this takes a fixed reset default plus min and max. The ints are boxed to
     * Integer, which isPrimitiveCompatible accepts for both int and long parameters.
     */
    private static void addInt(Object entryBuilder, Object category, class_2561 label, int value, int defaultValue, int min, int max, Consumer<Integer> consumer, class_2561 tooltip) {
        Object field = invoke(entryBuilder, "startIntField", label, value);
        invoke(field, "setDefaultValue", defaultValue);
        // setMin and setMax each get their own bound from the caller, so every integer entry
        // carries its own range.
        invoke(field, "setMin", min);
        invoke(field, "setMax", max);
        invoke(field, "setSaveConsumer", consumer);
        // setTooltip goes through invokeIfPresent, so if no matching method exists the entry is
        // still built, only without a tooltip, instead of failing the whole screen.
        invokeIfPresent(field, "setTooltip", new Object[]{new class_2561[]{tooltip}});
        invoke(category, "addEntry", invoke(field, "build"));
    }

    /**
     * The Enum bound restricts callers to enum types. The enum class and the current value both go
     * to startEnumSelector, and a null value still matches there because isCompatibleParameter
     * accepts null for any reference parameter.
     */
    private static <T extends Enum<T>> void addEnum(Object entryBuilder, Object category, class_2561 label, Class<T> enumClass, T value, T defaultValue, Consumer<T> consumer, class_2561 tooltip) {
        Object field = invoke(entryBuilder, "startEnumSelector", label, enumClass, value);
        invoke(field, "setDefaultValue", defaultValue);
        invoke(field, "setSaveConsumer", consumer);
        invokeIfPresent(field, "setTooltip", new Object[]{new class_2561[]{tooltip}});
        invoke(category, "addEntry", invoke(field, "build"));
    }

    /**
     * Returns a class_2561 made by method_43470 from exactly one of the two strings. For example,
     * with UI_LANGUAGE set to EN_US the first text is returned whatever the game language is.
     */
    private static class_2561 tr(String enText, String ruText) {
        // The field is read on every call, so each label reflects the setting at the time it is
        // built.
        UiLanguage language = OptimizerConfig.UI_LANGUAGE;
        if (language == UiLanguage.EN_US) {
            return class_2561.method_43470(enText);
        }
        if (language == UiLanguage.RU_RU) {
            return class_2561.method_43470(ruText);
        }
        // This branch covers AUTO and any other UiLanguage value, and it uses the game's language.
        // Lowercasing makes a code such as "RU_ru" still start with "ru", so the second text is
        // picked. Any code that is not Russian gets the first text.
        String tag = class_310.method_1551().method_1526().method_4669().toLowerCase(Locale.ROOT);
        return tag.startsWith("ru") ? class_2561.method_43470(ruText) : class_2561.method_43470(enText);
    }

    /**
     * Calls a static method by passing a null receiver. Lookup failures and exceptions thrown by
     * the called method, which arrive as InvocationTargetException, are wrapped in
     * RuntimeException. Errors are not Exceptions, so they pass through unwrapped.
     */
    private static Object invokeStatic(Class<?> clazz, String methodName, Object... args) {
        try {
            Method method = findMethod(clazz, methodName, args);
            // setAccessible is needed because findMethod can return non-public methods from
            // getDeclaredMethods. If access is refused, the exception is caught and wrapped like
            // any other.
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The method is looked up on the target's runtime class, not on a declared type, so it
     * resolves against whatever class the builder actually returned. A null target throws inside
     * the try and is wrapped.
     */
    private static Object invoke(Object target, String methodName, Object... args) {
        try {
            Method method = findMethod(target.getClass(), methodName, args);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Catches Throwable, so both a missing method and any failure inside the called method are
     * ignored silently. The return value is discarded, which makes it usable only for optional
     * setters.
     */
    private static void invokeIfPresent(Object target, String methodName, Object... args) {
        try {
            Method method = findMethod(target.getClass(), methodName, args);
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (Throwable ignored) {
        }
    }

    // Lower score wins: primitive and specific parameters are preferred over Object ones
    private static int methodScore(Method method) {
        // Each parameter adds to the score: a primitive gives -2, Object gives +2 and any other
        // type -1. For example, setDefaultValue(boolean) scores -2 and setDefaultValue(Object)
        // scores +2, so the primitive overload is chosen.
        int score = 0;
        for (Class<?> param : method.getParameterTypes()) {
            if (param.isPrimitive()) score -= 2;
            else if (param == Object.class) score += 2;
            else score -= 1;
        }
        // A method with no parameters scores 0.
        return score;
    }

    /**
     * Collects every method whose name, arity and parameter types accept the given arguments and
     * returns the one with the lowest methodScore. It throws IllegalArgumentException when none
     * match, which the invoke helpers wrap or, in invokeIfPresent, ignore.
     */
    private static Method findMethod(Class<?> clazz, String methodName, Object... args) {
        List<Method> matches = new ArrayList<>();
        // getMethods covers public methods, including inherited ones; getDeclaredMethods below
        // adds the class's own non-public ones. A public method declared on the class can appear
        // in both lists, which does not change which method is picked.
        for (Method method : clazz.getMethods()) {
            if (isCompatibleMethod(method, methodName, args)) matches.add(method);
        }
        for (Method method : clazz.getDeclaredMethods()) {
            if (isCompatibleMethod(method, methodName, args)) matches.add(method);
        }
        if (matches.isEmpty()) {
            // The message ends with the method name and argument count, for example #setTooltip/1
            // for a single tooltip-array argument.
            throw new IllegalArgumentException("Compatible method not found: " + clazz.getName() + "#" + methodName + "/" + args.length);
        }
        // List.sort is stable, so methods with equal scores keep the order they were found in,
        // with getMethods results ahead of getDeclaredMethods ones.
        matches.sort(Comparator.comparingInt(ClothConfigIntegration::methodScore));
        return matches.get(0);
    }

    /**
     * Arity must match exactly and varargs are not expanded, because a varargs parameter is just
     * an array type here. That is why callers wrap the tooltip array as one element of an Object
     * array.
     */
    private static boolean isCompatibleMethod(Method method, String methodName, Object... args) {
        if (!method.getName().equals(methodName)) return false;
        Class<?>[] params = method.getParameterTypes();
        if (params.length != args.length) return false;
        for (int i = 0; i < params.length; i++) {
            if (!isCompatibleParameter(params[i], args[i])) return false;
        }
        return true;
    }

    /**
     * A null argument matches any reference parameter but never a primitive one. A non-null
     * argument goes through isPrimitiveCompatible for primitive parameters and through
     * isAssignableFrom otherwise, so a lambda's runtime class matches a Consumer parameter because
     * it implements Consumer.
     */
    private static boolean isCompatibleParameter(Class<?> paramType, Object arg) {
        if (arg == null) {
            return !paramType.isPrimitive();
        }
        Class<?> argClass = arg.getClass();
        if (paramType.isPrimitive()) {
            return isPrimitiveCompatible(paramType, argClass);
        }
        return paramType.isAssignableFrom(argClass);
    }

    /**
     * Maps a primitive parameter to the boxed classes it accepts. boolean, int, byte and char take
     * only their own wrapper; long also takes Integer; float and double take either Float or
     * Double; short also takes Byte.
     */
    private static boolean isPrimitiveCompatible(Class<?> paramType, Class<?> argClass) {
        if (paramType == boolean.class) return argClass == Boolean.class;
        if (paramType == int.class) return argClass == Integer.class;
        if (paramType == long.class) return argClass == Long.class || argClass == Integer.class;
        if (paramType == float.class) return argClass == Float.class || argClass == Double.class;
        if (paramType == double.class) return argClass == Double.class || argClass == Float.class;
        if (paramType == short.class) return argClass == Short.class || argClass == Byte.class;
        if (paramType == byte.class) return argClass == Byte.class;
        if (paramType == char.class) return argClass == Character.class;
        // Any other primitive, such as void, matches no argument.
        return false;
    }
}
