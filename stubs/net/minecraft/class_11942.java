// Stand-in for Minecraft's particle submittable, not served here: the two calls the mod forwards.
package net.minecraft;

public interface class_11942 {
    void submit(class_11659 submitNodeCollector, class_12075 cameraState);

    void method_74316();
}
