package com.ixbevan.zqdnd.mixin;

import com.ixbevan.zqdnd.engine.SureShotAccessoryHooks;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityHurtMixin {
    /**
     * HEAD and RETURN wrap every hurt call, so each beforeHurt is paired with one afterHurt on the
     * same thread.
     */
    @Inject(method = "m_6469_", at = @At("HEAD"), remap = false, require = 1)
    private void zqDnd$beforeHurt(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        SureShotAccessoryHooks.beforeHurt((LivingEntity) (Object) this, source, amount);
    }

    /**
     * RETURN sees the value hurt returns, which afterHurt reads as whether the hit was accepted.
     */
    @Inject(method = "m_6469_", at = @At("RETURN"), remap = false, require = 1)
    private void zqDnd$afterHurt(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        SureShotAccessoryHooks.afterHurt((LivingEntity) (Object) this, cir.getReturnValueZ());
    }
}
