// Stand-in for Minecraft's Particle, not served here: whether it is alive, and its tick.
package net.minecraft;

public abstract class class_703 {
    /**
     * Both methods are abstract here; Minecraft's Particle gives them bodies.
     */
    public abstract boolean method_3086();

    public abstract void method_3070();
}
