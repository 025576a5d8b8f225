/*
 * Injects at the start of another mod's custom critical damage handler and passes qualifying hurt
 * events to the rule engine. The event must be present, uncancelled and pass the level check, and
 * its damage source must name a server player. The bridge then confirms that the event is one of
 * that mod's custom criticals. The custom-critical trigger fires first, and the critical-and-jump
 * trigger follows only when a matching vanilla critical is also reported for the same player and
 * victim.
 */
package com.ixbevan.zqdnd.mixin;

import com.ixbevan.zqdnd.engine.NativeTriggerBridge;
import com.ixbevan.zqdnd.engine.RuleEngineAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "pers.roinflam.battlecorrection.attributes.AttributeCustomCriticalDamage", remap = false)
public abstract class BattleCorrectionCriticalHitMixin {
    /**
     * require = 0 lets loading go on without error if the handler method is absent, and the plugin
     * only applies this mixin when that mod is loaded.
     */
    @Inject(method = "onLivingHurt", at = @At("HEAD"), remap = false, require = 0)
    private static void zqDnd$bridgeCustomCritical(LivingHurtEvent event, CallbackInfo ci) {
        // Returning early leaves the other mod's handler to run as usual, because this injection
        // never cancels it.
        if (event == null || event.getEntity().m_9236_().m_5776_() || event.isCanceled()) {
            return;
        }
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof Player) || !(attacker instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (!NativeTriggerBridge.isBattleCorrectionCustomCritical(event)) {
            return;
        }

        // This always fires once the checks pass, whether or not a vanilla critical also happened
        // on this hit.
        RuleEngineAccess.triggerCustomCriticalHit(serverPlayer, event, event.getEntity());
        // The second trigger depends on consumeMatchingVanillaCritical returning true for this
        // player and victim, so one hit can fire both triggers.
        if (NativeTriggerBridge.consumeMatchingVanillaCritical(serverPlayer, event.getEntity())) {
            RuleEngineAccess.triggerCriticalAndJump(serverPlayer, event, event.getEntity());
        }
    }
}
