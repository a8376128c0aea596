// Stand-in for Minecraft's ChunkSectionPos, not served here; the mod only passes it on.
package net.minecraft;

public class class_4076 {
}
