// Stand-in for Minecraft's camera render state, not served here; the mod only passes it on.
package net.minecraft;

public class class_12075 {
}
