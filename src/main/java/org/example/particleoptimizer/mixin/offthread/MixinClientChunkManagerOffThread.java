/*
 * Intercepts calls to method_12247 on class_631 from the particle thread, cancels them, and queues
 * the same call with the same type and pos through ThreadUtil.enqueueClientTask. Calls from any
 * other thread run the original method unchanged.
 */
package org.example.particleoptimizer.mixin.offthread;

import net.minecraft.class_1944;
import net.minecraft.class_4076;
import net.minecraft.class_631;

import org.example.particleoptimizer.async.util.ThreadUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_631.class, priority = 500)
public abstract class MixinClientChunkManagerOffThread {
    @Shadow public abstract void method_12247(class_1944 type, class_4076 pos);

    @Inject(method = "method_12247", at = @At("HEAD"), cancellable = true)
    private void asyncparticles$onLightUpdateOffThread(class_1944 type, class_4076 pos, CallbackInfo ci) {
        if (ThreadUtil.isOnParticleThread()) {
            ci.cancel();
            // The queued re-call goes through this injector again, so it only reaches the original
            // body if the thread running the task is not the particle thread.
            ThreadUtil.enqueueClientTask(() -> this.method_12247(type, pos));
        }
    }
}
