/*
 * Static entry point from the rest of the program into one shared RuleEngine. init creates the
 * engine and starts spell integration only on its first call, and every trigger method does
 * nothing until init has run. The grant methods work without the engine: they check their input
 * and write straight into the player's rule state through ResourceManager.
 */
package com.ixbevan.zqdnd.engine;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class RuleEngineAccess {
    private static RuleEngine ENGINE;

    private RuleEngineAccess() {
    }

    public static void init() {
        if (ENGINE != null) {
            return;
        }
        ENGINE = new RuleEngine();
        SpellIntegrationManager.init();
    }

    /**
     * The single-argument form fires the key trigger with key id "O".
     */
    public static void triggerKey(ServerPlayer player) {
        triggerKey(player, "O");
    }

    public static void triggerKey(ServerPlayer player, String keyId) {
        if (ENGINE != null) {
            ENGINE.triggerKey(player, keyId);
        }
    }

    public static void triggerSpell(ServerPlayer player, String provider, String spellId, String school) {
        if (ENGINE != null) {
            ENGINE.triggerSpell(player, provider, spellId, school);
        }
    }

    public static void triggerWild(ServerPlayer player, String branch) {
        if (ENGINE != null) {
            ENGINE.triggerWild(player, branch);
        }
    }

    public static void triggerCriticalHit(ServerPlayer player, Object sourceEvent, Entity target) {
        if (ENGINE != null) {
            ENGINE.triggerCriticalHit(player, sourceEvent, target);
        }
    }

    public static void triggerCustomCriticalHit(ServerPlayer player, Object sourceEvent, Entity target) {
        if (ENGINE != null) {
            ENGINE.triggerCustomCriticalHit(player, sourceEvent, target);
        }
    }

    public static void triggerCriticalAndJump(ServerPlayer player, Object sourceEvent, Entity target) {
        if (ENGINE != null) {
            ENGINE.triggerCriticalAndJump(player, sourceEvent, target);
        }
    }

    /**
     * Rejects a null player, a blank rule id, a non-positive amount or an id the registry does not
     * know; otherwise the grant is stamped with the player's level time and goes through
     * PlayerRuleState.get, which falls back to a transient state if the capability is missing.
     */
    public static void grantReaction(ServerPlayer player, String ruleId, int amount) {
        if (player == null || ruleId == null || ruleId.isBlank() || amount <= 0 || RuleRegistry.get(ruleId) == null) {
            return;
        }
        ResourceManager.grantReaction(PlayerRuleState.get(player), ruleId, player.m_9236_().m_46467_(), amount);
    }

    /**
     * Applies the same checks as grantReaction and then adds to the rule's resource counter,
     * starting its window at the current level time when none is set.
     */
    public static void grantCounter(ServerPlayer player, String ruleId, int amount) {
        if (player == null || ruleId == null || ruleId.isBlank() || amount <= 0 || RuleRegistry.get(ruleId) == null) {
            return;
        }
        ResourceManager.addResourceCounter(PlayerRuleState.get(player), ruleId, player.m_9236_().m_46467_(), amount);
    }
}
