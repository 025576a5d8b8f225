/*
 * Keeps the state one rule needs from tick to tick and saves it to an NBT compound: a cooldown
 * countdown, modifier and resource counters, several kinds of charge, a timing state machine for
 * clicks with the scgun, limited-use solid and ethereal stacks, a last target, and kill and
 * sacrifice events stamped with their tick. Resource charge is held locally until
 * bindSharedChargeStore links a PlayerRuleState owner and a scope key. After that, every
 * resource-charge call goes to that owner, so runtimes bound to the same scope read and spend one
 * pool. tick moves the timers forward, needsTick reports whether any timer is still running, and
 * the event deques are pruned only when they are counted. serializeNBT and deserializeNBT
 * round-trip the state, but they never store the shared-charge link.
 */
package com.ixbevan.zqdnd.engine;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;

public final class RuleRuntime {
    /**
     * Starts at -1, before any trigger tick has been stored.
     */
    private long lastTriggerTick = -1L;
    private long cooldownRemaining;
    private int modifierCount;
    private boolean modifierOnceTriggered;
    private int resourceCounter;
    /**
     * Starts at -1, and deserializeNBT restores -1 when the tag has no such key.
     */
    private int lastObservedCounter = -1;
    private long resourceCounterWindowStart = -1L;
    private int charge;
    private double chargeMultiplier = 1.0D;
    private int resourceCharge;
    /**
     * Not serialized; while it is set together with a non-blank sharedChargeScope, every
     * resource-charge method delegates to this owner instead of the local resourceCharge field.
     */
    private transient PlayerRuleState sharedChargeOwner;
    private transient String sharedChargeScope = "";
    private String chargeTag = "";
    private String chargeDamageType = "";
    private int chargeTagRemaining;
    private double chargeTagMultiplier = 1.0D;
    private long scgunLastClickTick = -1L;
    private boolean scgunSilentReady;
    private long scgunDamageWindowUntil = -1L;
    private boolean scgunHeldLastTick;
    private int reactionCount;
    private int solidRemaining;
    private long solidExpiresAt = -1L;
    private int etherealRemaining;
    private long etherealExpiresAt = -1L;
    private long reactionRecoverAt = -1L;
    private String summonAttributeId = "";
    private double summonAttributeValue;
    private int summonAttributeRemaining;
    private UUID lastTargetUuid;
    /**
     * Never null: it starts empty, setLastTarget turns a null snapshot into an empty compound, and
     * loading falls back to an empty compound.
     */
    private CompoundTag lastTargetSnapshot = new CompoundTag();
    private boolean presentLastTick;
    private boolean executing;
    private String lastExecutionTrigger = "";
    /**
     * Holds tick numbers oldest first; pruning stops at the first entry still inside the window,
     * so callers must add ticks in non-decreasing order.
     */
    private final Deque<Long> killEvents = new ArrayDeque<>();
    private final Deque<Long> sacrificeEvents = new ArrayDeque<>();

    public long getLastTriggerTick() {
        return this.lastTriggerTick;
    }

    public void setLastTriggerTick(long value) {
        this.lastTriggerTick = value;
    }

    public long getCooldownRemaining() {
        return this.cooldownRemaining;
    }

    public void setCooldownRemaining(long value) {
        this.cooldownRemaining = Math.max(0L, value);
    }

    public int getModifierCount() {
        return this.modifierCount;
    }

    public void setModifierCount(int value) {
        this.modifierCount = Math.max(0, value);
    }

    public boolean isModifierOnceTriggered() {
        return this.modifierOnceTriggered;
    }

    public void setModifierOnceTriggered(boolean value) {
        this.modifierOnceTriggered = value;
    }

    public int getResourceCounter() {
        return this.resourceCounter;
    }

    public void setResourceCounter(int value) {
        this.resourceCounter = Math.max(0, value);
    }

    public int getLastObservedCounter() {
        return this.lastObservedCounter;
    }

    public void setLastObservedCounter(int value) {
        this.lastObservedCounter = value;
    }

    public long getResourceCounterWindowStart() {
        return this.resourceCounterWindowStart;
    }

    public void setResourceCounterWindowStart(long value) {
        this.resourceCounterWindowStart = value;
    }

    public int getCharge() {
        return this.charge;
    }

    public void setCharge(int value) {
        this.charge = Math.max(0, value);
    }

    /**
     * A null owner or a blank scope is ignored, so charge stays local. Binding the pair that is
     * already bound returns before anything changes. Example: 5 local charge, then binding to
     * scope "a" adds 5 to the owner's "a" pool and leaves 0 locally.
     */
    void bindSharedChargeStore(PlayerRuleState owner, String scopeKey) {
        String normalized = scopeKey == null ? "" : scopeKey.trim();
        if (owner == null || normalized.isBlank()) {
            return;
        }
        if (this.sharedChargeOwner == owner && normalized.equals(this.sharedChargeScope)) {
            return;
        }
        // Move any locally held charge into the shared store
        int legacyCharge = this.resourceCharge;
        this.resourceCharge = 0;
        this.sharedChargeOwner = owner;
        this.sharedChargeScope = normalized;
        if (legacyCharge > 0) {
            owner.addSharedChargeInternal(normalized, legacyCharge);
        }
    }

    public int getResourceCharge() {
        // Shared mode needs both an owner and a non-blank scope; otherwise the local field is
        // returned.
        if (this.sharedChargeOwner != null && !this.sharedChargeScope.isBlank()) {
            return this.sharedChargeOwner.getSharedChargeInternal(this.sharedChargeScope);
        }
        return this.resourceCharge;
    }

    public void setResourceCharge(int value) {
        // Negative values are clamped to 0 before they are stored, in shared or local mode.
        int normalized = Math.max(0, value);
        if (this.sharedChargeOwner != null && !this.sharedChargeScope.isBlank()) {
            this.sharedChargeOwner.setSharedChargeInternal(this.sharedChargeScope, normalized);
            return;
        }
        this.resourceCharge = normalized;
    }

    public void incrementCharge(int amount) {
        if (amount <= 0) {
            return;
        }
        if (this.sharedChargeOwner != null && !this.sharedChargeScope.isBlank()) {
            this.sharedChargeOwner.addSharedChargeInternal(this.sharedChargeScope, amount);
            return;
        }
        // Adds in long arithmetic so the total stops at Integer.MAX_VALUE instead of wrapping
        // negative; for example MAX_VALUE - 1 plus 5 gives MAX_VALUE.
        this.resourceCharge = (int) Math.min(Integer.MAX_VALUE, (long) this.resourceCharge + amount);
    }

    public boolean hasCharge(int amount) {
        // Zero or negative amounts always count as available.
        return amount <= 0 || getResourceCharge() >= amount;
    }

    /**
     * All or nothing: with 3 charge held, a request for 5 returns false and leaves all 3 in place.
     * Zero or negative requests succeed without spending anything.
     */
    public boolean consumeCharge(int amount) {
        if (amount <= 0) {
            return true;
        }
        if (this.sharedChargeOwner != null && !this.sharedChargeScope.isBlank()) {
            return this.sharedChargeOwner.consumeSharedChargeInternal(this.sharedChargeScope, amount);
        }
        if (this.resourceCharge < amount) {
            return false;
        }
        this.resourceCharge -= amount;
        return true;
    }

    /**
     * Returns how much was removed, which is 0 when nothing was held.
     */
    public int consumeAllCharge() {
        if (this.sharedChargeOwner != null && !this.sharedChargeScope.isBlank()) {
            return this.sharedChargeOwner.consumeAllSharedChargeInternal(this.sharedChargeScope);
        }
        int consumed = this.resourceCharge;
        this.resourceCharge = 0;
        return consumed;
    }

    public double getChargeMultiplier() {
        return this.chargeMultiplier;
    }

    public void setChargeMultiplier(double value) {
        this.chargeMultiplier = value;
    }

    public String getChargeTag() {
        return this.chargeTag;
    }

    public String getChargeDamageType() {
        return this.chargeDamageType;
    }

    public int getChargeTagRemaining() {
        return this.chargeTagRemaining;
    }

    public double getChargeTagMultiplier() {
        return this.chargeTagMultiplier;
    }

    public long getScgunLastClickTick() {
        return this.scgunLastClickTick;
    }

    public boolean isScgunHeldLastTick() {
        return this.scgunHeldLastTick;
    }

    public boolean isScgunSilentReady() {
        return this.scgunSilentReady;
    }

    public long getScgunDamageWindowUntil() {
        return this.scgunDamageWindowUntil;
    }

    public void resetScgunState() {
        this.scgunLastClickTick = -1L;
        this.scgunSilentReady = false;
        this.scgunDamageWindowUntil = -1L;
        this.scgunHeldLastTick = false;
    }

    /**
     * Releasing the item resets the whole state machine. On the first held tick, timing starts
     * from now and any earlier readiness or damage window is cleared; later held ticks change
     * nothing.
     */
    public void updateScgunHolding(boolean held, long now) {
        if (!held) {
            resetScgunState();
            return;
        }
        if (!this.scgunHeldLastTick) {
            this.scgunHeldLastTick = true;
            this.scgunLastClickTick = now;
            this.scgunSilentReady = false;
            this.scgunDamageWindowUntil = -1L;
        }
    }

    /**
     * A click while the state is not marked held only starts timing. Otherwise, a gap of at least
     * minIdleTicks (negative treated as 0) arms readiness. Example: last click 100, minimum 40; a
     * click at 140 arms it, but a click at 130 does not and restarts the gap from 130.
     */
    public void recordScgunClick(long now, long minIdleTicks) {
        if (!this.scgunHeldLastTick) {
            this.scgunHeldLastTick = true;
            this.scgunLastClickTick = now;
            return;
        }
        if (this.scgunLastClickTick >= 0L && now - this.scgunLastClickTick >= Math.max(0L, minIdleTicks)) {
            this.scgunSilentReady = true;
        }
        this.scgunLastClickTick = now;
    }

    /**
     * When readiness is armed, this spends it to open a window that ends at now + duration;
     * otherwise it reports whether an earlier window still covers now. Example: armed at 200 with
     * duration 20 gives 220; a check at 219 is true and one at 220 is false.
     */
    public boolean activateScgunDamageWindow(long now, long durationTicks) {
        if (this.scgunSilentReady) {
            this.scgunSilentReady = false;
            this.scgunDamageWindowUntil = now + Math.max(0L, durationTicks);
            return true;
        }
        return this.scgunDamageWindowUntil > now;
    }

    public int getReactionCount() {
        return this.reactionCount;
    }

    public void setReactionCount(int value) {
        this.reactionCount = Math.max(0, value);
    }

    public long getReactionRecoverAt() {
        return this.reactionRecoverAt;
    }

    public int getSolidRemaining() {
        return this.solidRemaining;
    }

    public void setSolidRemaining(int value) {
        this.solidRemaining = Math.max(0, value);
    }

    public long getSolidExpiresAt() {
        return this.solidExpiresAt;
    }

    public void setSolidExpiresAt(long value) {
        this.solidExpiresAt = value;
    }

    public int getEtherealRemaining() {
        return this.etherealRemaining;
    }

    public void setEtherealRemaining(int value) {
        this.etherealRemaining = Math.max(0, value);
    }

    public long getEtherealExpiresAt() {
        return this.etherealExpiresAt;
    }

    public void setEtherealExpiresAt(long value) {
        this.etherealExpiresAt = value;
    }

    public String getSummonAttributeId() {
        return this.summonAttributeId;
    }

    public double getSummonAttributeValue() {
        return this.summonAttributeValue;
    }

    public int getSummonAttributeRemaining() {
        return this.summonAttributeRemaining;
    }

    /**
     * A count of zero or less changes nothing. Otherwise the count replaces the current charge
     * instead of adding to it, and the multiplier is replaced with it.
     */
    public void armCharge(int count, double multiplier) {
        if (count <= 0) {
            return;
        }
        this.charge = Math.max(0, count);
        this.chargeMultiplier = multiplier;
    }

    /**
     * Null strings are stored as empty strings, which chargeTagMatches treats as matching any tag
     * or damage type. A count of zero or less leaves the current arming as it is.
     */
    public void armChargeTag(String tag, String damageType, int count, double multiplier) {
        if (count <= 0) {
            return;
        }
        this.chargeTag = tag == null ? "" : tag;
        this.chargeDamageType = damageType == null ? "" : damageType;
        this.chargeTagRemaining = count;
        this.chargeTagMultiplier = multiplier;
    }

    /**
     * Spends one unit of the armed charge counter, not resource charge. When the last unit is
     * spent, the multiplier returns to 1.0, so an idle runtime never carries a stale multiplier.
     */
    public boolean consumeCharge() {
        if (this.charge <= 0) {
            return false;
        }
        this.charge--;
        if (this.charge <= 0) {
            this.chargeMultiplier = 1.0D;
        }
        return true;
    }

    /**
     * When the last use is spent, the tag filter, damage-type filter and multiplier are cleared,
     * so a later arming starts fresh.
     */
    public boolean consumeChargeTag() {
        if (this.chargeTagRemaining <= 0) {
            return false;
        }
        this.chargeTagRemaining--;
        if (this.chargeTagRemaining <= 0) {
            this.chargeTag = "";
            this.chargeDamageType = "";
            this.chargeTagMultiplier = 1.0D;
        }
        return true;
    }

    /**
     * Matches nothing once no uses remain. Each filter that is blank acts as a wildcard; the
     * damage type is compared ignoring case, with a null argument treated as "".
     */
    public boolean chargeTagMatches(String damageTag, String damageType) {
        if (this.chargeTagRemaining <= 0) {
            return false;
        }
        boolean tagOk = this.chargeTag == null || this.chargeTag.isBlank() || chargeTagMatchesValue(damageTag);
        boolean typeOk = this.chargeDamageType == null || this.chargeDamageType.isBlank() || this.chargeDamageType.equalsIgnoreCase(damageType == null ? "" : damageType);
        return tagOk && typeOk;
    }

    /**
     * Strips a leading "#" from both sides before comparing, ignoring case; for example, a stored
     * "#fire" matches "fire", "FIRE" or "#Fire". A null value never matches.
     */
    private boolean chargeTagMatchesValue(String value) {
        String wanted = this.chargeTag.startsWith("#") ? this.chargeTag.substring(1) : this.chargeTag;
        if (value == null) {
            return false;
        }
        return value.equalsIgnoreCase(wanted) || value.replaceFirst("^#", "").equalsIgnoreCase(wanted);
    }

    /**
     * Overwrites any earlier arming without conditions; a negative count is stored as 0.
     */
    public void armSummonAttribute(String id, double value, int count) {
        this.summonAttributeId = id == null ? "" : id;
        this.summonAttributeValue = value;
        this.summonAttributeRemaining = Math.max(0, count);
    }

    /**
     * Decrements only while uses remain. Once the count is 0, the id and value are cleared, so
     * calling this with no uses left also clears them.
     */
    public void consumeSummonAttribute() {
        if (this.summonAttributeRemaining > 0) {
            this.summonAttributeRemaining--;
        }
        if (this.summonAttributeRemaining <= 0) {
            this.summonAttributeId = "";
            this.summonAttributeValue = 0.0D;
        }
    }

    /**
     * Checks expiry first, so a use after the deadline fails even if tick has not run since. The
     * deadline tick still counts: with an expiry of 100, a use at 100 succeeds and a use at 101
     * clears the stack. -1 means no deadline. Spending the last use resets the expiry so needsTick
     * can go false.
     */
    public boolean consumeSolid(long now) {
        if (this.solidExpiresAt >= 0L && now > this.solidExpiresAt) {
            this.solidRemaining = 0;
            this.solidExpiresAt = -1L;
        }
        if (this.solidRemaining <= 0) {
            return false;
        }
        this.solidRemaining--;
        if (this.solidRemaining <= 0) {
            this.solidExpiresAt = -1L;
        }
        return true;
    }

    /**
     * Follows the same expiry-then-spend order as consumeSolid, with the same inclusive deadline
     * and the same reset of the expiry to -1 on the last use.
     */
    public boolean consumeEthereal(long now) {
        if (this.etherealExpiresAt >= 0L && now > this.etherealExpiresAt) {
            this.etherealRemaining = 0;
            this.etherealExpiresAt = -1L;
        }
        if (this.etherealRemaining <= 0) {
            return false;
        }
        this.etherealRemaining--;
        if (this.etherealRemaining <= 0) {
            this.etherealExpiresAt = -1L;
        }
        return true;
    }

    public void setReactionRecoverAt(long value) {
        this.reactionRecoverAt = value;
    }

    public UUID getLastTargetUuid() {
        return this.lastTargetUuid;
    }

    public CompoundTag getLastTargetSnapshot() {
        return this.lastTargetSnapshot.m_6426_();
    }

    public void setLastTarget(UUID uuid, CompoundTag snapshot) {
        this.lastTargetUuid = uuid;
        // A null snapshot is stored as an empty compound, so lastTargetSnapshot stays non-null.
        this.lastTargetSnapshot = snapshot == null ? new CompoundTag() : snapshot.m_6426_();
    }

    public boolean isPresentLastTick() {
        return this.presentLastTick;
    }

    public void setPresentLastTick(boolean value) {
        this.presentLastTick = value;
    }

    public boolean isExecuting() {
        return this.executing;
    }

    public void setExecuting(boolean value) {
        this.executing = value;
    }

    public String getLastExecutionTrigger() {
        return this.lastExecutionTrigger;
    }

    public void setLastExecutionTrigger(String value) {
        this.lastExecutionTrigger = value == null ? "" : value;
    }

    /**
     * Appends at the tail; the pruning in killEventCount relies on ticks arriving in
     * non-decreasing order.
     */
    public void addKillEvent(long tick) {
        this.killEvents.addLast(tick);
    }

    public void addSacrificeEvent(long tick) {
        this.sacrificeEvents.addLast(tick);
    }

    /**
     * Prunes before it counts, so the result covers only events inside the window ending at now.
     */
    public int killEventCount(long now, long windowTicks) {
        pruneDeque(this.killEvents, now, windowTicks);
        return this.killEvents.size();
    }

    public int sacrificeEventCount(long now, long windowTicks) {
        pruneDeque(this.sacrificeEvents, now, windowTicks);
        return this.sacrificeEvents.size();
    }

    /**
     * Removes the oldest entries first. It stops early when the deque empties, and a count of zero
     * or less removes nothing.
     */
    public void consumeKillEvents(int count) {
        consumeDeque(this.killEvents, count);
    }

    public void consumeSacrificeEvents(int count) {
        consumeDeque(this.sacrificeEvents, count);
    }

    /**
     * The window is at least 1 tick. Entries strictly older than now minus the window are dropped:
     * with now 200 and window 100, tick 99 goes and tick 100 stays. A window of 0 behaves as 1, so
     * the cutoff is 199.
     */
    private static void pruneDeque(Deque<Long> events, long now, long windowTicks) {
        long oldest = now - Math.max(1L, windowTicks);
        while (!events.isEmpty() && events.peekFirst() < oldest) {
            events.removeFirst();
        }
    }

    private static void consumeDeque(Deque<Long> events, int count) {
        for (int i = 0; i < count && !events.isEmpty(); i++) {
            events.removeFirst();
        }
    }

    /**
     * Does not prune, so expired events still count here until one of the count or prune methods
     * runs.
     */
    public boolean hasWindowEvents() {
        return !this.killEvents.isEmpty() || !this.sacrificeEvents.isEmpty();
    }

    /**
     * An expiry or recovery value of -1 means that timer is idle. This does not look at event
     * deques; hasWindowEvents covers those.
     */
    public boolean needsTick() {
        return this.cooldownRemaining > 0L || this.solidExpiresAt >= 0L || this.etherealExpiresAt >= 0L || this.reactionRecoverAt >= 0L;
    }

    public void pruneWindow(long now, long windowTicks) {
        pruneDeque(this.killEvents, now, windowTicks);
        pruneDeque(this.sacrificeEvents, now, windowTicks);
    }

    /**
     * The cooldown drops by one on each call whatever currentTick is, so it counts calls, not
     * elapsed ticks. Solid and ethereal clear only after their expiry tick has passed. Recovery
     * fires on the tick it is due, adds one reaction and then disarms itself.
     */
    public void tick(long currentTick) {
        if (this.cooldownRemaining > 0L) {
            this.cooldownRemaining--;
        }
        if (this.solidExpiresAt >= 0L && currentTick > this.solidExpiresAt) {
            this.solidRemaining = 0;
            this.solidExpiresAt = -1L;
        }
        if (this.etherealExpiresAt >= 0L && currentTick > this.etherealExpiresAt) {
            this.etherealRemaining = 0;
            this.etherealExpiresAt = -1L;
        }
        if (this.reactionRecoverAt >= 0L && currentTick >= this.reactionRecoverAt) {
            this.reactionCount++;
            this.reactionRecoverAt = -1L;
        }
    }

    /**
     * Each field is written under its own name. The UUID is written only when one is set, so
     * deserializeNBT can restore null.
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("lastTriggerTick", this.lastTriggerTick);
        tag.m_128356_("cooldownRemaining", this.cooldownRemaining);
        tag.m_128405_("modifierCount", this.modifierCount);
        tag.m_128379_("modifierOnceTriggered", this.modifierOnceTriggered);
        tag.m_128405_("resourceCounter", this.resourceCounter);
        tag.m_128405_("lastObservedCounter", this.lastObservedCounter);
        tag.m_128356_("resourceCounterWindowStart", this.resourceCounterWindowStart);
        tag.m_128405_("charge", this.charge);
        tag.m_128347_("chargeMultiplier", this.chargeMultiplier);
        // Shared charge lives in the owner; only local charge is stored here
        tag.m_128405_("resourceCharge", this.sharedChargeOwner != null && !this.sharedChargeScope.isBlank() ? 0 : this.resourceCharge);
        tag.m_128359_("chargeTag", this.chargeTag);
        tag.m_128359_("chargeDamageType", this.chargeDamageType);
        tag.m_128405_("chargeTagRemaining", this.chargeTagRemaining);
        tag.m_128347_("chargeTagMultiplier", this.chargeTagMultiplier);
        tag.m_128356_("scgunLastClickTick", this.scgunLastClickTick);
        tag.m_128379_("scgunSilentReady", this.scgunSilentReady);
        tag.m_128356_("scgunDamageWindowUntil", this.scgunDamageWindowUntil);
        tag.m_128379_("scgunHeldLastTick", this.scgunHeldLastTick);
        tag.m_128405_("reactionCount", this.reactionCount);
        tag.m_128405_("solidRemaining", this.solidRemaining);
        tag.m_128356_("solidExpiresAt", this.solidExpiresAt);
        tag.m_128405_("etherealRemaining", this.etherealRemaining);
        tag.m_128356_("etherealExpiresAt", this.etherealExpiresAt);
        tag.m_128356_("reactionRecoverAt", this.reactionRecoverAt);
        tag.m_128359_("summonAttributeId", this.summonAttributeId);
        tag.m_128347_("summonAttributeValue", this.summonAttributeValue);
        tag.m_128405_("summonAttributeRemaining", this.summonAttributeRemaining);
        if (this.lastTargetUuid != null) {
            tag.m_128362_("lastTargetUuid", this.lastTargetUuid);
        }
        tag.m_128365_("lastTargetSnapshot", this.lastTargetSnapshot.m_6426_());
        tag.m_128379_("presentLastTick", this.presentLastTick);
        tag.m_128359_("lastExecutionTrigger", this.lastExecutionTrigger);
        putEvents(tag, "killEvents", this.killEvents);
        putEvents(tag, "sacrificeEvents", this.sacrificeEvents);
        return tag;
    }

    /**
     * Counters are clamped to zero or more. Fields whose default is -1 or 1.0 are read only when
     * their key exists, so a tag without them keeps those defaults. The shared-charge binding is
     * not read or changed here.
     */
    public void deserializeNBT(CompoundTag tag) {
        this.lastTriggerTick = tag.m_128454_("lastTriggerTick");
        this.cooldownRemaining = Math.max(0L, tag.m_128454_("cooldownRemaining"));
        this.modifierCount = Math.max(0, tag.m_128451_("modifierCount"));
        this.modifierOnceTriggered = tag.m_128471_("modifierOnceTriggered");
        this.resourceCounter = Math.max(0, tag.m_128451_("resourceCounter"));
        this.lastObservedCounter = tag.m_128441_("lastObservedCounter") ? tag.m_128451_("lastObservedCounter") : -1;
        this.resourceCounterWindowStart = tag.m_128454_("resourceCounterWindowStart");
        this.charge = Math.max(0, tag.m_128451_("charge"));
        this.chargeMultiplier = tag.m_128441_("chargeMultiplier") ? tag.m_128459_("chargeMultiplier") : 1.0D;
        // While a shared store is bound, the charge methods do not read this local value.
        this.resourceCharge = Math.max(0, tag.m_128451_("resourceCharge"));
        this.chargeTag = tag.m_128461_("chargeTag");
        this.chargeDamageType = tag.m_128461_("chargeDamageType");
        this.chargeTagRemaining = Math.max(0, tag.m_128451_("chargeTagRemaining"));
        this.chargeTagMultiplier = tag.m_128441_("chargeTagMultiplier") ? tag.m_128459_("chargeTagMultiplier") : 1.0D;
        this.scgunLastClickTick = tag.m_128441_("scgunLastClickTick") ? tag.m_128454_("scgunLastClickTick") : -1L;
        this.scgunSilentReady = tag.m_128471_("scgunSilentReady");
        this.scgunDamageWindowUntil = tag.m_128441_("scgunDamageWindowUntil") ? tag.m_128454_("scgunDamageWindowUntil") : -1L;
        this.scgunHeldLastTick = tag.m_128471_("scgunHeldLastTick");
        this.reactionCount = Math.max(0, tag.m_128451_("reactionCount"));
        this.solidRemaining = Math.max(0, tag.m_128451_("solidRemaining"));
        this.solidExpiresAt = tag.m_128441_("solidExpiresAt") ? tag.m_128454_("solidExpiresAt") : -1L;
        this.etherealRemaining = Math.max(0, tag.m_128451_("etherealRemaining"));
        this.etherealExpiresAt = tag.m_128441_("etherealExpiresAt") ? tag.m_128454_("etherealExpiresAt") : -1L;
        this.reactionRecoverAt = tag.m_128441_("reactionRecoverAt") ? tag.m_128454_("reactionRecoverAt") : -1L;
        this.summonAttributeId = tag.m_128461_("summonAttributeId");
        this.summonAttributeValue = tag.m_128459_("summonAttributeValue");
        this.summonAttributeRemaining = Math.max(0, tag.m_128451_("summonAttributeRemaining"));
        // When no UUID is stored, the target stays null instead of taking some default value.
        this.lastTargetUuid = tag.m_128403_("lastTargetUuid") ? tag.m_128342_("lastTargetUuid") : null;
        this.lastTargetSnapshot = tag.m_128441_("lastTargetSnapshot") ? tag.m_128469_("lastTargetSnapshot") : new CompoundTag();
        this.presentLastTick = tag.m_128471_("presentLastTick");
        this.lastExecutionTrigger = tag.m_128461_("lastExecutionTrigger");
        // Clears both deques first, so loading replaces the event history instead of adding to it.
        this.killEvents.clear();
        this.sacrificeEvents.clear();
        readEvents(tag, "killEvents", this.killEvents);
        readEvents(tag, "sacrificeEvents", this.sacrificeEvents);
    }

    /**
     * Writes the events in deque order, so readEvents restores the same oldest-first order.
     */
    private static void putEvents(CompoundTag tag, String key, Deque<Long> events) {
        ListTag list = new ListTag();
        for (Long value : events) {
            list.add(LongTag.m_128882_(value));
        }
        tag.m_128365_(key, list);
    }

    /**
     * A missing key or one that is not a list leaves the deque empty, and list elements that are
     * not LongTag are skipped.
     */
    private static void readEvents(CompoundTag tag, String key, Deque<Long> target) {
        if (!tag.m_128425_(key, Tag.TAG_LIST)) {
            return;
        }
        ListTag list = tag.m_128437_(key, Tag.TAG_LONG);
        for (int i = 0; i < list.size(); i++) {
            Tag value = list.get(i);
            if (value instanceof LongTag longTag) {
                target.add(longTag.m_7046_());
            }
        }
    }
}
