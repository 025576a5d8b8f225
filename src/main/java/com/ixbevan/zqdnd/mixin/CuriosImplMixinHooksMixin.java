/*
 * Lets the mod's own slot matcher approve stacks for Curios slot checks, so the hook returns true
 * for them before Curios's own validity logic runs.
 */
package com.ixbevan.zqdnd.mixin;

import com.ixbevan.zqdnd.ZqDnd;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.mixin.CuriosImplMixinHooks;

@Mixin(value = CuriosImplMixinHooks.class, priority = 1500)
public abstract class CuriosImplMixinHooksMixin {
    /**
     * cancellable = true is needed for setReturnValue; when the matcher declines, the original
     * isStackValid logic runs unchanged.
     */
    @Inject(method = "isStackValid", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void zqDnd$acceptVirtualCurio(SlotContext slotContext, ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // A null context, a null stack or a stack that fails the m_41619_ check falls through to
        // Curios's own decision.
        if (slotContext == null || stack == null || stack.m_41619_()) {
            return;
        }
        if (ZqDnd.matchesCuriosSlot(slotContext, stack)) {
            cir.setReturnValue(true);
        }
    }
}
