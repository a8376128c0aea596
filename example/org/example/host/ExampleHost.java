/*
 * Runs the mod as a console program. start reads fabric.mod.json and initialises the client
 * entrypoint, which registers the tick handlers, and then run handles each input line. A tick
 * fires the start and end events on the one class_310 instance and then drains its queued tasks,
 * so all client-side mod work runs on the caller's thread. Every command returns its output as
 * text, which lets the tests drive run directly.
 */
package org.example.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;

/**
 * Example host: does the Fabric loader's and the game client's part for the mod, driven by
 * commands on standard input, one a line (tick N, press, lang CODE, screen, set LABEL=VALUE,
 * save, quit).
 */
public final class ExampleHost {
    /** The key code of O. */
    private static final int KEY_O = 79;

    /**
     * The single client given to every tick event; field_1755 holds its open screen, and the tests
     * reach it through client().
     */
    private final class_310 client = new class_310();

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost();
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Lines are trimmed before the quit check and before run, and end of input stops the loop
        // just as quit does.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            System.out.print(host.run(line.trim()));
            System.out.flush();
        }
        // Returning ends the JVM, and the mod's shutdown hook stops the worker pool.
    }

    public class_310 client() {
        return client;
    }

    /** As the loader does: reads fabric.mod.json and initialises its client entrypoint. */
    public void start() throws IOException, ReflectiveOperationException {
        JsonObject mod;
        try (Reader reader = new InputStreamReader(
                ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Only the first class under entrypoints.client is loaded; it needs a no-argument
        // constructor and must be a ClientModInitializer, or start throws.
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
    }

    /** Runs one command and returns what it prints. */
    public String run(String command) {
        // Splits at the first space only, so "set Particle Limit=999999" gives set and "Particle
        // Limit=999999".
        String[] words = command.split(" ", 2);
        try {
            switch (words[0]) {
                case "tick":
                    // With no count one tick runs; zero or a negative count runs none but is still
                    // reported, and a non-number ends in the catch below.
                    int count = words.length > 1 ? Integer.parseInt(words[1].trim()) : 1;
                    for (int i = 0; i < count; i++) {
                        tick();
                    }
                    return "ticked " + count + "\n";
                case "press":
                    class_304.press(KEY_O);
                    return "pressed O\n";
                case "lang":
                    client.method_1526().setLanguage(words[1].trim());
                    return "game language " + client.method_1526().method_4669() + "\n";
                case "screen":
                    return describeScreen();
                case "set":
                    // Splits at the first equals sign; the label is trimmed but the value is not,
                    // and the reply shows getValue, so a value the entry bounds is reported as
                    // kept.
                    String[] pair = words[1].split("=", 2);
                    AbstractConfigListEntry<?> entry = settingsScreen().getEntry(pair[0].trim());
                    entry.setValue(pair[1]);
                    return pair[0].trim() + " = " + entry.getValue() + "\n";
                case "save":
                    settingsScreen().saveAll();
                    return "saved\n";
                // A blank input line arrives here as the empty string and prints nothing.
                case "":
                    return "";
                default:
                    return "unknown command: " + command + "\n";
            }
        } catch (RuntimeException e) {
            // Missing arguments, bad numbers and set or save with no settings screen open all
            // become one error line, so the command loop keeps going.
            return "error: " + e + "\n";
        }
    }

    /** One client tick: its start, its end, then the tasks queued for the client thread. */
    private void tick() {
        // The queued client tasks run after both events, so work queued during either event is
        // done within the same tick.
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        client.runTasks();
    }

    private ClothConfigScreen settingsScreen() {
        if (client.field_1755 instanceof ClothConfigScreen screen) {
            return screen;
        }
        throw new IllegalStateException("no settings screen is open");
    }

    private String describeScreen() {
        if (client.field_1755 == null) {
            return "no screen is open\n";
        }
        // Categories are indented two spaces and entries four, with each tooltip line appended
        // after " - "; the tests count entries by that four-space indent.
        StringBuilder out = new StringBuilder("screen: " + client.field_1755.getTitle().getString() + "\n");
        if (client.field_1755 instanceof ClothConfigScreen screen) {
            for (ConfigCategory category : screen.getCategories()) {
                out.append("  [").append(category.getTitle().getString()).append("]\n");
                for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                    out.append("    ").append(entry.getFieldName().getString()).append(" = ").append(entry.getValue())
                            .append(" (default ").append(entry.getDefaultValue()).append(")");
                    for (class_2561 line : entry.getTooltip()) {
                        out.append(" - ").append(line.getString());
                    }
                    out.append("\n");
                }
            }
        }
        return out.toString();
    }
}
