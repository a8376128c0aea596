/*
 * Contract that lets an implementing type supply its class_2561 value through getComponent.
 */
package org.example.particleoptimizer.async.util;

import net.minecraft.class_2561;

public interface TranslatableEnum {
    class_2561 getComponent();
}
