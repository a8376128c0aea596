// Stand-in for Minecraft's submit node collector, not served here; the mod only passes it on.
package net.minecraft;

public interface class_11659 {
}
