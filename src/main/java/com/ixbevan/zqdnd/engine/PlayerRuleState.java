/*
 * Keeps per-player rule state: a runtime object per rule id plus integer charge pools that several
 * rules can share through a common scope key. The state is attached to every player as a Forge
 * capability whose Provider saves and loads it as NBT, and clone carries it from the old player
 * entity to the new one. When a player has no capability, get hands out a fallback state held in a
 * weak map, and clone takes that fallback over before clearing it. Charge methods trim scope keys
 * and store only positive values, so a missing key and a zero charge read the same.
 */
package com.ixbevan.zqdnd.engine;

import com.mojang.logging.LogUtils;
import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.RuleModuleSync;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

public final class PlayerRuleState {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final Capability<PlayerRuleState> CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});
    /**
     * Fallback states for players whose capability lookup came back empty; weak keys let an entry
     * go once its player object is no longer strongly reachable, and every access locks the map
     * itself so lookup and insert happen as one step.
     */
    private static final Map<Player, PlayerRuleState> MISSING_CAPABILITY_STATES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<String, RuleRuntime> rules = new LinkedHashMap<>();
    private final Map<String, Integer> sharedCharges = new LinkedHashMap<>();

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.register(PlayerRuleState.class);
    }

    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (!(event.getObject() instanceof Player)) {
            return;
        }
        event.addCapability(new ResourceLocation("zq_dnd", "rule_state"), new Provider());
    }

    /**
     * Forge invalidates the dead player's capabilities before this event, so they are revived to
     * read the old state and invalidated again afterwards. A fallback state is used only when the
     * capability is absent; either way the old player's fallback entry is dropped so it cannot be
     * found again.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        original.reviveCaps();
        PlayerRuleState oldState = original.getCapability(CAPABILITY).orElse(null);
        if (oldState == null) {
            oldState = takeFallbackState(original);
        } else {
            discardFallbackState(original);
        }
        // If both events carry the same entity, copying is skipped because copyFrom clears its own
        // maps first and would wipe the source.
        if (oldState != null && original != event.getEntity()) {
            PlayerRuleState newState = get(event.getEntity());
            newState.copyFrom(oldState);
        }
        original.invalidateCaps();
        discardFallbackState(original);
    }

    /**
     * Returns the attached capability when present; otherwise it returns one shared fallback per
     * player object, creating it on first use. The error is logged only when a fallback is
     * created, not on later lookups, and anything stored in the fallback is never written to the
     * save.
     */
    public static PlayerRuleState get(Player player) {
        PlayerRuleState state = player.getCapability(CAPABILITY).orElse(null);
        if (state != null) {
            return state;
        }
        synchronized (MISSING_CAPABILITY_STATES) {
            state = MISSING_CAPABILITY_STATES.get(player);
            if (state != null) {
                return state;
            }
            state = new PlayerRuleState();
            MISSING_CAPABILITY_STATES.put(player, state);
        }
        LOGGER.error("ZQ DND PlayerRuleState capability is missing for player={} uuid={} dimension={} removed={} capabilityRegistered={}; using a transient fallback state to prevent a crash. This does not restore capability serialization.",
                player.m_7755_().getString(),
                player.m_20148_(),
                player.m_9236_().m_46472_().m_135782_(),
                player.m_213877_(),
                CAPABILITY.isRegistered());
        return state;
    }

    private static PlayerRuleState takeFallbackState(Player player) {
        synchronized (MISSING_CAPABILITY_STATES) {
            return MISSING_CAPABILITY_STATES.remove(player);
        }
    }

    private static void discardFallbackState(Player player) {
        synchronized (MISSING_CAPABILITY_STATES) {
            MISSING_CAPABILITY_STATES.remove(player);
        }
    }

    /**
     * Creates the runtime on first use and rebinds it to a charge scope on every call, so a rule
     * whose curios settings change picks up its new scope on the next lookup. A rule id the
     * registry does not know falls back to a "rule:" scope built from the raw id.
     */
    public RuleRuntime getOrCreate(String ruleId) {
        RuleRuntime runtime = rules.get(ruleId);
        if (runtime == null) {
            runtime = new RuleRuntime();
            rules.put(ruleId, runtime);
        }
        Rule rule = RuleRegistry.get(ruleId);
        if (rule != null) {
            runtime.bindSharedChargeStore(this, chargeScopeKey(rule));
        } else {
            runtime.bindSharedChargeStore(this, "rule:" + (ruleId == null ? "" : ruleId));
        }
        return runtime;
    }

    /**
     * A null rule is routed through the string overload with an empty id.
     */
    public RuleRuntime getOrCreate(Rule rule) {
        if (rule == null) {
            return getOrCreate("");
        }
        RuleRuntime runtime = rules.get(rule.id);
        if (runtime == null) {
            runtime = new RuleRuntime();
            rules.put(rule.id, runtime);
        }
        runtime.bindSharedChargeStore(this, chargeScopeKey(rule));
        return runtime;
    }

    public RuleRuntime get(String ruleId) {
        return rules.get(ruleId);
    }

    /**
     * Rules with curios enabled and a non-blank effective tag share one pool: two such rules
     * tagged " ring " and "ring" both map to "curios:ring". Any other rule gets a private
     * "rule:<trimmed id>" pool.
     */
    private static String chargeScopeKey(Rule rule) {
        String tag = rule == null ? "" : RuleModuleSync.effectiveCuriosTag(rule);
        if (rule != null && rule.curiosEnabled && tag != null && !tag.isBlank()) {
            return "curios:" + tag.trim();
        }
        return "rule:" + (rule == null || rule.id == null ? "" : rule.id.trim());
    }

    public int getSharedCharge(String scopeKey) {
        return getSharedChargeInternal(normalizeChargeScope(scopeKey));
    }

    public void setSharedCharge(String scopeKey, int value) {
        setSharedChargeInternal(normalizeChargeScope(scopeKey), value);
    }

    public void incrementSharedCharge(String scopeKey, int amount) {
        addSharedChargeInternal(normalizeChargeScope(scopeKey), amount);
    }

    /**
     * A non-positive amount always counts as available, matching consumeSharedCharge, which
     * succeeds without spending anything for such amounts.
     */
    public boolean hasSharedCharge(String scopeKey, int amount) {
        return amount <= 0 || getSharedCharge(scopeKey) >= amount;
    }

    public boolean consumeSharedCharge(String scopeKey, int amount) {
        return consumeSharedChargeInternal(normalizeChargeScope(scopeKey), amount);
    }

    public int consumeAllSharedCharge(String scopeKey) {
        return consumeAllSharedChargeInternal(normalizeChargeScope(scopeKey));
    }

    /**
     * Negative stored values read as 0, so callers never see a charge below zero.
     */
    int getSharedChargeInternal(String scopeKey) {
        return Math.max(0, sharedCharges.getOrDefault(normalizeChargeScope(scopeKey), 0));
    }

    /**
     * Blank keys are ignored, and a value of 0 or less removes the entry, so the map holds only
     * positive charges.
     */
    void setSharedChargeInternal(String scopeKey, int value) {
        String key = normalizeChargeScope(scopeKey);
        if (key.isBlank()) {
            return;
        }
        int normalized = Math.max(0, value);
        if (normalized == 0) {
            sharedCharges.remove(key);
        } else {
            sharedCharges.put(key, normalized);
        }
    }

    /**
     * The sum is taken as a long and capped, so adding 10 to Integer.MAX_VALUE - 5 stores
     * Integer.MAX_VALUE instead of wrapping negative.
     */
    void addSharedChargeInternal(String scopeKey, int amount) {
        if (amount <= 0) {
            return;
        }
        String key = normalizeChargeScope(scopeKey);
        if (key.isBlank()) {
            return;
        }
        long next = (long) getSharedChargeInternal(key) + amount;
        sharedCharges.put(key, (int) Math.min(Integer.MAX_VALUE, next));
    }

    /**
     * All-or-nothing: with 5 stored, consuming 3 leaves 2, a later request for 3 returns false and
     * changes nothing, and consuming the last 2 removes the key.
     */
    boolean consumeSharedChargeInternal(String scopeKey, int amount) {
        if (amount <= 0) {
            return true;
        }
        String key = normalizeChargeScope(scopeKey);
        int current = getSharedChargeInternal(key);
        if (current < amount) {
            return false;
        }
        setSharedChargeInternal(key, current - amount);
        return true;
    }

    /**
     * Returns what was spent, 0 when the pool was empty, and leaves the key absent afterwards.
     */
    int consumeAllSharedChargeInternal(String scopeKey) {
        String key = normalizeChargeScope(scopeKey);
        int consumed = getSharedChargeInternal(key);
        if (consumed > 0) {
            sharedCharges.remove(key);
        }
        return consumed;
    }

    private static String normalizeChargeScope(String scopeKey) {
        return scopeKey == null ? "" : scopeKey.trim();
    }

    /**
     * Returns the live map, so callers' changes alter this state directly and runtimes added here
     * skip the charge binding done by getOrCreate.
     */
    public Map<String, RuleRuntime> rules() {
        return rules;
    }

    /**
     * Runtimes are deep-copied through an NBT round trip, so old and new players never share a
     * RuleRuntime object. Charge values are immutable Integers, so copying the map is enough.
     */
    public void copyFrom(PlayerRuleState other) {
        // Both maps are cleared first, so the copy replaces this state rather than merging into
        // it.
        rules.clear();
        sharedCharges.clear();
        sharedCharges.putAll(other.sharedCharges);
        for (Map.Entry<String, RuleRuntime> entry : other.rules.entrySet()) {
            RuleRuntime runtime = new RuleRuntime();
            runtime.deserializeNBT(entry.getValue().serializeNBT());
            rules.put(entry.getKey(), runtime);
        }
    }

    /**
     * Writes a root tag holding a "rules" compound keyed by rule id and a "sharedCharges" compound
     * keyed by scope, clamping each charge to at least 0.
     */
    public CompoundTag serializeNBT() {
        CompoundTag root = new CompoundTag();
        CompoundTag all = new CompoundTag();
        CompoundTag shared = new CompoundTag();
        for (Map.Entry<String, RuleRuntime> entry : rules.entrySet()) {
            all.m_128365_(entry.getKey(), entry.getValue().serializeNBT());
        }
        for (Map.Entry<String, Integer> entry : sharedCharges.entrySet()) {
            shared.m_128405_(entry.getKey(), Math.max(0, entry.getValue()));
        }
        root.m_128365_("rules", all);
        root.m_128365_("sharedCharges", shared);
        return root;
    }

    /**
     * Existing entries are cleared before loading, compounds missing or of the wrong type load as
     * empty, and non-positive charges are dropped to keep the positive-only rule for the charge
     * map.
     */
    public void deserializeNBT(CompoundTag root) {
        rules.clear();
        sharedCharges.clear();
        if (root.m_128425_("sharedCharges", Tag.TAG_COMPOUND)) {
            CompoundTag shared = root.m_128469_("sharedCharges");
            for (String key : shared.m_128431_()) {
                int value = Math.max(0, shared.m_128451_(key));
                if (value > 0) {
                    sharedCharges.put(key, value);
                }
            }
        }
        CompoundTag all = root.m_128425_("rules", Tag.TAG_COMPOUND) ? root.m_128469_("rules") : new CompoundTag();
        for (String key : all.m_128431_()) {
            RuleRuntime runtime = new RuleRuntime();
            runtime.deserializeNBT(all.m_128469_(key));
            rules.put(key, runtime);
        }
    }

    /**
     * Each attached player gets its own state instance, exposed only for CAPABILITY and saved or
     * loaded through that instance's own NBT methods.
     */
    private static final class Provider implements ICapabilityProvider, ICapabilitySerializable<CompoundTag> {
        private final PlayerRuleState state = new PlayerRuleState();
        private final LazyOptional<PlayerRuleState> optional = LazyOptional.of(() -> state);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            return capability == CAPABILITY ? optional.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return state.serializeNBT();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            state.deserializeNBT(nbt);
        }
    }
}
