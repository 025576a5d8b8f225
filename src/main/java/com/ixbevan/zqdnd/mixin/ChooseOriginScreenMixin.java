/*
 * Injects at the start of the Origins choose screen's openNextLayerScreen to tell the client code
 * that origin selection has begun.
 */
package com.ixbevan.zqdnd.mixin;

import com.ixbevan.zqdnd.client.ZqDndClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap = false makes the target and method names apply as written, and priority 1100 orders this
 * mixin against others on the same class.
 */
@Mixin(targets = "io.github.apace100.origins.screen.ChooseOriginScreen", remap = false, priority = 1100)
public abstract class ChooseOriginScreenMixin {
    @Inject(method = "openNextLayerScreen", at = @At("HEAD"), remap = false, require = 1)
    private void zqDnd$markOriginSelectionStarted(CallbackInfo ci) {
        ZqDndClient.markOriginSelectionStarted();
    }
}
