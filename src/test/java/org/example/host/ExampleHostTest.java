/*
 * Drives the whole mod through one ExampleHost shared by all tests: ticks, the key press, the
 * settings screen, saving, UI language and the off-thread renderer hook. AsyncTicker,
 * OptimizerConfig and the client are static or shared, so a test's registrations stay behind. The
 * after-each step closes any screen and reloads defaults so that later tests start from known
 * settings.
 */
package org.example.host;

import static org.example.particleoptimizer.async.TestTasks.event;
import static org.example.particleoptimizer.config.OptimizerConfigTest.loadDefaults;
import static org.example.particleoptimizer.config.OptimizerConfigTest.readFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonObject;

import net.minecraft.class_2338;
import net.minecraft.class_437;

import org.example.particleoptimizer.async.AsyncParticleExecutor;
import org.example.particleoptimizer.async.AsyncTicker;
import org.example.particleoptimizer.config.ClothConfigIntegration;
import org.example.particleoptimizer.config.OptimizerConfig;
import org.example.particleoptimizer.config.OptimizerConfigTest;
import org.example.particleoptimizer.config.UiLanguage;
import org.example.particleoptimizer.mixin.offthread.MixinWorldRendererOffThread;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ExampleHostTest {
    private static final String NO_SCREEN = "no screen is open\n";
    private static ExampleHost host;

    @BeforeAll
    static void startTheModAsTheLoaderDoes() throws Exception {
        // Deleting the settings file first makes the later existence check prove that start writes
        // it.
        Files.deleteIfExists(OptimizerConfigTest.FILE);
        host = new ExampleHost();
        host.start();
        assertTrue(Files.exists(OptimizerConfigTest.FILE));
    }

    @AfterEach
    void closeTheScreenAndRestoreDefaults() throws Exception {
        // method_1507(null) runs before loadDefaults; the next test's openSettings expects no
        // screen, since a press is used up while one is open.
        host.client().method_1507(null);
        loadDefaults();
    }

    @Test
    void aTickRunsTheModsWorkAndTheKeyOpensTheSettingsOnce() {
        AtomicInteger events = new AtomicInteger();
        AtomicInteger particleOperations = new AtomicInteger();
        // The event stays registered for the rest of the run, because nothing in the tests removes
        // it.
        AsyncTicker.registerEvent(event(false, 0, events::incrementAndGet));
        AsyncTicker.PARTICLE_OPERATIONS.add(particleOperations::incrementAndGet);
        host.run("tick 1");
        assertEquals(1, events.get());
        assertEquals(1, particleOperations.get());
        assertEquals(NO_SCREEN, host.run("screen"));

        // The press alone opens nothing; the screen appears only once the following tick acts on
        // it.
        host.run("press");
        host.run("tick 1");
        String screen = host.run("screen");
        assertTrue(screen.startsWith("screen: CPO Settings\n"), screen);
        for (String category : List.of("Core", "Particle", "Tick", "Rendering", "Mod Compat")) {
            assertTrue(screen.contains("[CPO Settings - " + category + "]"), category);
        }
        // 29 settings entries across the five categories, counted by their four-space indent in
        // the screen text.
        assertEquals(29, screen.lines().filter(line -> line.startsWith("    ")).count());

        // A press while a screen is open is used up without opening another.
        class_437 open = host.client().field_1755;
        host.run("press");
        host.run("tick 1");
        assertSame(open, host.client().field_1755);
        // save closes the screen as it saves, as the next test confirms without a tick.
        host.run("save");
        host.run("tick 1");
        assertEquals(NO_SCREEN, host.run("screen"));
    }

    @Test
    void savedEditsReachTheSettingsFileWithIntsKeptInBounds() throws Exception {
        openSettings();
        // 999999 is brought down to the field's upper bound of 262144 when it is set, and that
        // bounded value is what save later writes.
        assertEquals("Particle Limit = 262144\n", host.run("set Particle Limit=999999"));
        host.run("set Particle Tick Mode=SYNC");
        host.run("set Suppress ConcurrentModificationException=true");
        host.run("save");
        assertEquals(NO_SCREEN, host.run("screen"));

        JsonObject saved = readFile();
        assertEquals(262144, saved.get("particleLimit").getAsInt());
        assertEquals("SYNC", saved.get("particleTickMode").getAsString());
        assertTrue(saved.get("suppressCME").getAsBoolean());
        // Saving updates the static field as well as the file, so running code sees the change
        // without a reload.
        assertTrue(OptimizerConfig.SUPPRESS_CME);
    }

    @Test
    void savingAutoTuneAppliesThePresetForThisMachine() throws Exception {
        openSettings();
        host.run("set Auto Tune For Device=true");
        host.run("save");
        int processors = Runtime.getRuntime().availableProcessors();
        // The expected preset depends on processor count: 6 or fewer gives 2048, 7 to 10 gives
        // 4096, more gives 8192; 8 processors expect 4096.
        int presetNewParticles = processors <= 6 ? 2048 : processors <= 10 ? 4096 : 8192;
        assertEquals(presetNewParticles, OptimizerConfig.MAX_NEW_PARTICLES_PER_TICK);
        assertEquals(presetNewParticles, readFile().get("maxNewParticlesPerTick").getAsInt());
    }

    @Test
    void labelsAreRussianForRuRuOrForAutoInARussianGame() {
        String russianTitle = "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 CPO";
        try {
            // RU_RU and EN_US fix the labels; AUTO follows the game language, and a language other
            // than ru_ru, here de_de, gets English.
            OptimizerConfig.UI_LANGUAGE = UiLanguage.RU_RU;
            assertEquals(russianTitle, title());
            OptimizerConfig.UI_LANGUAGE = UiLanguage.AUTO;
            host.run("lang ru_ru");
            assertEquals(russianTitle, title());
            OptimizerConfig.UI_LANGUAGE = UiLanguage.EN_US;
            assertEquals("CPO Settings", title());
            OptimizerConfig.UI_LANGUAGE = UiLanguage.AUTO;
            host.run("lang de_de");
            assertEquals("CPO Settings", title());
        } finally {
            // The client is shared, so the game language is set back for the tests that follow.
            host.run("lang en_us");
        }
    }

    @Test
    void rendererCallsFromAParticleThreadRunLaterOnTheClientThread() throws Exception {
        List<Thread> calls = new CopyOnWriteArrayList<>();
        // Records which thread reaches method_3295; the other two overrides do nothing.
        MixinWorldRendererOffThread renderer = new MixinWorldRendererOffThread() {
            @Override
            public void method_3295(int x, int y, int z, boolean important) {
                calls.add(Thread.currentThread());
            }

            @Override
            public void method_18146(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            }

            @Override
            public void method_8569(int entityId, class_2338 pos, int stage) {
            }
        };
        Method injector = MixinWorldRendererOffThread.class.getDeclaredMethod(
                "asyncparticles$scheduleChunkRenderOffThread", int.class, int.class, int.class, boolean.class, CallbackInfo.class);
        injector.setAccessible(true);
        CallbackInfo onWorker = new CallbackInfo("method_3295", true);
        // On a worker thread the hook cancels the call and queues it instead, so calls stays empty
        // after the join.
        AsyncParticleExecutor.submitFuture(() -> {
            try {
                injector.invoke(renderer, 1, 2, 3, true, onWorker);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).join();
        assertTrue(onWorker.isCancelled());
        assertTrue(calls.isEmpty());

        CallbackInfo onClient = new CallbackInfo("method_3295", true);
        // On the test thread, which stands in for the client thread, the hook lets the call
        // through without cancelling.
        injector.invoke(renderer, 1, 2, 3, true, onClient);
        assertFalse(onClient.isCancelled());

        host.run("tick 1");
        // The tick's queued tasks run the deferred call exactly once, on the thread that ticked.
        assertEquals(List.of(Thread.currentThread()), calls);
    }

    private static void openSettings() {
        host.run("press");
        host.run("tick 1");
        assertNotNull(host.client().field_1755);
    }

    private static String title() {
        // A fresh screen is built on each call, so its title reflects UI_LANGUAGE and the game
        // language at that moment.
        return ClothConfigIntegration.createScreen(null).getTitle().getString();
    }
}
