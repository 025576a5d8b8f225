/*
 * Server-side rule dispatcher. Forge event handlers and per-tick polling map game events to
 * trigger ids. For each trigger, the player's active rules are fetched from AccessoryChecker and
 * passed to executeRule. executeRule puts each rule through a per-thread re-entry chain, the
 * runtime's executing flag, an optional trigger module, wild-branch or condition checks, modifier
 * planning and a resource check. Only then does it consume resources, resolve targets and apply
 * effect modules in moduleOrder. Per-player state lives in PlayerRuleState and RuleRuntime, which
 * both event handlers and tick processing read and mutate. Periodic refreshes are staggered per
 * player by a phase taken from the player's UUID.
 */
package com.ixbevan.zqdnd.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixbevan.zqdnd.Network;
import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.RuleModuleSync;
import com.ixbevan.zqdnd.ZqDnd;
import com.ixbevan.zqdnd.attribute.DndAbilityMappingManager;
import com.ixbevan.zqdnd.engine.module.ConditionModule;
import com.ixbevan.zqdnd.engine.module.EffectModule;
import com.ixbevan.zqdnd.engine.module.TargetModule;
import com.ixbevan.zqdnd.engine.module.TriggerModule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import top.theillusivec4.curios.api.event.CurioChangeEvent;

public final class RuleEngine {
    /**
     * One chain per thread, shared by every nested executeRule call on that thread. This includes
     * executions reached through damage events raised while an effect applies. The entry is
     * removed once the outermost execution exits, so no stack lingers between events.
     */
    private static final ThreadLocal<ExecutionChain> EXECUTION_CHAIN = ThreadLocal.withInitial(ExecutionChain::new);

    /**
     * Caps nesting: with 32 keys already on the chain, the next enter is refused and that rule
     * silently does not run.
     */
    private static final int MAX_CHAIN_DEPTH = 32;
    /**
     * Intervals and offsets below are counted in the same tick units as the "now" value read from
     * the level, and are compared through floorMod.
     */
    private static final long ACCESSORY_CHECK_INTERVAL = 7;
    private static final long HARD_AUDIT_INTERVAL = 6000;
    /**
     * Half of HARD_AUDIT_INTERVAL, so a player's curios audit and TConstruct audit fall 3000 ticks
     * apart instead of on the same tick.
     */
    private static final long HARD_AUDIT_TCONSTRUCT_OFFSET = 3000;
    private static final long ATTRIBUTE_MAINTENANCE_INTERVAL = 72;

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ZqDnd.reloadRules();
        List<Rule> rules = RuleRegistry.all();
        AccessoryChecker.refreshAll(player, rules);
        Set<String> activeRuleIds = AccessoryChecker.activeRuleIds(player);
        PlayerRuleState state = PlayerRuleState.get(player);
        for (Rule rule : rules) {
            RuleRuntime runtime = state.get(rule.id);
            boolean present = activeRuleIds.contains(rule.id);
            if (runtime == null && !present) {
                continue;
            }
            runtime = state.getOrCreate(rule);
            // A negative last-trigger tick marks a runtime that has never been stamped; it gets
            // the current tick instead.
            if (runtime.getLastTriggerTick() < 0) {
                runtime.setLastTriggerTick(player.m_9236_().m_46467_());
            }
            runtime.setPresentLastTick(present);
        }
        DndAbilityMappingManager.forceRefresh(player);
        ZqDndStateSync.sync(player, true);
        Network.sendRuleSnapshots(player);
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AccessoryChecker.clear(player);
        AttributeManager.clear(player);
        AccessoryChecker.refreshAll(player, RuleRegistry.all());
        AttributeManager.refresh(player, RuleRegistry.all());
        DndAbilityMappingManager.forceRefresh(player);
    }

    @SubscribeEvent
    public void onItemUseFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DndAbilityMappingManager.refresh(player);
    }

    @SubscribeEvent
    public void onItemPickup(PlayerEvent.ItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AccessoryChecker.invalidate(player);
    }

    @SubscribeEvent
    public void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AccessoryChecker.invalidate(player);
    }

    @SubscribeEvent
    public void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AccessoryChecker.invalidate(player);
    }

    @SubscribeEvent
    public void onCurioChange(CurioChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AccessoryChecker.invalidate(player);
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AccessoryChecker.clear(player);
        AttributeManager.clear(player);
        VirtualEnchantmentState.clear(player);
        ZqDndStateSync.clear(player);
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        notifyScgunClick(player);
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        notifyScgunClick(player);
    }

    @SubscribeEvent
    public void onRightClickEntity(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        notifyScgunClick(player);
    }

    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        notifyScgunClick(player);
    }

    @SubscribeEvent
    public void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        notifyScgunClick(player);
    }

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // While an effect module is applying, damage it causes re-enters rule dispatch only if a
        // chain token can be consumed. Otherwise the whole event is left to vanilla handling.
        if (ModuleEffectGuard.active() && !ModuleEffectGuard.consumeChainToken()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer victim) {
            Set<String> activeRuleIds = AccessoryChecker.activeRuleIds(victim);
            // The early return also skips the attacker branch, so a hit cancelled by solid spends
            // none of the attacker's charges.
            if (consumeSolid(victim, event, activeRuleIds)) {
                event.setCanceled(true);
                return;
            }
            Entity attacker = event.getSource().m_7639_();
            executeFor(victim, "trigger.hurt", event, attacker, victim, activeRuleIds);
            if (attacker != null) {
                // Counterattack rules get the attacker as both attacker and target, so their
                // effects aim back at the damage source.
                executeFor(victim, "trigger.counterattack", event, attacker, attacker, activeRuleIds);
            }
        }
        // The inequality check excludes self-inflicted damage from attacker-side rules.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker && event.getEntity() != attacker) {
            Set<String> activeRuleIds = AccessoryChecker.activeRuleIds(attacker);
            if (consumeEthereal(attacker, activeRuleIds)) {
                event.setCanceled(true);
                return;
            }
            // Charges are consumed here even if later triggers cancel the event.
            applyChargeToAttack(attacker, event, activeRuleIds);
            executeFor(attacker, "trigger.scgun_silent_aim", event, attacker, event.getEntity(), activeRuleIds);
            executeFor(attacker, "trigger.attack", event, attacker, event.getEntity(), activeRuleIds);
            executeAttackTagRules(attacker, event, activeRuleIds);
            if (event.isCanceled()) return;
        }
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            executeFor(player, "trigger.death", event, event.getSource().m_7639_(), player);
            VirtualEnchantmentState.clear(player);
        }
        Entity killer = event.getSource().m_7639_();
        if (killer instanceof ServerPlayer killerPlayer) {
            recordKill(killerPlayer);
        }
        if (event.getEntity() instanceof OwnableEntity own && own.m_269323_() instanceof ServerPlayer owner) {
            recordSacrifice(owner);
            executeFor(owner, "trigger.minion_death", event, event.getSource().m_7639_(), event.getEntity());
        }
        VirtualEnchantmentState.clear(event.getEntity());
    }

    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.m_5776_()) return;
        if (!(event.level instanceof ServerLevel level)) return;
        VirtualEnchantmentState.tick(level);
        TemporaryAttributeManager.tick(level);
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        if (player.m_213877_()) {
            return;
        }

        long now = player.m_9236_().m_46467_();
        if (accessoryCheckDue(player, now)) {
            List<Rule> rules = RuleRegistry.all();
            // Attributes are recomputed only when the accessory refresh or audit reports a change.
            // The maintenance block below is the only unconditional refresh.
            if (AccessoryChecker.refreshAllAndReport(player, rules)) {
                AttributeManager.refresh(player, rules);
            }
        }
        if (hardCuriosAuditDue(player, now)) {
            List<Rule> rules = RuleRegistry.all();
            if (AccessoryChecker.hardAuditCurios(player, rules)) {
                AttributeManager.refresh(player, rules);
            }
        }
        if (hardTConstructAuditDue(player, now)) {
            List<Rule> rules = RuleRegistry.all();
            if (AccessoryChecker.hardAuditTConstruct(player, rules)) {
                AttributeManager.refresh(player, rules);
            }
        }
        // Every 72 ticks, attributes, ability mapping and client state are refreshed, whether or
        // not anything changed.
        if (attributeMaintenanceDue(player, now)) {
            List<Rule> rules = RuleRegistry.all();
            AttributeManager.refresh(player, rules);
            DndAbilityMappingManager.refresh(player);
            ZqDndStateSync.sync(player);
        }

        PlayerRuleState state = PlayerRuleState.get(player);
        for (RuleRuntime runtime : state.rules().values()) {
            if (runtime.needsTick()) {
                runtime.tick(now);
            }
        }
        Set<String> activeRuleIds = AccessoryChecker.activeRuleIds(player);
        updateScgunSilentAimState(player, now, activeRuleIds);
        processStateTriggers(player, activeRuleIds);
        // Only runtimes that hold window events are pruned; each call passes the current tick and
        // a span of 3600.
        for (RuleRuntime runtime : state.rules().values()) {
            if (runtime.hasWindowEvents()) {
                runtime.pruneWindow(now, 3600L);
            }
        }
    }

    // Periodic checks are staggered per player by a UUID-derived phase offset.
    private static boolean accessoryCheckDue(ServerPlayer player, long now) {
        // floorMod keeps the phase in 0..6 even when the UUID bits are negative. With phase 3 the
        // check fires at ticks 3, 10, 17…, because floorMod(10 - 3, 7) == 0.
        long phase = Math.floorMod(player.m_20148_().getLeastSignificantBits(), ACCESSORY_CHECK_INTERVAL);
        return Math.floorMod(now - phase, ACCESSORY_CHECK_INTERVAL) == 0;
    }

    private static boolean hardCuriosAuditDue(ServerPlayer player, long now) {
        long phase = Math.floorMod(player.m_20148_().getLeastSignificantBits(), HARD_AUDIT_INTERVAL);
        return Math.floorMod(now - phase, HARD_AUDIT_INTERVAL) == 0;
    }

    private static boolean hardTConstructAuditDue(ServerPlayer player, long now) {
        // The offset is added before the modulo. With a base phase of 1000, the curios audit fires
        // at 1000, 7000… and this audit fires at 4000, 10000….
        long phase = Math.floorMod(player.m_20148_().getLeastSignificantBits() + HARD_AUDIT_TCONSTRUCT_OFFSET, HARD_AUDIT_INTERVAL);
        return Math.floorMod(now - phase, HARD_AUDIT_INTERVAL) == 0;
    }

    private static boolean attributeMaintenanceDue(ServerPlayer player, long now) {
        long phase = Math.floorMod(player.m_20148_().getLeastSignificantBits(), ATTRIBUTE_MAINTENANCE_INTERVAL);
        return Math.floorMod(now - phase, ATTRIBUTE_MAINTENANCE_INTERVAL) == 0;
    }

    /**
     * A null player is ignored and a null key becomes an empty string. The key string reaches
     * rules as the event object.
     */
    public void triggerKey(ServerPlayer player, String keyId) {
        if (player != null) executeFor(player, "trigger.key", keyId == null ? "" : keyId, player, null);
    }

    /**
     * Fires with the fixed key id "O".
     */
    public void triggerKey(ServerPlayer player) {
        triggerKey(player, "O");
    }

    /**
     * Null fields become empty strings, so trigger modules always receive a fully populated
     * SpellInvocation.
     */
    public void triggerSpell(ServerPlayer player, String provider, String spellId, String school) {
        executeFor(player, "trigger.spell", new NativeTriggerBridge.SpellInvocation(
                provider == null ? "" : provider, spellId == null ? "" : spellId, school == null ? "" : school), player, null);
    }

    public void triggerWild(ServerPlayer player, String branch) {
        executeFor(player, "trigger.wild", new NativeTriggerBridge.WildInvocation(branch == null ? "" : branch), player, null);
    }

    /**
     * All three critical variants wrap the source event in a CriticalHitInvocation whose label
     * names the variant. Each ignores a null player and the client side.
     */
    public void triggerCriticalHit(ServerPlayer player, Object sourceEvent, Entity target) {
        if (player == null || player.m_9236_().m_5776_()) return;
        executeFor(player, "trigger.critical_hit", new NativeTriggerBridge.CriticalHitInvocation("critical_hit", sourceEvent), player, target);
    }

    public void triggerCustomCriticalHit(ServerPlayer player, Object sourceEvent, Entity target) {
        if (player == null || player.m_9236_().m_5776_()) return;
        executeFor(player, "trigger.custom_critical_hit", new NativeTriggerBridge.CriticalHitInvocation("custom_critical_hit", sourceEvent), player, target);
    }

    public void triggerCriticalAndJump(ServerPlayer player, Object sourceEvent, Entity target) {
        if (player == null || player.m_9236_().m_5776_()) return;
        executeFor(player, "trigger.critical_and_jump", new NativeTriggerBridge.CriticalHitInvocation("critical_and_jump", sourceEvent), player, target);
    }

    @SubscribeEvent
    public void onCriticalHit(CriticalHitEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.isCanceled() || !event.isVanillaCritical()) return;
        NativeTriggerBridge.markVanillaCritical(player, event.getTarget());
        triggerCriticalHit(player, event, event.getTarget());
    }

    private void processStateTriggers(ServerPlayer player, Set<String> activeRuleIds) {
        PlayerRuleState state = PlayerRuleState.get(player);
        // Unequip walks the whole registry, not the active set, because the rule has by definition
        // just left it. An absent rule is considered only if it already has a runtime.
        for (Rule rule : RuleRegistry.byTrigger("trigger.unequip")) {
            boolean present = activeRuleIds.contains(rule.id);
            RuleRuntime runtime = present ? state.getOrCreate(rule) : state.get(rule.id);
            if (runtime == null) continue;
            // Unequip fires once, on the tick presence goes from true to false; the flag update
            // after it stops a repeat on the next tick.
            if (runtime.isPresentLastTick() && !present) {
                executeRule(player, rule, runtime, "trigger.unequip", null, null, null, true);
            }
            runtime.setPresentLastTick(present);
        }
        // A rule with no runtime that is absent is skipped. One that first appears gets a runtime
        // whose presentLastTick starts false, so the first present tick fires trigger.equip.
        for (Rule rule : RuleRegistry.byTrigger("trigger.equip")) {
            boolean present = activeRuleIds.contains(rule.id);
            RuleRuntime runtime = state.get(rule.id);
            if (runtime == null) {
                if (!present) continue;
                runtime = state.getOrCreate(rule);
            }
            if (present && !runtime.isPresentLastTick()) {
                executeRule(player, rule, runtime, "trigger.equip", null, null, null, true);
            }
            runtime.setPresentLastTick(present);
        }
        // Carry, cooldown, group_proximity, reaction and attribute rules are offered to
        // executeRule every tick. Their own trigger modules and conditions decide whether anything
        // happens; the same-tick check inside executeRule stops a second run on that tick.
        for (Rule rule : AccessoryChecker.activeRulesByTrigger(player, "trigger.carry")) {
            executeRule(player, rule, state.getOrCreate(rule), "trigger.carry", null, null, null, true);
        }
        for (Rule rule : AccessoryChecker.activeRulesByTrigger(player, "trigger.cooldown")) {
            executeRule(player, rule, state.getOrCreate(rule), "trigger.cooldown", null, null, null, true);
        }
        for (Rule rule : AccessoryChecker.activeRulesByTrigger(player, "trigger.group_proximity")) {
            executeRule(player, rule, state.getOrCreate(rule), "trigger.group_proximity", null, null, null, true);
        }
        for (Rule rule : AccessoryChecker.activeRulesByTrigger(player, "trigger.reaction")) {
            executeRule(player, rule, state.getOrCreate(rule), "trigger.reaction", null, null, null, true);
        }
        for (Rule rule : AccessoryChecker.activeRulesByTrigger(player, "trigger.attribute")) {
            executeRule(player, rule, state.getOrCreate(rule), "trigger.attribute", null, null, null, true);
        }
        // Airborne rules are considered only when this check is false, and riding rules only when
        // the check below is true.
        if (!player.m_20096_()) {
            for (Rule rule : AccessoryChecker.activeRulesByTrigger(player, "trigger.airborne")) {
                executeRule(player, rule, state.getOrCreate(rule), "trigger.airborne", null, null, null, true);
            }
        }
        if (player.m_20159_()) {
            for (Rule rule : AccessoryChecker.activeRulesByTrigger(player, "trigger.riding")) {
                executeRule(player, rule, state.getOrCreate(rule), "trigger.riding", null, null, null, true);
            }
        }
        // The first observation stores a baseline without firing. A drop only lowers the baseline.
        // A rise fires with the difference as the event. Example: baseline 5, counter 8 → delta 3,
        // baseline 8, rule runs with event 3. Counter stays 8 → nothing. Counter drops to 2 →
        // baseline 2, no execution.
        for (Rule rule : AccessoryChecker.activeRulesByTrigger(player, "trigger.gain_counter")) {
            RuleRuntime runtime = state.getOrCreate(rule);
            int current = runtime.getResourceCounter();
            if (runtime.getLastObservedCounter() < 0) {
                runtime.setLastObservedCounter(current);
            } else if (current < runtime.getLastObservedCounter()) {
                runtime.setLastObservedCounter(current);
            } else {
                int delta = current - runtime.getLastObservedCounter();
                if (delta > 0) {
                    runtime.setLastObservedCounter(current);
                    executeRule(player, rule, runtime, "trigger.gain_counter", delta, player, null, true);
                }
            }
        }
    }

    /**
     * Skipping while the item is held on both this tick and the last keeps the recorded start of
     * holding from being reset every tick. Start, release and continued release all update it.
     */
    private static void updateScgunSilentAimState(ServerPlayer player, long now, Set<String> activeRuleIds) {
        List<Rule> rules = AccessoryChecker.activeRulesByTrigger(player, "trigger.scgun_silent_aim");
        if (rules.isEmpty()) return;
        boolean held = isScgunHeld(player);
        PlayerRuleState state = PlayerRuleState.get(player);
        for (Rule rule : rules) {
            RuleRuntime runtime = state.getOrCreate(rule);
            if (held && runtime.isScgunHeldLastTick()) continue;
            runtime.updateScgunHolding(held, now);
        }
    }

    /**
     * Holding is marked true before the click is recorded, so a click that arrives before this
     * tick's update still counts as made while holding.
     */
    public static void notifyScgunClick(ServerPlayer player) {
        if (player == null || !isScgunHeld(player)) return;
        long now = player.m_9236_().m_46467_();
        PlayerRuleState state = PlayerRuleState.get(player);
        AccessoryChecker.activeRuleIds(player);
        for (Rule rule : AccessoryChecker.activeRulesByTrigger(player, "trigger.scgun_silent_aim")) {
            RuleRuntime runtime = state.getOrCreate(rule);
            runtime.updateScgunHolding(true, now);
            // A click arms the window only after at least 60 idle ticks since the last one.
            runtime.recordScgunClick(now, 60L);
        }
    }

    private static boolean isScgunHeld(ServerPlayer player) {
        return itemInScgunTag(player.m_21205_()) || itemInScgunTag(player.m_21206_());
    }

    /**
     * A null stack is rejected before the tag lookup, and the item tag key is built on each call.
     */
    private static boolean itemInScgunTag(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("zqtcmagic", "base/scguns")));
    }

    /**
     * The accessoryVerified flag passed below is true because the rules come from the player's
     * active list, so executeRule skips the separate has() check.
     */
    private void executeFor(ServerPlayer player, String triggerId, Object event, Entity attacker, Entity target) {
        executeFor(player, triggerId, event, attacker, target, AccessoryChecker.activeRuleIds(player));
    }

    private void executeFor(ServerPlayer player, String triggerId, Object event, Entity attacker, Entity target,
                            Set<String> activeRuleIds) {
        List<Rule> rules = AccessoryChecker.activeRulesByTrigger(player, triggerId);
        if (rules.isEmpty()) return;
        PlayerRuleState state = PlayerRuleState.get(player);
        for (Rule rule : rules) {
            executeRule(player, rule, state.getOrCreate(rule), triggerId, event, attacker, target, true);
        }
    }

    /**
     * This overload passes accessoryVerified as false, so executeRule checks AccessoryChecker.has
     * itself.
     */
    private void executeRule(ServerPlayer player, Rule rule, RuleRuntime runtime, String triggerId,
                             Object event, Entity attacker, Entity target) {
        executeRule(player, rule, runtime, triggerId, event, attacker, target, false);
    }

    private void executeRule(ServerPlayer player, Rule rule, RuleRuntime runtime, String triggerId,
                             Object event, Entity attacker, Entity target, boolean accessoryVerified) {

        // This return comes before the chain is entered, so no exit is needed. It blocks a rule
        // from running again on the same runtime while its own resources or effects are being
        // applied.
        if (runtime.isExecuting()) return;

        // The key combines player UUID and rule id, so the same rule for two players may nest, but
        // a rule cannot re-enter itself for one player.
        String chainKey = player.m_20148_() + ":" + rule.id;
        ExecutionChain chain = EXECUTION_CHAIN.get();
        if (!chain.enter(chainKey, MAX_CHAIN_DEPTH)) return;
        try {
            if (!accessoryVerified && !AccessoryChecker.has(player, rule)) return;
            // Rules whose curios tag is enabled and set share one charge store under that tag; all
            // others get a store keyed by their rule id.
            runtime.bindSharedChargeStore(PlayerRuleState.get(player), sharedChargeScopeKey(rule));
            long now = player.m_9236_().m_46467_();
            // A rule runs at most once per trigger per tick. A different trigger on the same tick
            // still runs. The stamp is written only after a full execution, so failed attempts do
            // not block retries.
            if (runtime.getLastTriggerTick() == now && triggerId.equals(runtime.getLastExecutionTrigger())) {
                return;
            }
            RuleContext ctx = new RuleContext(player, player.m_9236_(), rule, runtime, event, triggerId, attacker, target);
            TriggerModule triggerModule = ModuleExecutors.TRIGGERS.get(triggerId);
            // A trigger id with no registered module adds no gate.
            if (triggerModule != null && !triggerModule.shouldFire(ctx, new ModuleParams(rule, triggerId, ctx))) {
                return;
            }

            // With wild markers present, branch selection replaces the normal condition pass. If
            // no branch qualifies, the rule does not run.
            WildBranch wildBranch = selectWildBranch(ctx);
            if (hasWildBranches(rule) && wildBranch == null) {
                return;
            }
            if (!hasWildBranches(rule) && !conditionsPass(ctx)) {
                return;
            }

            // A null plan means the probability roll failed or a once-mode count was already
            // spent.
            ModifierPlan modifierPlan = modifiersPass(ctx);
            if (modifierPlan == null) return;
            // The count threshold is not reached yet. Only the increased count is committed, with
            // no resource use, targets or effects. The executing flag is still held to block
            // re-entry during the commit.
            if (!modifierPlan.ready()) {
                runtime.setExecuting(true);
                try {
                    applyModifierPlan(ctx, modifierPlan);
                } finally {
                    runtime.setExecuting(false);
                }
                return;
            }

            // Resources are checked before the flag is set. Consumption is the first step inside
            // the guarded block.
            if (!ResourceManager.canConsume(ctx)) return;

            runtime.setExecuting(true);
            try {
                // Steps run in this order: consume resources, commit the count and arm charges,
                // resolve targets, dispatch extension triggers, apply effects, dispatch extension
                // effects, then stamp tick and trigger. If an effect throws, the finally still
                // clears executing, but the stamp is never written.
                ResourceManager.consume(ctx);
                applyModifierPlan(ctx, modifierPlan);
                resolveTargets(ctx);

                ZqDndExt.dispatchTrigger(rule.id, ctx);
                applyEffects(ctx, wildBranch);

                ZqDndExt.dispatchEffect(rule.id, ctx);
                runtime.setLastTriggerTick(now);
                runtime.setLastExecutionTrigger(triggerId);
                // A last-target snapshot is kept only for a living primary target; otherwise the
                // previous one stays.
                if (ctx.primaryTarget() instanceof LivingEntity living) {
                    runtime.setLastTarget(living.m_20148_(), snapshot(living));
                }
            } finally {
                runtime.setExecuting(false);
            }
        } finally {
            chain.exit(chainKey);
            // The ThreadLocal is removed once the outermost execution exits, so the next event
            // starts with a fresh chain.
            if (chain.isEmpty()) {
                EXECUTION_CHAIN.remove();
            }
        }
    }

    private boolean conditionsPass(RuleContext ctx) {
        return conditionsPass(ctx, null);
    }

    private boolean conditionsPass(RuleContext ctx, Set<Integer> allowedMarkerIndices) {
        // A condition tree, when present, is evaluated instead of the flat moduleOrder walk.
        if (ctx.rule().conditionTree != null) {
            return evaluateConditionNode(ctx, ctx.rule().conditionTree);
        }
        Boolean result = null;
        String pending = "AND";
        boolean notPending = false;
        // Conditions are combined strictly left to right with no precedence. and/or set the
        // operator for the next condition and reset to AND after it; not toggles, so two cancel.
        // Example: [A, or, B, C] with A false, B true, C false gives false, then true, then false.
        // An unregistered condition fails the rule, and a rule with no conditions passes.
        for (int i = 0; i < ctx.rule().moduleOrder.size(); i++) {
            String id = canonical(ctx.rule().moduleOrder.get(i));
            // When a wild branch supplies allowedMarkerIndices, only those indices count,
            // including and/or/not markers; null means every index.
            if (!id.startsWith("condition.") || allowedMarkerIndices != null && !allowedMarkerIndices.contains(i)) continue;
            if ("condition.and".equals(id)) {
                pending = "AND";
                continue;
            }
            if ("condition.or".equals(id)) {
                pending = "OR";
                continue;
            }
            if ("condition.not".equals(id)) {
                notPending = !notPending;
                continue;
            }
            ConditionModule module = ModuleExecutors.CONDITIONS.get(id);
            if (module == null) return false;
            boolean current = module.test(ctx, new ModuleParams(ctx.rule(), id, ctx, i));
            if (notPending) {
                current = !current;
                notPending = false;
            }
            if (result == null) result = current;
            else result = "OR".equals(pending) ? result || current : result && current;
            pending = "AND";
        }
        return result == null || result;
    }

    /**
     * A node is either {op, children|child} or {module, params}. Every malformed or unknown node
     * yields false. NOT without a child is false, not true. AND with no children is false. OR with
     * no children is false. Example: {"op":"AND","children":[]} → false.
     */
    private boolean evaluateConditionNode(RuleContext ctx, JsonElement expression) {
        if (expression == null || !expression.isJsonObject()) return false;
        JsonObject object = expression.getAsJsonObject();
        if (object.has("op")) {
            String operator = object.get("op").getAsString().toUpperCase();
            if ("NOT".equals(operator)) {
                return object.has("child") && !evaluateConditionNode(ctx, object.get("child"));
            }
            JsonArray children = object.has("children") && object.get("children").isJsonArray()
                    ? object.getAsJsonArray("children") : new JsonArray();
            if ("AND".equals(operator)) {
                for (JsonElement child : children) {
                    if (!evaluateConditionNode(ctx, child)) return false;
                }
                return !children.isEmpty();
            }
            if ("OR".equals(operator)) {
                for (JsonElement child : children) {
                    if (evaluateConditionNode(ctx, child)) return true;
                }
                return false;
            }
            return false;
        }
        if (!object.has("module")) return false;
        String id = canonical(object.get("module").getAsString());
        ConditionModule module = ModuleExecutors.CONDITIONS.get(id);
        if (module == null) return false;
        List<String> parameters = new ArrayList<>();
        if (object.has("params") && object.get("params").isJsonArray()) {
            for (JsonElement parameter : object.getAsJsonArray("params")) {
                parameters.add(parameter.getAsString());
            }
        }
        return module.test(ctx, new ModuleParams(ctx.rule(), id, ctx, parameters));
    }

    private ModifierPlan modifiersPass(RuleContext ctx) {
        Rule rule = ctx.rule();
        // The probability check runs first, so a failed roll neither advances the count nor arms
        // charges. A roll at or above the probability (default 1.0) cancels execution.
        int probIndex = rule.firstModuleIndex("modifier.probability");
        if (probIndex >= 0) {
            ModuleParams params = new ModuleParams(rule, "modifier.probability", ctx, probIndex);
            if (ctx.player().m_217043_().m_188500_() >= params.percent("probability", 1.0)) return null;
        }
        int nextCount = ctx.runtime().getModifierCount();
        boolean commitCount = false;
        int countIndex = rule.firstModuleIndex("modifier.count");
        // Example with count 3 in "every" mode: stored 0 gives counted 1 < 3, so a not-ready plan
        // stores 1. Stored 2 gives counted 3, so the stored value becomes 0 and the rule proceeds.
        // In once mode the value resets to 0, the once flag is set, and later attempts return
        // null.
        if (countIndex >= 0) {
            ModuleParams params = new ModuleParams(rule, "modifier.count", ctx, countIndex);
            // Counts below 1 are raised to 1, so every attempt qualifies.
            int count = Math.max(1, params.integer("count", 1));
            String mode = params.text("mode", "every").trim().toLowerCase(Locale.ROOT);
            // Either once marker in the mode text selects once mode; anything else counts every
            // threshold.
            boolean once = mode.contains("once") || mode.contains("一次");
            if (once && ctx.runtime().isModifierOnceTriggered()) return null;
            int counted = nextCount + 1;
            if (counted < count) {
                return new ModifierPlan(counted, true, null, null, false, false);
            }
            nextCount = once ? 0 : counted - count;
            commitCount = true;
        }
        ChargePlan charge = null;
        int chargeIndex = rule.firstModuleIndex("modifier.charge");
        if (chargeIndex >= 0) {
            ModuleParams params = new ModuleParams(rule, "modifier.charge", ctx, chargeIndex);
            int count = Math.max(1, params.integer("count", 1));
            double value = params.number("value", 2.0);
            String op = params.text("operation", "set").toLowerCase(Locale.ROOT);
            double previous = ctx.runtime().getChargeMultiplier();
            // An unknown operation falls back to set. Example with previous 1.5 and value 2: add →
            // 3.5, multiply → 3.0, set → 2.0. Results are clamped at 0.
            double multiplier = switch (op) {
                case "add" -> previous + value;
                case "multiply", "mul" -> previous * value;
                case "set" -> value;
                default -> value;
            };
            charge = new ChargePlan(count, Math.max(0.0D, multiplier));
        }
        ChargeTagPlan chargeTag = null;
        int chargeTagIndex = rule.firstModuleIndex("modifier.charge_tag");
        if (chargeTagIndex >= 0) {
            ModuleParams params = new ModuleParams(rule, "modifier.charge_tag", ctx, chargeTagIndex);
            // Each named parameter falls back to a position: tag 0, damageType 1, count 2, value
            // 3, operation 4. Here an unknown operation falls back to multiply, not set.
            String tag = params.text("tag", params.text(0, ""));
            String damageType = params.text("damageType", params.text(1, ""));
            int count = Math.max(1, params.integer("count", params.integer(2, 1)));
            double value = params.number("value", params.number(3, 2.0));
            String op = params.text("operation", params.text(4, "multiply")).toLowerCase(Locale.ROOT);
            double previous = ctx.runtime().getChargeMultiplier();
            double multiplier = "add".equals(op) ? previous + value : "set".equals(op) ? value : previous * value;
            chargeTag = new ChargeTagPlan(tag, damageType, count, Math.max(0.0D, multiplier));
        }
        return new ModifierPlan(nextCount, commitCount, charge, chargeTag, true,
                countIndex >= 0 && paramsOnce(rule, ctx));
    }

    /**
     * Also called for not-ready plans, which carry only count data, so only the count is stored.
     * Charges are armed only from ready plans.
     */
    private void applyModifierPlan(RuleContext ctx, ModifierPlan plan) {
        if (plan.commitCount()) {
            ctx.runtime().setModifierCount(plan.nextCount());
        }
        if (plan.markOnce()) {
            ctx.runtime().setModifierOnceTriggered(true);
        }
        if (plan.charge() != null) {
            ctx.runtime().armCharge(plan.charge().count(), plan.charge().multiplier());
        }
        if (plan.chargeTag() != null) {
            ctx.runtime().armChargeTag(plan.chargeTag().tag(), plan.chargeTag().damageType(),
                    plan.chargeTag().count(), plan.chargeTag().multiplier());
        }
    }

    private record ChargePlan(int count, double multiplier) {}
    private record ChargeTagPlan(String tag, String damageType, int count, double multiplier) {}

    /**
     * ready is false only while the count threshold is unmet. commitCount tells applyModifierPlan
     * whether nextCount replaces the stored value.
     */
    private record ModifierPlan(int nextCount, boolean commitCount, ChargePlan charge,
                                ChargeTagPlan chargeTag, boolean ready, boolean markOnce) {
    }

    /**
     * Uses the same once test as the count branch, against params built without an explicit module
     * index.
     */
    private boolean paramsOnce(Rule rule, RuleContext ctx) {
        ModuleParams params = new ModuleParams(rule, "modifier.count", ctx);
        String mode = params.text("mode", "every").trim().toLowerCase(Locale.ROOT);
        return mode.contains("once") || mode.contains("一次");
    }

    /**
     * Target modules run in moduleOrder, and each sees the accumulated list through setTargets.
     * range, selection and sort replace the list with their result, acting as filters; every other
     * module appends. Example: one module selects [X, Y], range then returns [Y], and a later
     * module adding Z gives [Y, Z]. An empty result falls back to the primary target, or the
     * player.
     */
    private void resolveTargets(RuleContext ctx) {
        List<Entity> current = new ArrayList<>();
        for (int i = 0; i < ctx.rule().moduleOrder.size(); i++) {
            String id = canonical(ctx.rule().moduleOrder.get(i));
            if (!id.startsWith("target.")) continue;
            TargetModule module = ModuleExecutors.TARGETS.get(id);
            if (module == null) continue;
            ctx.setTargets(current);
            List<Entity> selected = module.select(ctx, new ModuleParams(ctx.rule(), id, ctx, i));
            if ("target.range".equals(id) || "target.selection".equals(id) || "target.sort".equals(id)) {
                current = new ArrayList<>(selected);
            } else {
                current.addAll(selected);
            }
        }
        if (current.isEmpty()) {
            current.add(ctx.primaryTarget() != null ? ctx.primaryTarget() : ctx.player());
        }
        ctx.setTargets(current);
    }

    private void applyEffects(RuleContext ctx, WildBranch wildBranch) {
        for (int i = 0; i < ctx.rule().moduleOrder.size(); i++) {
            String id = canonical(ctx.rule().moduleOrder.get(i));
            // effect.attribute_add is skipped here. With a wild branch, only effects inside that
            // branch's index range run.
            if (!id.startsWith("effect.") || "effect.attribute_add".equals(id)) continue;
            if (wildBranch != null && (i < wildBranch.effectStart() || i >= wildBranch.effectEnd())) continue;
            EffectModule module = ModuleExecutors.EFFECTS.get(id);
            if (module == null) continue;
            // The guard is held around each effect so onLivingHurt can tell damage caused by an
            // effect apart from ordinary damage.
            ModuleEffectGuard.enter();
            try {
                module.apply(ctx, new ModuleParams(ctx.rule(), id, ctx, i));
            } finally {
                ModuleEffectGuard.exit();
            }
        }
    }

    private boolean hasWildBranches(Rule rule) {
        for (String raw : rule.moduleOrder) {
            if ("trigger.wild".equals(canonical(raw))) return true;
        }
        return false;
    }

    /**
     * trigger.wild markers split moduleOrder into segments, and a later passing segment overrides
     * an earlier one. A condition right before a non-last marker moves to the next segment. The
     * condition right before the last marker is also added to the final segment. Example: [e0,
     * wild, c2, wild, e4]: if c2 passes, the final segment [4,5) runs e4. If it fails, the
     * fallback runs e0.
     */
    private WildBranch selectWildBranch(RuleContext ctx) {
        Rule rule = ctx.rule();
        List<Integer> markers = new ArrayList<>();
        for (int i = 0; i < rule.moduleOrder.size(); i++) {
            if ("trigger.wild".equals(canonical(rule.moduleOrder.get(i)))) {
                markers.add(i);
            }
        }
        if (markers.isEmpty()) return null;

        WildBranch selected = null;
        int previousMarker = -1;
        for (int markerIndex = 0; markerIndex < markers.size(); markerIndex++) {
            int marker = markers.get(markerIndex);
            int start = previousMarker + 1;
            int end = marker;
            Set<Integer> conditions = conditionIndices(rule, start, end);
            if (markerIndex + 1 < markers.size()) {
                int trailingCondition = marker - 1;
                if (trailingCondition >= start && canonical(rule.moduleOrder.get(trailingCondition)).startsWith("condition.")) {
                    conditions.remove(trailingCondition);
                }
            }
            // A segment with no conditions can never be selected here; only the fallback below
            // accepts a segment without conditions.
            if (!conditions.isEmpty() && conditionsPass(ctx, conditions)) {
                selected = new WildBranch(start, end, conditions);
            }
            previousMarker = marker;
        }

        int start = previousMarker + 1;
        int end = rule.moduleOrder.size();
        Set<Integer> conditions = conditionIndices(rule, start, end);
        if (previousMarker >= 0) {
            int leading = previousMarker - 1;
            if (leading >= 0 && canonical(rule.moduleOrder.get(leading)).startsWith("condition.")) {
                conditions.add(leading);
            }
        }
        if (!conditions.isEmpty() && conditionsPass(ctx, conditions)) {
            selected = new WildBranch(start, end, conditions);
        }

        if (selected != null) return selected;
        // The fallback is the segment before the first marker. It is used when it has no
        // conditions or they pass; otherwise the rule does not run.
        Set<Integer> unconditional = conditionIndices(rule, 0, markers.get(0));
        return (unconditional.isEmpty() || conditionsPass(ctx, unconditional))
                ? new WildBranch(0, markers.get(0), unconditional) : null;
    }

    /**
     * The range is clamped to the list, and insertion order is kept so conditionsPass sees
     * conditions in rule order.
     */
    private Set<Integer> conditionIndices(Rule rule, int start, int end) {
        Set<Integer> result = new LinkedHashSet<>();
        for (int i = Math.max(0, start); i < Math.min(end, rule.moduleOrder.size()); i++) {
            if (canonical(rule.moduleOrder.get(i)).startsWith("condition.")) result.add(i);
        }
        return result;
    }

    private record WildBranch(int effectStart, int effectEnd, Set<Integer> conditionIndices) {
    }

    private boolean consumeSolid(ServerPlayer player, LivingHurtEvent event) {
        return consumeSolid(player, event, AccessoryChecker.activeRuleIds(player));
    }

    /**
     * Every active solid rule tries to spend a charge, with no early exit, so one hit can spend
     * several. The hit is cancelled only when something was spent and the damage is above zero;
     * charges are spent even when it is not.
     */
    private boolean consumeSolid(ServerPlayer player, LivingHurtEvent event, Set<String> activeRuleIds) {
        List<Rule> rules = AccessoryChecker.activeRulesByModule(player, "effect.solid");
        if (rules.isEmpty()) return false;
        PlayerRuleState state = PlayerRuleState.get(player);
        long now = player.m_9236_().m_46467_();
        boolean consumed = false;
        for (Rule rule : rules) {
            if (state.getOrCreate(rule).consumeSolid(now)) consumed = true;
        }
        return consumed && event.getAmount() > 0.0F;
    }

    private boolean consumeEthereal(ServerPlayer player) {
        return consumeEthereal(player, AccessoryChecker.activeRuleIds(player));
    }

    /**
     * Like consumeSolid, but the cancellation does not depend on the damage amount.
     */
    private boolean consumeEthereal(ServerPlayer player, Set<String> activeRuleIds) {
        List<Rule> rules = AccessoryChecker.activeRulesByModule(player, "effect.ethereal");
        if (rules.isEmpty()) return false;
        PlayerRuleState state = PlayerRuleState.get(player);
        long now = player.m_9236_().m_46467_();
        boolean consumed = false;
        for (Rule rule : rules) {
            if (state.getOrCreate(rule).consumeEthereal(now)) consumed = true;
        }
        return consumed;
    }

    private void applyChargeToAttack(ServerPlayer attacker, LivingHurtEvent event) {
        applyChargeToAttack(attacker, event, AccessoryChecker.activeRuleIds(attacker));
    }

    /**
     * The damage type comes from the source's registry key, or else the source's own id string.
     * The tag becomes minecraft:is_projectile for projectile sources. Multipliers from all
     * matching rules combine; for example a charge of 2.0 and a matching tag charge of 1.5 turn 4
     * damage into 12. A combined 1.0 still spends charges but leaves the amount untouched.
     */
    private void applyChargeToAttack(ServerPlayer attacker, LivingHurtEvent event, Set<String> activeRuleIds) {
        PlayerRuleState state = PlayerRuleState.get(attacker);
        double multiplier = 1.0D;
        boolean consumed = false;
        String damageType = event.getSource().m_269150_().m_203543_().map(key -> key.m_135782_().toString())
                .orElse(event.getSource().m_19385_());
        String damageTag = damageType;
        if (event.getSource().m_269533_(TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "is_projectile")))) {
            damageTag = "minecraft:is_projectile";
        }

        List<Rule> rules = AccessoryChecker.activeChargeRules(attacker);
        if (rules.isEmpty()) return;
        for (Rule rule : rules) {
            RuleRuntime runtime = state.getOrCreate(rule);
            if (runtime.getCharge() > 0) {
                multiplier *= Math.max(0.0D, runtime.getChargeMultiplier());
                runtime.consumeCharge();
                consumed = true;
            }
            if (runtime.getChargeTagRemaining() > 0 && runtime.chargeTagMatches(damageTag, damageType)) {
                multiplier *= Math.max(0.0D, runtime.getChargeTagMultiplier());
                runtime.consumeChargeTag();
                consumed = true;
            }
        }
        if (consumed && Math.abs(multiplier - 1.0D) > 1e-09) {
            event.setAmount(event.getAmount() * (float) multiplier);
        }
    }

    private void executeAttackTagRules(ServerPlayer attacker, LivingHurtEvent event) {
        executeAttackTagRules(attacker, event, AccessoryChecker.activeRuleIds(attacker));
    }

    /**
     * Each attack_tag rule gets the hurt event and the victim. Whether the tag matches is decided
     * by its trigger module and conditions.
     */
    private void executeAttackTagRules(ServerPlayer attacker, LivingHurtEvent event, Set<String> activeRuleIds) {
        List<Rule> rules = AccessoryChecker.activeRulesByTrigger(attacker, "trigger.attack_tag");
        if (rules.isEmpty()) {
            return;
        }
        PlayerRuleState state = PlayerRuleState.get(attacker);
        for (Rule rule : rules) {
            executeRule(attacker, rule, state.getOrCreate(rule), "trigger.attack_tag", event,
                    attacker, event.getEntity(), true);
        }
    }

    /**
     * The whole registry is scanned, not just active rules, so kills are tallied for unequipped
     * rules too. The set stops a rule with both modules from being recorded twice.
     */
    private void recordKill(ServerPlayer player) {
        PlayerRuleState state = PlayerRuleState.get(player);
        long now = player.m_9236_().m_46467_();
        Set<String> ids = new HashSet<>();
        for (Rule rule : RuleRegistry.byModule("resource.kill")) ids.add(rule.id);
        for (Rule rule : RuleRegistry.byModule("variable.kill")) ids.add(rule.id);
        for (String id : ids) ResourceManager.recordKill(state, id, now);
    }

    /**
     * Same union-and-dedupe pattern as recordKill, for an owned entity's death.
     */
    private void recordSacrifice(ServerPlayer player) {
        PlayerRuleState state = PlayerRuleState.get(player);
        long now = player.m_9236_().m_46467_();
        Set<String> ids = new HashSet<>();
        for (Rule rule : RuleRegistry.byModule("resource.sacrifice")) ids.add(rule.id);
        for (Rule rule : RuleRegistry.byModule("variable.sacrifice")) ids.add(rule.id);
        for (String id : ids) ResourceManager.recordSacrifice(state, id, now);
    }

    /**
     * Each effect adds its first value divided by 20 to a time total and its second value plus 1
     * to a level total, split by harmful and beneficial category. An effect reporting 100 and 1
     * adds 5.0 and 2. Effects in any other category are ignored.
     */
    private static CompoundTag snapshot(LivingEntity entity) {
        CompoundTag tag = new CompoundTag();
        double buffTime = 0.0;
        double debuffTime = 0.0;
        double buffLevel = 0.0;
        double debuffLevel = 0.0;
        for (MobEffectInstance instance : entity.m_21220_()) {
            double seconds = instance.m_19557_() / 20.0;
            double amplifier = instance.m_19564_() + 1;
            if (instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                debuffTime += seconds;
                debuffLevel += amplifier;
            } else if (instance.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL) {
                buffTime += seconds;
                buffLevel += amplifier;
            }
        }
        tag.m_128347_("buffTime", buffTime);
        tag.m_128347_("debuffTime", debuffTime);
        tag.m_128347_("buffLevel", buffLevel);
        tag.m_128347_("debuffLevel", debuffLevel);
        return tag;
    }

    /**
     * Example: a rule with id " fire " and no usable curios tag gets "rule:fire". With curios
     * enabled and tag "ring", it gets "curios:ring".
     */
    private static String sharedChargeScopeKey(Rule rule) {
        String tag = RuleModuleSync.effectiveCuriosTag(rule);
        if (rule == null || !rule.curiosEnabled || tag == null || tag.isBlank()) {
            return "rule:" + (rule == null || rule.id == null ? "" : rule.id.trim());
        }
        return "curios:" + tag.trim();
    }

    /**
     * Maps short or legacy ids to full ones. Null becomes an empty string, which matches no
     * prefix, so every moduleOrder loop ignores it.
     */
    private static String canonical(String id) {
        if (id == null) return "";
        if ("requirement".equals(id) || "attribute_requirement".equals(id)) return "condition.attribute";
        if ("attribute_add".equals(id)) return "effect.attribute_add";
        if ("interval".equals(id)) return "modifier.interval";
        if ("qiqiao".equals(id)) return "trigger.unequip";
        if ("efficacy".equals(id)) return "modifier.efficacy";
        if ("swift".equals(id)) return "modifier.swift";
        return id;
    }

    // Per-thread stack of executing rules; blocks re-entry of the same rule and caps chain depth.
    private static final class ExecutionChain {
        /**
         * The deque keeps nesting order for depth limits and the set gives fast duplicate checks;
         * enter and exit keep both in step.
         */
        private final Deque<String> stack = new ArrayDeque<>();
        private final Set<String> active = new HashSet<>();

        private boolean enter(String key, int maxDepth) {
            if (stack.size() >= maxDepth || active.contains(key)) {
                return false;
            }
            stack.push(key);
            active.add(key);
            return true;
        }

        /**
         * Out-of-order exits remove the key from wherever it sits in the stack, so it is never
         * left behind.
         */
        private void exit(String key) {
            if (!stack.isEmpty() && stack.peek().equals(key)) {
                stack.pop();
            } else {
                stack.remove(key);
            }
            active.remove(key);
        }

        private boolean isEmpty() {
            return stack.isEmpty();
        }
    }
}
