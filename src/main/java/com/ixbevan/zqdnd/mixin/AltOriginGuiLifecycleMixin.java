/*
 * Hooks the client's screen-change method so that each switch tells the client code whether the
 * screen being left and the screen being opened are origin selection screens.
 */
package com.ixbevan.zqdnd.mixin;

import com.ixbevan.zqdnd.attribute.OriginsBridge;
import com.ixbevan.zqdnd.client.ZqDndClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class AltOriginGuiLifecycleMixin {
    /**
     * HEAD runs before the new screen replaces the old one, so f_91080_ still holds the outgoing
     * screen; require = 1 makes mixin application fail if this injection finds no target.
     */
    @Inject(method = "m_91152_", at = @At("HEAD"), remap = false, require = 1)
    private void zqDnd$onScreenChange(Screen nextScreen, CallbackInfo ci) {
        Minecraft minecraft = (Minecraft) (Object) this;
        Screen current = minecraft.f_91080_;
        boolean currentOrigin = OriginsBridge.isOriginSelectionScreen(current);
        boolean nextOrigin = OriginsBridge.isOriginSelectionScreen(nextScreen);
        ZqDndClient.onOriginScreenTransition(currentOrigin, nextOrigin);
    }
}
