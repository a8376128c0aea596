// Stand-in for Minecraft's ClientChunkManager, not served here: the light-update call that the
// offthread mixin targets. Lighting is the game's, so the body is empty.
package net.minecraft;

public class class_631 {
    public void method_12247(class_1944 type, class_4076 pos) {
    }
}
