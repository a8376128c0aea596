/*
 * Tests OptimizerConfig.load() against a JSON file in the config folder under the working
 * directory. Load reads the file into OptimizerConfig's static fields and writes it back when it
 * is missing or unparsable. Because those fields and the file are shared by every test,
 * restoreDefaults runs before and after each one, writing "{}" and loading it. The helpers are
 * public and static so other tests can reset the config the same way.
 */
package org.example.particleoptimizer.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.example.particleoptimizer.async.config.ParticleCullingMode;
import org.example.particleoptimizer.async.config.RainEffect;
import org.example.particleoptimizer.async.config.TickMode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class OptimizerConfigTest {
    /**
     * The relative path resolves against the working directory, the same folder that
     * FabricLoader.getConfigDir() gives here.
     */
    public static final Path FILE = Path.of("config", "chunkparticleoptimizer.json");

    /** Every key missing from the file loads as its default. */
    public static void loadDefaults() throws IOException {
        // Writing the file fails if the config folder does not exist yet, so the folder is created
        // first.
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "{}");
        OptimizerConfig.load();
    }

    public static JsonObject readFile() throws IOException {
        return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
    }

    /**
     * Running both before and after each test means each test starts from defaults and leaves
     * defaults behind for the next one, since the config values are static.
     */
    @BeforeEach
    @AfterEach
    void restoreDefaults() throws IOException {
        loadDefaults();
    }

    @Test
    void theFirstLoadWritesTheDefaults() throws IOException {
        loadDefaults();
        // Deleting the file after loading defaults makes the next load see no file at all, which
        // is the case that must write a full default file.
        Files.delete(FILE);
        OptimizerConfig.load();
        JsonObject saved = readFile();
        assertEquals(16384, saved.get("particleLimit").getAsInt());
        assertEquals("INTERRUPTIBLE", saved.get("particleTickMode").getAsString());
        assertEquals("AUTO", saved.get("uiLanguage").getAsString());
        // Exactly 29 keys are expected; the supplier prints the saved JSON only when the count is
        // wrong.
        assertEquals(29, saved.size(), saved::toString);
    }

    @Test
    void loadRaisesValuesToTheirFloorsAndFallsBackOnUnknownNames() throws IOException {
        Files.writeString(FILE, "{\"particleLimit\": 500, \"tickFailurePerSecondThreshold\": 0,"
                + " \"renderFailurePerSecondThreshold\": -3, \"maxNewParticlesPerTick\": 1,"
                + " \"maxSyncParticlesPerTick\": 1, \"maxEmitterParticlesPerTick\": 1,"
                + " \"particleTickMode\": \"FAST\", \"createRainEffect\": null, \"uiLanguage\": \"DE_DE\","
                + " \"particleCullingMode\": \"ASYNC_AABB\"}");
        // Worked floors: a limit of 500 rises to 1024, thresholds of 0 and -3 rise to 1, and the
        // three per-tick caps of 1 rise to 256, 128 and 64. "FAST" and "DE_DE" are not known names
        // and fall back to INTERRUPTIBLE and AUTO, a null rain effect falls back to ALWAYS, and
        // the valid ASYNC_AABB is kept.
        OptimizerConfig.load();
        assertEquals(1024, OptimizerConfig.PARTICLE_LIMIT);
        assertEquals(1, OptimizerConfig.TICK_FAILURE_PER_SECOND_THRESHOLD);
        assertEquals(1, OptimizerConfig.RENDER_FAILURE_PER_SECOND_THRESHOLD);
        assertEquals(256, OptimizerConfig.MAX_NEW_PARTICLES_PER_TICK);
        assertEquals(128, OptimizerConfig.MAX_SYNC_PARTICLES_PER_TICK);
        assertEquals(64, OptimizerConfig.MAX_EMITTER_PARTICLES_PER_TICK);
        assertEquals(TickMode.INTERRUPTIBLE, OptimizerConfig.PARTICLE_TICK_MODE);
        assertEquals(RainEffect.ALWAYS, OptimizerConfig.CREATE_RAIN_EFFECT);
        assertEquals(UiLanguage.AUTO, OptimizerConfig.UI_LANGUAGE);
        assertEquals(ParticleCullingMode.ASYNC_AABB, OptimizerConfig.PARTICLE_CULLING_MODE);
    }

    @Test
    void anUnparsableFileIsRewritten() throws IOException {
        // The JSON is cut off mid-value. The check then compares the rewritten file with whatever
        // limit load left in memory.
        Files.writeString(FILE, "{ \"particleLimit\": ");
        OptimizerConfig.load();
        assertEquals(OptimizerConfig.PARTICLE_LIMIT, readFile().get("particleLimit").getAsInt());
    }

    @Test
    void autoTuneOnLoadAppliesThePresetForThisMachine() throws IOException {
        Files.writeString(FILE, "{\"autoTuneForDevice\": true, \"particleLimit\": 2000, \"maxNewParticlesPerTick\": 300}");
        // The file's 2000 and 300 must be overridden by the preset when autoTuneForDevice is true.
        OptimizerConfig.load();
        int processors = Runtime.getRuntime().availableProcessors();
        // Worked tiers: 4 processors give 8192 and 2048, 8 give 16384 and 4096, and 16 give 32768
        // and 8192. ALWAYS_GREEN_PROFILE is expected true up to 10 processors.
        assertEquals(processors <= 6 ? 8192 : processors <= 10 ? 16384 : 32768, OptimizerConfig.PARTICLE_LIMIT);
        assertEquals(processors <= 6 ? 2048 : processors <= 10 ? 4096 : 8192, OptimizerConfig.MAX_NEW_PARTICLES_PER_TICK);
        assertEquals(processors <= 10, OptimizerConfig.ALWAYS_GREEN_PROFILE);
    }
}
