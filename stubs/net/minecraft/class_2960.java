// Stand-in for Minecraft's Identifier, not served here: a namespace and a path, usable as a map key.
package net.minecraft;

/**
 * Any strings are accepted here, while Minecraft's Identifier throws on invalid characters.
 */
public record class_2960(String namespace, String path) {
}
