// Stand-in for Minecraft's LightType, not served here; the mod only passes it on.
package net.minecraft;

public enum class_1944 {
}
