// Stand-in for Minecraft's WorldRenderer, not served here: the three calls that the offthread mixin
// targets. Rendering is the game's, so the bodies are empty.
package net.minecraft;

public class class_761 {
    public void method_3295(int x, int y, int z, boolean important) {
    }

    public void method_18146(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    public void method_8569(int entityId, class_2338 pos, int stage) {
    }
}
