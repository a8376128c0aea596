// Stand-in for Minecraft's KeyBinding, not served here: counts the presses of its key until they are
// consumed one by one.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class class_304 {
    private static final List<class_304> BINDINGS = new CopyOnWriteArrayList<>();

    private final int keyCode;
    private final AtomicInteger timesPressed = new AtomicInteger();

    public class_304(String translationKey, class_3675.class_307 type, int keyCode, class_11900 category) {
        // translationKey, type and category are dropped here, whereas Minecraft's KeyBinding keeps
        // them for the controls screen and the options file.
        this.keyCode = keyCode;
        BINDINGS.add(this);
    }

    /** True once for each press not yet consumed. */
    public boolean method_1436() {
        return timesPressed.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0;
    }

    /** Host side: one press of the key with this code, seen by every binding on it. */
    public static void press(int keyCode) {
        for (class_304 binding : BINDINGS) {
            if (binding.keyCode == keyCode) {
                binding.timesPressed.incrementAndGet();
            }
        }
    }

    /** Stand-in for KeyBinding.Category. */
    public enum class_11900 {
        field_62556
    }
}
