/*
 * Holds one volatile flag that beginWeather and markWeatherEnabled set and reset clears.
 * shouldRenderRain and shouldRenderSnow both return that flag, so rain and snow switch together.
 */
package org.example.particleoptimizer.async;

/**
 * Tracks whether weather rendering is enabled.
 * <p>
 * The remaining weather-task hooks are no-ops.
 */
public final class WeatherRenderer {
    private static volatile boolean weatherEnabled;

    private WeatherRenderer() {}

    public static void beginWeather() {
        weatherEnabled = true;
    }

    public static void endRain(Object ignored) {
        // no-op
    }

    public static void endSnow(Object ignored) {
        // no-op
    }

    public static void waitForWeatherTask() {
        // no-op
    }

    /**
     * AsyncRenderer.reset calls this, so the flag stays false until beginWeather or
     * markWeatherEnabled runs again.
     */
    public static void reset() {
        weatherEnabled = false;
    }

    public static boolean shouldRenderRain() {
        return weatherEnabled;
    }

    public static boolean shouldRenderSnow() {
        return weatherEnabled;
    }

    public static void markWeatherEnabled() {
        weatherEnabled = true;
    }
}
