/*
 * Defers three class_761 methods when they are called from the particle thread: method_3295,
 * method_18146 and method_8569. Each head injector cancels the call and queues an identical call
 * through ThreadUtil.enqueueClientTask, with the arguments captured in a lambda. Calls from other
 * threads reach the original bodies. The shadows exist so the lambdas can call the target methods
 * again.
 */
package org.example.particleoptimizer.mixin.offthread;

import net.minecraft.class_2338;
import net.minecraft.class_761;

import org.example.particleoptimizer.async.util.ThreadUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_761.class, priority = 500)
public abstract class MixinWorldRendererOffThread {
    @Shadow public abstract void method_3295(int x, int y, int z, boolean important);
    @Shadow public abstract void method_18146(int minX, int minY, int minZ, int maxX, int maxY, int maxZ);
    @Shadow public abstract void method_8569(int entityId, class_2338 pos, int stage);

    @Inject(method = "method_3295", at = @At("HEAD"), cancellable = true)
    private void asyncparticles$scheduleChunkRenderOffThread(int x, int y, int z, boolean important, CallbackInfo ci) {
        if (ThreadUtil.isOnParticleThread()) {
            ci.cancel();
            // This re-call, like those in the other two injectors, passes through its injector
            // again and only runs the original body if the task's thread is not the particle
            // thread.
            ThreadUtil.enqueueClientTask(() -> this.method_3295(x, y, z, important));
        }
    }

    @Inject(method = "method_18146", at = @At("HEAD"), cancellable = true)
    private void asyncparticles$scheduleBlockRendersOffThread(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, CallbackInfo ci) {
        if (ThreadUtil.isOnParticleThread()) {
            ci.cancel();
            ThreadUtil.enqueueClientTask(() -> this.method_18146(minX, minY, minZ, maxX, maxY, maxZ));
        }
    }

    @Inject(method = "method_8569", at = @At("HEAD"), cancellable = true)
    private void asyncparticles$setBlockBreakingInfoOffThread(int entityId, class_2338 pos, int stage, CallbackInfo ci) {
        if (ThreadUtil.isOnParticleThread()) {
            ci.cancel();
            // The lambda captures the pos reference and not a copy, so the queued call sees that
            // object's state at run time.
            ThreadUtil.enqueueClientTask(() -> this.method_8569(entityId, pos, stage));
        }
    }
}
