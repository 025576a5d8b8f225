/*
 * After the Origins wait screen's openSelection finishes, queues the mod's ability GUI when no
 * client screen is open.
 */
package com.ixbevan.zqdnd.mixin;

import com.ixbevan.zqdnd.client.ZqDndClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "io.github.apace100.origins.screen.WaitForNextLayerScreen", remap = false, priority = 1100)
public abstract class WaitForNextLayerScreenMixin {
    @Inject(method = "openSelection", at = @At("TAIL"), remap = false, require = 1)
    private void zqDnd$onOriginSelectionFinished(CallbackInfo ci) {
        // At TAIL, a null current screen means openSelection opened nothing further; if another
        // selection screen is showing, nothing is queued.
        if (Minecraft.m_91087_().f_91080_ == null) {
            ZqDndClient.queueDndAbilityGuiAfterOriginSelection();
        }
    }
}
