/*
 * Packs float colour channels into 0–255 integers before passing them to a class_4588 consumer,
 * and returns whatever that consumer call returns.
 */
package org.example.particleoptimizer.async.util;

import net.minecraft.class_3532;
import net.minecraft.class_4588;

public final class VertexHelper {

    private VertexHelper() {
    }

    public static class_4588 setColor(
            class_4588 consumer,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Each channel is passed through method_15363 with bounds 0.0 and 1.0, scaled by 255 and
        // truncated toward zero, so 0.5 gives 127.5, which becomes 127.
        int r = (int) (class_3532.method_15363(red, 0.0f, 1.0f) * 255.0f);
        int g = (int) (class_3532.method_15363(green, 0.0f, 1.0f) * 255.0f);
        int b = (int) (class_3532.method_15363(blue, 0.0f, 1.0f) * 255.0f);
        int a = (int) (class_3532.method_15363(alpha, 0.0f, 1.0f) * 255.0f);
        return consumer.method_1336(r, g, b, a);
    }
}
