// Stand-in for the Fabric API's KeyBindingHelper, not served here. The binding listens to its key from
// its construction on, so registering only hands it back.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        // There is no duplicate check here; Fabric throws when a binding is registered twice.
        return keyBinding;
    }
}
