/*
 * Adds a periodic sure-hit window and related side effects to hits made by players who have the
 * rule's accessory equipped. A caller must pair each beforeHurt with an afterHurt on the same
 * thread. beforeHurt pushes a snapshot onto a thread-local stack, and afterHurt pops it and
 * compares health and absorption to decide what followed. The per-player tick keeps each player's
 * pulse state: it re-checks equipment, closes windows and runs cooldowns. Non-melee hits rejected
 * inside an open window are queued and applied at the next server tick by setting health directly.
 * Bullet hits feed a charge counter, and melee hits may trigger a self-damage rebound.
 */
package com.ixbevan.zqdnd.engine;

import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.attribute.DndAbilityConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "zq_dnd", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SureShotAccessoryHooks {
    /**
     * Ids looked up in RuleRegistry: the main accessory rule, the bullet-charge rule and the
     * melee-rebound rule.
     */
    public static final String RULE_ID = "bizhong_de_zidan";
    public static final String BULLET_RULE_ID = "bizhong_de_zidan_bullet";
    public static final String MELEE_REBOUND_RULE_ID = "bizhong_de_zidan_melee_rebound";

    /**
     * A non-melee hit whose damage type id equals this exactly counts as a bullet; it is also the
     * default damage type for the armed charge.
     */
    private static final String DEFAULT_BULLET_DAMAGE_ID = "scgun:bullet";
    /**
     * Health or absorption must drop by more than this before a change counts as damage, so float
     * noise is ignored.
     */
    private static final float HEALTH_EPSILON = 1.0e-4F;

    /**
     * Keyed by player UUID and created on that player's first server tick. beforeHurt only reads
     * it, so a player without an entry never produces watched hits.
     */
    private static final Map<UUID, PulseState> PULSES = new HashMap<>();
    /**
     * Server-counter tick at which each player's melee rebound may fire again.
     */
    private static final Map<UUID, Long> NEXT_MELEE_REBOUND_TICK = new HashMap<>();
    /**
     * Rejected sure-hit hits waiting for resolution; afterHurt adds to it and the server tick end
     * drains it.
     */
    private static final List<PendingHit> PENDING_HITS = new ArrayList<>();
    /**
     * A stack rather than a single slot, so nested hurt calls on one thread pop their own context
     * in LIFO order.
     */
    private static final ThreadLocal<Deque<HitContext>> HIT_CONTEXTS = new ThreadLocal<>();

    private SureShotAccessoryHooks() {
    }

    /**
     * Long.MIN_VALUE in a tick field means unset; all ticks here are level game time.
     */
    private static final class PulseState {
        private long nextPulseTick = Long.MIN_VALUE;
        private long effectRemoveAtTick = Long.MIN_VALUE;
        private long nextEquipmentCheckTick = Long.MIN_VALUE;
        private Rule cachedRule;
        private boolean equipped;
        private boolean sureHitReady;
        private boolean sureHitEffectActive;
    }

    /**
     * Snapshot taken before the hurt call; entries with watched false only keep nested
     * before/after pairs aligned.
     */
    private record HitContext(LivingEntity target, DamageSource source, float amount,
                              float healthBefore, float absorptionBefore, ServerPlayer attacker, boolean watched,
                              boolean nonMelee, boolean melee, boolean bullet, boolean sureHitEffect) {
    }

    /**
     * Health and absorption recorded after the rejected call let resolution detect whether
     * something else hurt the target in the meantime.
     */
    private record PendingHit(MinecraftServer server, LivingEntity target, DamageSource source, float amount,
                              float healthAfterCall, float absorptionAfterCall, ServerPlayer attacker, boolean bullet,
                              long dueServerTick) {
    }

    /**
     * When a hit is not watched and no stack exists yet, nothing is pushed, and the matching
     * afterHurt then finds no stack and returns, so the pairing still balances.
     */
    public static void beforeHurt(LivingEntity target, DamageSource source, float amount) {
        if (target == null || target.m_9236_().m_5776_()) {
            return;
        }
        Deque<HitContext> stack = HIT_CONTEXTS.get();
        ServerPlayer attacker = resolvePlayer(source);
        // Hits a player deals to themselves are excluded, so self-damage from the bullet charge or
        // the rebound is never watched.
        boolean externalPlayerHit = source != null && attacker != null && attacker != target;
        // Uses the rule cached by the player tick, so equipping or removing the accessory takes
        // effect only at that player's next equipment check.
        Rule mainRule = externalPlayerHit ? getCachedEquippedRule(attacker) : null;
        boolean watched = externalPlayerHit && mainRule != null && target.m_6084_()
                && amount > 0.0F && Float.isFinite(amount);

        if (!watched) {
            if (stack != null) {
                stack.push(new HitContext(target, source, amount, target.m_21223_(), target.m_6103_(),
                        null, false, false, false, false, false));
            }
            return;
        }

        boolean melee = isMeleeSource(source);
        boolean nonMelee = !melee;
        // The sure-hit check below is evaluated only for non-melee hits with the module present;
        // because of short-circuiting, melee hits never consume the ready flag.
        boolean bullet = nonMelee && DEFAULT_BULLET_DAMAGE_ID.equals(damageTypeId(source));

        // 非近战命中且必中窗口开启时，清除目标的无敌时间。
        boolean sureHitEffect = nonMelee
                && mainRule.firstModuleIndex("effect.sure_hit") >= 0
                && openOrCheckPulseWindow(attacker);

        // Created lazily here and removed by afterHurt once it is empty, so the thread keeps no
        // stack between unrelated hits.
        if (stack == null) {
            stack = new ArrayDeque<>();
            HIT_CONTEXTS.set(stack);
        }
        if (sureHitEffect) {
            // Done before the hurt call proceeds, so a recent earlier hit cannot block this one.
            target.f_19802_ = 0;
        }
        stack.push(new HitContext(target, source, amount, target.m_21223_(), target.m_6103_(),
                attacker, true, nonMelee, melee, bullet, sureHitEffect));
    }

    /**
     * hurtAccepted is the caller's result for the same hurt call that beforeHurt saw.
     */
    public static void afterHurt(LivingEntity target, boolean hurtAccepted) {
        if (target == null || target.m_9236_().m_5776_()) {
            return;
        }
        Deque<HitContext> stack = HIT_CONTEXTS.get();
        // 调用线程和 before/after 应该配对。如果上下文缺失，保守地不补发伤害，避免重复造成伤害。
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // push adds at the head and poll removes from the head, so this returns the most recently
        // pushed context.
        HitContext context = stack.poll();
        if (stack.isEmpty()) {
            HIT_CONTEXTS.remove();
        }
        // A target mismatch means the pairing broke; the context is dropped without side effects.
        if (context == null || context.target() != target || !context.watched()) {
            return;
        }

        // 若本次调用已实际扣血，只处理计数与反噬效果，不再补发伤害。
        float healthAfterCall = target.m_21223_();
        float absorptionAfterCall = target.m_6103_();
        // Example: health 20 before and 19.99995 after is not damage, because the drop is under
        // the epsilon.
        boolean actualDamage = healthAfterCall < context.healthBefore() - HEALTH_EPSILON
                || absorptionAfterCall < context.absorptionBefore() - HEALTH_EPSILON;
        // A measurable loss counts here even when hurtAccepted is false.
        if (actualDamage) {
            // 子弹连续命中计数器只在真正扣血后推进。
            if (context.bullet()) {
                registerBulletHit(context.attacker());
            }
            // 近战反噬只在近战真正扣血后触发，作用于攻击者自身。
            if (context.melee()) {
                applyMeleeReboundIfConfigured(context.attacker(), context.source());
            }
            return;
        }

        // 必中窗口内的非近战伤害被拒绝且未扣血时，记录下来稍后强制补回。
        if (context.nonMelee() && context.sureHitEffect() && !hurtAccepted) {
            MinecraftServer server = target.m_9236_().m_7654_();
            if (server == null) {
                return;
            }
            // 延迟到下一个服务器 tick 再结算。
            PENDING_HITS.add(new PendingHit(server, target, context.source(), context.amount(),
                    healthAfterCall, absorptionAfterCall, context.attacker(), context.bullet(), server.m_129921_() + 1L));
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per player tick, in the END phase and only for server players.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        UUID id = player.m_20148_();
        long now = player.m_9236_().m_46467_();
        PulseState state = PULSES.computeIfAbsent(id, ignored -> new PulseState());

        // The first tick checks at once because the field starts unset; later checks run every 20
        // level ticks and re-read the rule from the registry.
        if (state.nextEquipmentCheckTick == Long.MIN_VALUE || now >= state.nextEquipmentCheckTick) {
            boolean wasEquipped = state.equipped;
            state.cachedRule = RuleRegistry.get(RULE_ID);
            state.equipped = state.cachedRule != null
                    && state.cachedRule.firstModuleIndex("effect.sure_hit") >= 0
                    && hasAccessory(player, state.cachedRule);
            state.nextEquipmentCheckTick = now + 20L;
            // A fresh equip makes the player ready at once, so the first qualifying shot opens a
            // window without waiting for a cooldown.
            if (state.equipped && !wasEquipped) {
                state.sureHitReady = true;
                state.nextPulseTick = Long.MIN_VALUE;
                clearSureHitEffect(state);
            }
        }

        // Resets everything while unequipped so a later equip starts fresh; the early return skips
        // the window logic below.
        if (!state.equipped) {
            clearSureHitEffect(state);
            state.sureHitReady = false;
            state.nextPulseTick = Long.MIN_VALUE;
            return;
        }

        // Pulse timing uses the level game time read above, while pending hits and rebound
        // cooldowns use the server counter. Never compare values from the two. When the window
        // ends, the cooldown from the first parameter starts: a window closing at 500 with "13t"
        // becomes ready at 513.
        if (state.sureHitEffectActive && now >= state.effectRemoveAtTick) {
            clearSureHitEffect(state);
            state.sureHitReady = false;
            state.nextPulseTick = now + getTimeParam(state.cachedRule, "effect.sure_hit", 0, 13);
        }

        // Example: with the cooldown ending at 513, the tick at level time 513 sets ready and
        // clears the pending cooldown.
        if (!state.sureHitEffectActive && !state.sureHitReady
                && state.nextPulseTick != Long.MIN_VALUE && now >= state.nextPulseTick) {
            state.sureHitReady = true;
            state.nextPulseTick = Long.MIN_VALUE;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Pending hits are drained only in the END phase and only for entries belonging to this
        // server.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        if (PENDING_HITS.isEmpty()) {
            return;
        }
        List<PendingHit> due = new ArrayList<>();
        Iterator<PendingHit> iterator = PENDING_HITS.iterator();
        while (iterator.hasNext()) {
            PendingHit pending = iterator.next();
            if (pending.server() != server || now < pending.dueServerTick()) {
                continue;
            }
            due.add(pending);
            iterator.remove();
        }
        if (due.isEmpty()) {
            return;
        }

        // Identity keys group hits by the same entity object, so each target is resolved against
        // one health snapshot.
        Map<LivingEntity, List<PendingHit>> byTarget = new IdentityHashMap<>();
        for (PendingHit pending : due) {
            byTarget.computeIfAbsent(pending.target(), ignored -> new ArrayList<>()).add(pending);
        }

        for (Map.Entry<LivingEntity, List<PendingHit>> entry : byTarget.entrySet()) {
            LivingEntity target = entry.getKey();
            if (target == null || target.m_9236_().m_5776_() || !target.m_6084_()) {
                continue;
            }
            // 若目标在延迟期间已经受到其他伤害，则不再补发。
            float healthAtResolution = target.m_21223_();
            float absorptionAtResolution = target.m_6103_();
            for (PendingHit pending : entry.getValue()) {
                // Stops the group once the target no longer passes the liveness check, for example
                // after a forced loss killed it.
                if (!target.m_6084_()) {
                    break;
                }
                // Any drop since afterHurt's snapshot, beyond the epsilon, skips this entry.
                if (healthAtResolution < pending.healthAfterCall() - HEALTH_EPSILON
                        || absorptionAtResolution < pending.absorptionAfterCall() - HEALTH_EPSILON) {
                    continue;
                }
                // The bullet counter advances only when the forced loss actually lowered health.
                if (applyForcedHealthLoss(target, pending.source(), pending.amount()) && pending.bullet()) {
                    registerBulletHit(pending.attacker());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Pending hits for this player stay queued and resolve normally.
        UUID id = event.getEntity().m_20148_();
        PULSES.remove(id);
        NEXT_MELEE_REBOUND_TICK.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears per-player and pending data; removing the thread-local affects only the thread
        // handling this event.
        PULSES.clear();
        NEXT_MELEE_REBOUND_TICK.clear();
        PENDING_HITS.clear();
        HIT_CONTEXTS.remove();
    }

    /**
     * Any throwable from the checker counts as not equipped, which unequips the player at that
     * check.
     */
    private static boolean hasAccessory(ServerPlayer player, Rule rule) {
        try {
            return AccessoryChecker.has(player, rule);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null unless the latest equipment check found the accessory equipped.
     */
    private static Rule getCachedEquippedRule(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        PulseState state = PULSES.get(player.m_20148_());
        return state != null && state.equipped ? state.cachedRule : null;
    }

    /**
     * Returns true for every non-melee hit while a window is open; otherwise it opens a window
     * only by consuming the ready flag. Expired windows are also closed here, because a hit can
     * arrive before that player's tick handles the expiry.
     */
    private static boolean openOrCheckPulseWindow(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        PulseState state = PULSES.get(player.m_20148_());
        if (state == null || !state.equipped || state.cachedRule == null) {
            return false;
        }
        long now = player.m_9236_().m_46467_();
        if (state.sureHitEffectActive && now >= state.effectRemoveAtTick) {
            clearSureHitEffect(state);
            state.sureHitReady = false;
            state.nextPulseTick = now + getTimeParam(state.cachedRule, "effect.sure_hit", 0, 13);
            return false;
        }
        if (state.sureHitEffectActive) {
            return true;
        }
        if (!state.sureHitReady) {
            return false;
        }
        state.sureHitReady = false;
        state.sureHitEffectActive = true;
        // 窗口持续时间取第二个参数，默认 1 tick。
        int window = getTimeParam(state.cachedRule, "effect.sure_hit", 1, 1);
        // The floor of one keeps a "0t" window open for one tick, so it cannot close on the tick
        // it opened.
        state.effectRemoveAtTick = now + Math.max(1, window);
        return true;
    }

    private static void clearSureHitEffect(PulseState state) {
        state.sureHitEffectActive = false;
        state.effectRemoveAtTick = Long.MIN_VALUE;
    }

    /**
     * The count lives in the player's RuleRuntime. With the default of 7, hits one to six only
     * store the count; the seventh resets it and arms the charge.
     */
    private static void registerBulletHit(ServerPlayer attacker) {
        if (attacker == null || attacker.m_9236_().m_7654_() == null) {
            return;
        }
        Rule rule = RuleRegistry.get(BULLET_RULE_ID);
        if (rule == null) {
            return;
        }
        int moduleIndex = rule.firstModuleIndex("effect.deadeye_bullet");
        if (moduleIndex < 0) {
            return;
        }
        List<String> values = rule.paramsAt(moduleIndex);
        int required = Math.max(1, parseInt(values, 0, 7));
        try {
            RuleRuntime runtime = PlayerRuleState.get(attacker).getOrCreate(rule);
            int count = runtime.getResourceCounter() + 1;
            if (count < required) {
                runtime.setResourceCounter(count);
                return;
            }
            // 达到所需命中次数后清零计数，为下一发子弹附加伤害倍率，并对自身造成伤害。
            runtime.setResourceCounter(0);
            // Parameters by position: required hits, self-damage (default 6), damage type for the
            // charge, and multiplier (default 3; "300%" gives 3.0).
            float selfDamage = Math.max(0.0F, parseFloat(values, 1, 6.0F));
            String damageType = paramValue(values, 2, DEFAULT_BULLET_DAMAGE_ID);
            double multiplier = Math.max(0.0D, parseDouble(values, 3, 3.0D));
            runtime.armChargeTag("", damageType, 1, multiplier);
            if (selfDamage > 0.0F) {
                // Zeroed before so the self-damage lands, and after so it does not block the
                // player's next incoming hit.
                attacker.f_19802_ = 0;
                attacker.m_6469_(attacker.m_269291_().m_269341_(), selfDamage);
                attacker.f_19802_ = 0;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null, blank or out-of-range entries give the fallback; other values are trimmed.
     */
    private static String paramValue(List<String> values, int offset, String fallback) {
        return offset >= 0 && offset < values.size() && values.get(offset) != null && !values.get(offset).isBlank()
                ? values.get(offset).trim() : fallback;
    }

    /**
     * Unparsable text gives the fallback instead of an exception.
     */
    private static int parseInt(List<String> values, int offset, int fallback) {
        try {
            return Integer.parseInt(paramValue(values, offset, Integer.toString(fallback)));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static float parseFloat(List<String> values, int offset, float fallback) {
        try {
            return Float.parseFloat(paramValue(values, offset, Float.toString(fallback)));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A trailing percent sign divides by 100, so "50%" gives 0.5; plain numbers are not rescaled,
     * unlike getRatioParam.
     */
    private static double parseDouble(List<String> values, int offset, double fallback) {
        String raw = paramValue(values, offset, Double.toString(fallback));
        try {
            if (raw.endsWith("%")) {
                return Double.parseDouble(raw.substring(0, raw.length() - 1)) / 100.0D;
            }
            return Double.parseDouble(raw);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Triggers only after real melee damage, and the cooldown is measured on the server counter.
     * Parameters of effect.melee_rebound: 0 is the max-health fraction (default 0.80), 1 the fire
     * duration in ticks (default 400), 2 the cooldown (default 600).
     */
    private static void applyMeleeReboundIfConfigured(ServerPlayer attacker, DamageSource source) {
        if (attacker == null || !attacker.m_6084_() || source == null) {
            return;
        }
        MinecraftServer server = attacker.m_9236_().m_7654_();
        if (server == null) {
            return;
        }
        long now = server.m_129921_();
        Long next = NEXT_MELEE_REBOUND_TICK.get(attacker.m_20148_());
        if (next != null && now < next) {
            return;
        }

        // A missing rule, module or trigger match returns before any cooldown is recorded.
        Rule rule = RuleRegistry.get(MELEE_REBOUND_RULE_ID);
        if (rule == null || rule.firstModuleIndex("effect.melee_rebound") < 0
                || !configuredTriggerMatches(rule, source)) {
            return;
        }

        int cooldown = Math.max(0, getTimeParam(rule, "effect.melee_rebound", 2, 600));
        int fireDuration = Math.max(0, getTimeParam(rule, "effect.melee_rebound", 1, 400));
        double fraction = Math.max(0.0D, Math.min(1.0D, getRatioParam(rule, "effect.melee_rebound", 0, 0.80D)));
        // The floor of one keeps a "0t" cooldown from allowing repeats within the same server
        // tick.
        NEXT_MELEE_REBOUND_TICK.put(attacker.m_20148_(), now + Math.max(1, cooldown));
        if (fireDuration > 0) {
            // Ticks are divided by 20 and rounded up: 400 gives 20, 30 gives 2.
            attacker.m_20254_(Math.max(1, (fireDuration + 19) / 20));
        }

        // 按最大生命值比例对攻击者自身造成伤害，前后清零无敌时间以确保生效。
        float amount = (float) (attacker.m_21233_() * fraction);
        if (amount > 0.0F) {
            attacker.f_19802_ = 0;
            attacker.m_6469_(attacker.m_269291_().m_269341_(), amount);
            attacker.f_19802_ = 0;
        }
    }

    /**
     * trigger.attack parameter 0 is the type (default "any"), and parameter 1 is an optional exact
     * damage-type id that must also match.
     */
    private static boolean configuredTriggerMatches(Rule rule, DamageSource source) {
        int index = rule.firstModuleIndex("trigger.attack");
        if (index < 0) {
            return false;
        }
        List<String> params = rule.paramsAt(index);
        String type = params.size() > 0 && !params.get(0).isBlank() ? params.get(0).trim().toLowerCase(Locale.ROOT) : "any";
        String damageType = params.size() > 1 ? params.get(1).trim() : "";
        if (!damageType.isBlank() && !damageType.equals(damageTypeId(source))) {
            return false;
        }
        return switch (type) {
            case "any" -> true;
            case "melee" -> isMeleeSource(source);
            case "projectile" -> source.m_7640_() instanceof Projectile;
            // Substring match on the full id, so "mymod:arcane_bolt" counts as magic.
            case "magic" -> {
                String id = damageTypeId(source);
                yield id.contains("magic") || id.contains("spell") || id.contains("arcane");
            }
            case "environment" -> source.m_7639_() == null;
            // Any other type is compared with the full damage id, for example "minecraft:arrow".
            default -> type.equals(damageTypeId(source));
        };
    }

    /**
     * Lowers health directly without a hurt call; returns true only when health actually went
     * down.
     */
    private static boolean applyForcedHealthLoss(LivingEntity target, DamageSource source, float amount) {
        if (!target.m_6084_() || amount <= 0.0F || !Float.isFinite(amount)) {
            return false;
        }
        float effectiveAmount = amount;
        // Entities in the limited set take a tenth, so 10 becomes 1.
        if (DndAbilityConfig.isLimitedSetHealthEntity(target)) {
            effectiveAmount *= 0.1F;
        }
        if (effectiveAmount <= 0.0F || !Float.isFinite(effectiveAmount)) {
            return false;
        }
        float before = target.m_21223_();
        float after = Math.max(0.0F, before - effectiveAmount);
        // Health already at zero cannot go lower, so nothing happens and false is returned.
        if (after >= before) {
            return false;
        }
        target.m_21153_(after);
        target.f_19802_ = 0;
        // When health reaches zero, the original source is passed to m_6667_.
        if (after <= 0.0F) {
            target.m_6667_(source);
        }
        return true;
    }

    /**
     * The player behind m_7639_ is preferred; m_7640_ is tried only when that gives none.
     */
    private static ServerPlayer resolvePlayer(DamageSource source) {
        if (source == null) {
            return null;
        }
        ServerPlayer player = findPlayerOwner(source.m_7639_());
        if (player != null) {
            return player;
        }
        return findPlayerOwner(source.m_7640_());
    }

    /**
     * Follows projectile and ownable owner links for up to four hops, so a player several links
     * back is still found.
     */
    private static ServerPlayer findPlayerOwner(Entity entity) {
        Entity current = entity;
        for (int depth = 0; current != null && depth < 4; depth++) {
            if (current instanceof ServerPlayer player) {
                return player;
            }
            Entity owner = null;
            if (current instanceof Projectile projectile) {
                owner = projectile.m_19749_();
            }
            if (owner == null && current instanceof OwnableEntity ownable) {
                owner = ownable.m_269323_();
            }
            // An entity that owns itself would loop, so the search stops there.
            if (owner == current) {
                return null;
            }
            current = owner;
        }
        return null;
    }

    /**
     * The explicit list is checked first. Then any projectile hit is non-melee, the namespace is
     * stripped, and ranged words exclude the id. Otherwise "melee" in the path or an "_attack"
     * suffix qualifies: "mymod:heavy_attack" is melee, "mymod:explosion_attack" is not.
     */
    private static boolean isMeleeSource(DamageSource source) {
        String id = damageTypeId(source);
        if (id.isBlank()) {
            return false;
        }
        if ("scgun:melee".equals(id)
                || "minecraft:player_attack".equals(id)
                || "minecraft:mob_attack".equals(id)
                || "minecraft:mob_attack_no_aggro".equals(id)
                || "minecraft:sting".equals(id)
                || "minecraft:thorns".equals(id)) {
            return true;
        }

        if (source.m_7640_() instanceof Projectile) {
            return false;
        }
        String path = id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : id;
        if (path.contains("bullet") || path.contains("projectile") || path.contains("spell") || path.contains("magic")
                || path.contains("explosion") || path.contains("fireball")) {
            return false;
        }
        return path.contains("melee") || path.endsWith("_attack");
    }

    /**
     * Uses the registry key as "namespace:path" when the holder has one, and falls back to
     * m_19385_ otherwise; a null source gives an empty string.
     */
    private static String damageTypeId(DamageSource source) {
        if (source == null) {
            return "";
        }
        return source.m_269150_().m_203543_()
                .map(ResourceKey::m_135782_)
                .map(ResourceLocation::toString)
                .orElse(source.m_19385_());
    }

    /**
     * A missing rule or module gives an empty list, so callers fall back to their defaults.
     */
    private static List<String> params(Rule rule, String moduleId) {
        if (rule == null) {
            return List.of();
        }
        int index = rule.firstModuleIndex(moduleId);
        return index < 0 ? List.of() : rule.paramsAt(index);
    }

    /**
     * Unlike paramValue, this does not check for null entries.
     */
    private static String getStringParam(Rule rule, String moduleId, int offset, String fallback) {
        List<String> values = params(rule, moduleId);
        return offset >= 0 && offset < values.size() && !values.get(offset).isBlank()
                ? values.get(offset).trim() : fallback;
    }

    /**
     * Values above 1 and up to 100 are read as percentages: "80" and "0.8" both give 0.8, while
     * "150" stays 150 and the caller clamps it to 1.
     */
    private static double getRatioParam(Rule rule, String moduleId, int offset, double fallback) {
        String raw = getStringParam(rule, moduleId, offset, Double.toString(fallback)).trim();
        try {
            if (raw.endsWith("%")) {
                return Double.parseDouble(raw.substring(0, raw.length() - 1)) / 100.0D;
            }
            double value = Double.parseDouble(raw);
            return value > 1.0D && value <= 100.0D ? value / 100.0D : value;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * "ms" is checked before "s" because it also ends in s: "250ms" gives 5, "2s" gives 40, "1m"
     * gives 1200, and bare numbers are ticks. Negative results become 0.
     */
    private static int getTimeParam(Rule rule, String moduleId, int offset, int fallbackTicks) {
        String raw = getStringParam(rule, moduleId, offset, fallbackTicks + "t")
                .toLowerCase(Locale.ROOT);
        try {
            if (raw.endsWith("ms")) {
                return Math.max(0, (int) Math.round(Double.parseDouble(raw.substring(0, raw.length() - 2)) / 50.0D));
            }
            if (raw.endsWith("t")) {
                return Math.max(0, (int) Math.round(Double.parseDouble(raw.substring(0, raw.length() - 1))));
            }
            if (raw.endsWith("s")) {
                return Math.max(0, (int) Math.round(Double.parseDouble(raw.substring(0, raw.length() - 1)) * 20.0D));
            }
            if (raw.endsWith("m")) {
                return Math.max(0, (int) Math.round(Double.parseDouble(raw.substring(0, raw.length() - 1)) * 1200.0D));
            }
            return Math.max(0, (int) Math.round(Double.parseDouble(raw)));
        } catch (Exception ignored) {
            return fallbackTicks;
        }
    }
}
