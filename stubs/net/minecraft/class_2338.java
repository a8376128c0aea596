// Stand-in for Minecraft's BlockPos, not served here; the mod only passes it on.
package net.minecraft;

public class class_2338 {
}
