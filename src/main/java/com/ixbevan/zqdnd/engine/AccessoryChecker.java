/*
 * Decides which accessory rules each server player currently satisfies. It scans the player's item
 * list, equipment slots, Curios slots and item-handler contents nested up to four levels deep,
 * plus TConstruct material entries gathered by TConstructCompat. Results are kept per player UUID
 * in two parallel caches, one for ordinary and Curios rules and one for rules with TConstruct
 * materials. Each cache entry is stamped with RuleRegistry.generation() and an inventory
 * fingerprint, and each cache has an invalid flag per player. Readers such as has and activeIndex
 * rebuild a cache that is absent, flagged or from another generation, then answer from it and from
 * a lazily filtered merged index. invalidate flags both caches, and the hardAudit methods rescan
 * directly and rebuild when the cache disagrees with what they find.
 */
package com.ixbevan.zqdnd.engine;

import com.mojang.logging.LogUtils;
import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.RuleModuleSync;
import com.ixbevan.zqdnd.ZqDnd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

import org.slf4j.Logger;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * 饰品规则在场判定工具。
 *
 * <p>按玩家分别缓存普通规则与 TConstruct 规则的在场结果。
 * 缓存键纳入 RuleRegistry 世代，世代变化后旧在场快照自动失效；常规判定依靠物品指纹检测变化，硬检测需显式调用。
 */
public final class AccessoryChecker {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Per-player presence for rules that are not TConstruct-material rules: every evaluated rule
     * id maps to true or false, and the true ones are also held in activeIds.
     */
    private static final Map<UUID, CacheEntry> CACHE = new HashMap<>();
    /**
     * Same shape as CACHE but only for rules with tconstructEnabled and a non-empty material list,
     * fingerprinted by TConstructCompat.equippedFingerprint instead of the whole inventory.
     */
    private static final Map<UUID, TConstructCacheEntry> TCONSTRUCT_CACHE = new HashMap<>();
    /**
     * Invalid flags for CACHE; every reader uses getOrDefault(uuid, true), so a player with no
     * flag counts as invalid and is fully rebuilt on the first read.
     */
    private static final Map<UUID, Boolean> INVALID = new HashMap<>();
    /**
     * Invalid flags for TCONSTRUCT_CACHE, read with the same default of true.
     */
    private static final Map<UUID, Boolean> TCONSTRUCT_INVALID = new HashMap<>();
    /**
     * Merged active ids per player; every write to either cache is followed by removing the
     * player's entry here, so the next activeIndex call rebuilds it.
     */
    private static final Map<UUID, ActiveIndexEntry> ACTIVE_INDEX = new HashMap<>();

    private AccessoryChecker() {
    }

    /** 判断玩家是否仍持有指定饰品规则。 */
    public static boolean has(ServerPlayer player, Rule rule) {
        // Null player or null rule is reported absent without touching any cache.
        if (player == null || rule == null) return false;
        // A rule counts as a TConstruct rule only when it is enabled for TConstruct and lists at
        // least one material; with an empty list it goes through the normal cache instead.
        boolean tconstructRule = rule.tconstructEnabled && !rule.tconstructMaterials.isEmpty();
        UUID uuid = player.m_20148_();
        long generation = RuleRegistry.generation();
        if (tconstructRule) {
            TConstructCacheEntry entry = TCONSTRUCT_CACHE.get(uuid);
            if (entry == null
                    || entry.generation() != generation
                    || TCONSTRUCT_INVALID.getOrDefault(uuid, true)) {
                // Refreshes against the full registry rather than just this rule, so one stale
                // read fills presence for every TConstruct rule at once.
                refreshTConstructAll(player, RuleRegistry.all());
                entry = TCONSTRUCT_CACHE.get(uuid);
            }
            if (entry == null) return false;
            // Only ids present in the refreshed values are answered; a TConstruct rule the cache
            // does not cover is reported absent without a direct scan.
            if (entry.values().containsKey(rule.id)) {
                return entry.activeIds().contains(rule.id);
            }
            return false;
        }
        CacheEntry entry = CACHE.get(uuid);
        if (entry == null
                || entry.generation() != generation
                || INVALID.getOrDefault(uuid, true)) {
            // Same rebuild as the TConstruct branch; refreshAll skips scanning when fingerprint
            // and generation still match and the entry is not flagged.
            refreshAll(player, RuleRegistry.all());
            entry = CACHE.get(uuid);
        }
        if (entry != null && entry.values().containsKey(rule.id)) {
            return entry.activeIds().contains(rule.id);
        }
        // A normal rule not covered by the cache falls back to a live scan, and that answer is not
        // stored.
        return !findUncached(player, rule).isEmpty();
    }

    /**
     * Scans live every time and never reads or updates the caches, returning each matching stack
     * with its location string.
     */
    public static List<Match> find(ServerPlayer player, Rule rule) {
        return findUncached(player, rule);
    }

    /** 返回已确认在场的规则集合。 */
    public static Set<String> activeRuleIds(ServerPlayer player) {
        // Requires a non-null player, since activeIndex reads the UUID directly.
        return activeIndex(player).activeIds;
    }

    /** 按触发器返回当前玩家已验证在场的规则。 */
    public static List<Rule> activeRulesByTrigger(ServerPlayer player, String triggerId) {
        if (player == null) return List.of();
        return activeIndex(player).byTrigger(triggerId);
    }

    /** 按模块返回当前玩家已验证在场的规则。 */
    public static List<Rule> activeRulesByModule(ServerPlayer player, String moduleId) {
        if (player == null) return List.of();
        return activeIndex(player).byModule(moduleId);
    }

    /** 返回当前玩家已验证在场的充能规则。 */
    public static List<Rule> activeChargeRules(ServerPlayer player) {
        if (player == null) return List.of();
        return activeIndex(player).chargeRules();
    }

    /**
     * Reuses the stored index only when its generation matches and neither invalid flag is set;
     * otherwise each stale cache is refreshed on its own and a new index is built from the union
     * of both caches' active ids.
     */
    private static ActiveIndexEntry activeIndex(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        long generation = RuleRegistry.generation();
        ActiveIndexEntry cached = ACTIVE_INDEX.get(uuid);
        if (cached != null
                && cached.generation == generation
                && !INVALID.getOrDefault(uuid, true)
                && !TCONSTRUCT_INVALID.getOrDefault(uuid, true)) {
            return cached;
        }

        CacheEntry normal = CACHE.get(uuid);
        if (normal == null
                || normal.generation() != generation
                || INVALID.getOrDefault(uuid, true)) {
            refreshAll(player, RuleRegistry.all());
            normal = CACHE.get(uuid);
        }
        TConstructCacheEntry tconstruct = TCONSTRUCT_CACHE.get(uuid);
        if (tconstruct == null
                || tconstruct.generation() != generation
                || TCONSTRUCT_INVALID.getOrDefault(uuid, true)) {
            refreshTConstructAll(player, RuleRegistry.all());
            tconstruct = TCONSTRUCT_CACHE.get(uuid);
        }

        // A cache that is still absent after refreshing contributes no ids.
        Set<String> normalIds = normal == null ? Set.of() : normal.activeIds();
        Set<String> tconstructIds = tconstruct == null ? Set.of() : tconstruct.activeIds();
        Set<String> combined = new HashSet<>(normalIds.size() + tconstructIds.size());
        combined.addAll(normalIds);
        combined.addAll(tconstructIds);
        ActiveIndexEntry created = new ActiveIndexEntry(generation, combined);
        ACTIVE_INDEX.put(uuid, created);
        return created;
    }

    /** 标记缓存失效。 */
    public static void invalidate(ServerPlayer player) {
        if (player != null) {
            UUID uuid = player.m_20148_();
            INVALID.put(uuid, true);
            TCONSTRUCT_INVALID.put(uuid, true);
            ACTIVE_INDEX.remove(uuid);
        }
    }

    /**
     * Unlike invalidate, drops every entry for the player, so afterwards the player is treated
     * exactly as one never seen.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) return;
        UUID uuid = player.m_20148_();
        CACHE.remove(uuid);
        TCONSTRUCT_CACHE.remove(uuid);
        INVALID.remove(uuid);
        TCONSTRUCT_INVALID.remove(uuid);
        ACTIVE_INDEX.remove(uuid);
    }

    /** 重新计算指定规则在场状态。 */
    public static void refresh(ServerPlayer player, Rule rule) {
        if (player == null || rule == null) return;
        // TConstruct rules are not refreshed one at a time; the whole TConstruct cache is
        // recomputed, and that is skipped if its fingerprint and generation match and it is not
        // flagged.
        if (rule.tconstructEnabled && !rule.tconstructMaterials.isEmpty()) {
            refreshTConstructAll(player, RuleRegistry.all());
            return;
        }
        UUID uuid = player.m_20148_();
        int fingerprint = fingerprint(player);
        long generation = RuleRegistry.generation();
        CacheEntry old = CACHE.get(uuid);
        // Other rules' values carry over only within the same generation. Unless they are still
        // valid under the same fingerprint, the entry stays flagged and the next read rebuilds
        // every rule.
        Map<String, Boolean> values = old != null && old.generation() == generation
                ? new HashMap<>(old.values())
                : new HashMap<>();
        // Only this rule is rescanned, through the uncached finder, so its value reflects the live
        // inventory even when the rest of the entry is stale.
        values.put(rule.id, !findUncached(player, rule).isEmpty());
        Set<String> activeIds = new HashSet<>();
        if (old != null && old.generation() == generation) activeIds.addAll(old.activeIds());
        if (Boolean.TRUE.equals(values.get(rule.id))) activeIds.add(rule.id);
        else activeIds.remove(rule.id);
        CACHE.put(uuid, new CacheEntry(fingerprint, generation, values, Collections.unmodifiableSet(activeIds)));
        // Example: old entry in the same generation, same fingerprint, flag already false, so the
        // flag stays false and the merged entry is trusted; if any stack changed since, the
        // fingerprint differs and the flag becomes true.
        INVALID.put(uuid, old == null || old.generation() != generation || old.fingerprint() != fingerprint
                || INVALID.getOrDefault(uuid, true));
        ACTIVE_INDEX.remove(uuid);
    }

    /** 批量重算规则在场缓存。 */
    public static void refreshAll(ServerPlayer player, Iterable<Rule> rules) {
        // Same work as refreshAllAndReport with the change report discarded.
        refreshAllAndReport(player, rules);
    }

    /**
     * 对当前 Curios 在场状态执行硬检测，与常规缓存比对，不一致时重建缓存。
     *
     * @return true 表示缓存已失效或与真实状态不一致并已重建；false 表示缓存有效或无法安全判定。
     */
    public static boolean hardAuditCurios(ServerPlayer player, Iterable<Rule> rules) {
        if (player == null) return false;
        UUID uuid = player.m_20148_();
        long generation = RuleRegistry.generation();
        // A missing, outdated or flagged cache is rebuilt without auditing, and that counts as a
        // rebuild.
        CacheEntry existing = CACHE.get(uuid);
        if (existing == null
                || existing.generation() != generation
                || INVALID.getOrDefault(uuid, true)) {
            refreshAll(player, rules);
            return true;
        }

        Map<String, Boolean> actual = new HashMap<>();
        Set<String> actualActiveIds = new HashSet<>();
        boolean hasCuriosRules = false;
        // Only Curios rules without tconstructEnabled are audited, each starting as absent;
        // TConstruct-enabled rules are skipped even when their material list is empty.
        for (Rule rule : rules) {
            if (rule == null || !rule.curiosEnabled || rule.tconstructEnabled) continue;
            hasCuriosRules = true;
            actual.put(rule.id, false);
        }
        // With no such rule there is nothing to compare, so the cache is left alone.
        if (!hasCuriosRules) return false;

        try {
            // This pass reads only Curios slots and only the Curios-specific markers handled by
            // scanCuriosStack, not ordinary rule tags or nested containers.
            CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
                for (Map.Entry<String, ICurioStacksHandler> entry : handler.getCurios().entrySet()) {
                    ICurioStacksHandler stacks = entry.getValue();
                    for (int i = 0; i < stacks.getSlots(); i++) {
                        scanCuriosStack(stacks.getStacks().getStackInSlot(i), actual, actualActiveIds);
                    }
                }
            });
        } catch (Throwable e) {
            // If reading Curios throws, the audit cannot decide, so it reports no rebuild instead
            // of acting on partial data.
            LOGGER.debug("Curios 硬检查失败：{}", player.m_20148_(), e);
            return false;
        }

        for (Map.Entry<String, Boolean> entry : actual.entrySet()) {
            // A rule missing from the cached values counts as cached false. The first disagreement
            // flags and rebuilds the whole cache; for example, cached false while a slot holds a
            // true zq_dnd_accessories entry for that id leads to a rebuild and a true result.
            if (existing.values().getOrDefault(entry.getKey(), false) != Boolean.TRUE.equals(entry.getValue())) {
                invalidate(player);
                refreshAll(player, rules);
                return true;
            }
        }
        return false;
    }

    /**
     * 按当前装备的 TConstruct 材质重算在场状态，与缓存不一致或缓存失效时全量刷新。
     *
     * @return true 表示检测到真实状态与缓存不一致。
     */
    public static boolean hardAuditTConstruct(ServerPlayer player, Iterable<Rule> rules) {
        // Returns false at once when TConstructCompat.isLoaded() is false, without reading or
        // touching the cache.
        if (player == null || !TConstructCompat.isLoaded()) return false;
        boolean hasTConstructRules = false;
        for (Rule rule : rules) {
            if (rule != null && rule.tconstructEnabled && !rule.tconstructMaterials.isEmpty()) {
                hasTConstructRules = true;
                break;
            }
        }
        if (!hasTConstructRules) return false;
        UUID uuid = player.m_20148_();
        long generation = RuleRegistry.generation();
        TConstructCacheEntry existing = TCONSTRUCT_CACHE.get(uuid);
        // Equipped material entries are collected once and reused for every rule below.
        List<TConstructCompat.MaterialEntry> equipped = TConstructCompat.collectEquippedMaterialEntries(player);
        Map<String, Boolean> actual = new HashMap<>();
        for (Rule rule : rules) {
            if (rule == null || !rule.tconstructEnabled || rule.tconstructMaterials.isEmpty()) continue;
            boolean present = false;
            for (TConstructCompat.MaterialEntry entry : equipped) {
                if (TConstructCompat.matchesMaterials(entry.materials(), rule)) { present = true; break; }
            }
            actual.put(rule.id, present);
        }
        // No cache or a different generation is itself a mismatch, so the result is true even
        // before values are compared.
        boolean mismatch = existing == null || existing.generation() != generation;
        if (!mismatch) {
            for (Map.Entry<String, Boolean> entry : actual.entrySet()) {
                if (existing.values().getOrDefault(entry.getKey(), false) != Boolean.TRUE.equals(entry.getValue())) {
                    mismatch = true; break;
                }
            }
        }
        // When values agree but the entry is flagged, it is still rebuilt, yet false is returned
        // because no real difference was found.
        if (!mismatch && !TCONSTRUCT_INVALID.getOrDefault(uuid, true)) return false;
        refreshTConstructAllAndReport(player, rules);
        return mismatch;
    }

    /**
     * Rebuilds whichever caches are out of date and reports whether any stored presence value
     * changed. Rules are split by the TConstruct test; the TConstruct refresh is handed the full
     * list and filters it itself, while the rest feed the normal cache.
     */
    public static boolean refreshAllAndReport(ServerPlayer player, Iterable<Rule> rules) {
        if (player == null) return false;
        List<Rule> normalRules = new ArrayList<>();
        boolean hasTConstruct = false;
        for (Rule rule : rules) {
            if (rule == null) continue;
            if (rule.tconstructEnabled && !rule.tconstructMaterials.isEmpty()) hasTConstruct = true;
            else normalRules.add(rule);
        }
        boolean changed = false;
        // The TConstruct cache is only touched when the list holds at least one TConstruct rule.
        if (hasTConstruct) changed |= refreshTConstructAllAndReport(player, rules);

        UUID uuid = player.m_20148_();
        long generation = RuleRegistry.generation();
        if (normalRules.isEmpty()) {
            CacheEntry existing = CACHE.get(uuid);
            // With no normal rules an empty entry with fingerprint 0 is stored; that fingerprint
            // is never compared on this path, and the store counts as a change when an entry was
            // missing, non-empty, from another generation or flagged.
            boolean emptyChanged = existing == null
                    || existing.generation() != generation
                    || !existing.values().isEmpty()
                    || !existing.activeIds().isEmpty();
            if (emptyChanged || INVALID.getOrDefault(uuid, true)) {
                CACHE.put(uuid, new CacheEntry(0, generation, Map.of(), Set.of()));
                INVALID.put(uuid, false);
                ACTIVE_INDEX.remove(uuid);
                changed = true;
            }
            return changed;
        }

        int fingerprint = fingerprint(player);
        CacheEntry existing = CACHE.get(uuid);
        // Fast path: same fingerprint, same generation and not flagged means the stored values are
        // trusted without scanning.
        if (existing != null
                && existing.fingerprint() == fingerprint
                && existing.generation() == generation
                && !INVALID.getOrDefault(uuid, true)) {
            return changed;
        }
        PresenceResult presence = rebuildNormalPresence(player, normalRules);
        Map<String, Boolean> values = presence.values();
        // Changed means the rule-to-presence map differs; rebuilding {a=false, b=true} into the
        // same map reports no change even though a scan happened.
        boolean normalChanged = existing == null
                || existing.generation() != generation
                || !existing.values().equals(values);
        CACHE.put(uuid, new CacheEntry(fingerprint, generation,
                values, presence.activeIds()));
        INVALID.put(uuid, false);
        ACTIVE_INDEX.remove(uuid);
        return changed || normalChanged;
    }

    private static PresenceResult rebuildNormalPresence(ServerPlayer player, List<Rule> normalRules) {
        Map<String, Boolean> values = new HashMap<>();
        Set<String> activeIds = new HashSet<>();
        // Every normal rule starts false so values.containsKey marks which rules the scanners may
        // set; the scanners only ever turn values to true.
        for (Rule rule : normalRules) values.put(rule.id, false);

        for (ItemStack stack : player.m_150109_().f_35974_) {
            scanNormalStack(stack, values, activeIds, 0);
        }
        // Equipment slots are scanned after the item list; a stack seen in both places just
        // confirms an already-true value.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            scanNormalStack(player.m_6844_(slot), values, activeIds, 0);
        }
        try {
            // Each Curios stack is checked twice: by scanCuriosStack for Curios-enabled rules and
            // by scanNormalStack for the rest, including the stack's nested contents.
            CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
                for (Map.Entry<String, ICurioStacksHandler> entry : handler.getCurios().entrySet()) {
                    ICurioStacksHandler stacks = entry.getValue();
                    for (int i = 0; i < stacks.getSlots(); i++) {
                        ItemStack stack = stacks.getStacks().getStackInSlot(i);
                        scanCuriosStack(stack, values, activeIds);
                        scanNormalStack(stack, values, activeIds, 0);
                    }
                }
            });
        } catch (Throwable e) {
            // A Curios failure is only logged; whatever the earlier scans and any Curios slots
            // read before the failure found is still returned.
            LOGGER.debug("读取玩家 Curios 饰品状态失败：{}", player.m_20148_(), e);
        }
        return new PresenceResult(values, Collections.unmodifiableSet(activeIds));
    }

    /**
     * Marks Curios rules present from one stack through three sources in order: boolean entries of
     * the zq_dnd_accessories compound keyed by rule id, keys of the zq_dnd_curios compound
     * resolved through RuleRegistry.byCuriosTag, and rules registered for the stack's item id.
     * Only ids already in values are touched, values only go from false to true, and rules with
     * tconstructEnabled are never marked.
     */
    private static void scanCuriosStack(ItemStack stack,
                                        Map<String, Boolean> values,
                                        Set<String> activeIds) {
        if (stack == null || stack.m_41619_()) return;
        if (stack.m_41782_()) {
            CompoundTag root = stack.m_41783_();
            if (root != null && root.m_128425_("zq_dnd_accessories", Tag.TAG_COMPOUND)) {
                CompoundTag tags = root.m_128469_("zq_dnd_accessories");
                for (String ruleId : tags.m_128431_()) {
                    // A stored false entry leaves the rule untouched, and the manual state on the
                    // stack is not consulted on this path.
                    if (tags.m_128471_(ruleId) && values.containsKey(ruleId)) {
                        Rule rule = RuleRegistry.get(ruleId);
                        if (rule != null && rule.curiosEnabled && !rule.tconstructEnabled) {
                            values.put(ruleId, true);
                            activeIds.add(ruleId);
                        }
                    }
                }
            }
            if (root != null && root.m_128425_("zq_dnd_curios", Tag.TAG_COMPOUND)) {
                CompoundTag curios = root.m_128469_("zq_dnd_curios");
                for (String tagId : curios.m_128431_()) {
                    for (Rule rule : RuleRegistry.byCuriosTag(tagId)) {
                        if (values.containsKey(rule.id)
                                && rule.curiosEnabled
                                && !rule.tconstructEnabled
                                && !Boolean.TRUE.equals(values.get(rule.id))) {
                            // An explicit manual false on the stack vetoes a match that would come
                            // through a curios tag.
                            Boolean manual = ZqDnd.manualAccessoryTagState(stack, rule.id);
                            if (Boolean.FALSE.equals(manual)) continue;
                            values.put(rule.id, true);
                            activeIds.add(rule.id);
                        }
                    }
                }
            }
        }
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (key == null) return;
        // Auto rules are looked up by the stack's registry id string, so only rules indexed for
        // this exact item are considered.
        for (Rule rule : RuleRegistry.autoByItemId(key.toString())) {
            if (!values.containsKey(rule.id)
                    || !rule.curiosEnabled
                    || rule.tconstructEnabled
                    || Boolean.TRUE.equals(values.get(rule.id))) continue;
            Boolean manual = ZqDnd.manualAccessoryTagState(stack, rule.id);
            if (Boolean.FALSE.equals(manual)) continue;
            Item configured = item(rule.itemId);
            // A manual true accepts the stack outright; otherwise it must be the item resolved
            // from rule.itemId.
            if (Boolean.TRUE.equals(manual) || stack.m_150930_(configured)) {
                values.put(rule.id, true);
                activeIds.add(rule.id);
            }
        }
    }

    /**
     * Marks non-Curios rules present when the stack's item is indexed for the rule and the stack
     * carries the rule's tag, then descends into its item-handler capability. The root is depth 0
     * and children are opened only below depth 4, so stacks up to four levels down are checked.
     */
    private static void scanNormalStack(ItemStack stack,
                                        Map<String, Boolean> values,
                                        Set<String> activeIds,
                                        int depth) {
        if (stack == null || stack.m_41619_() || depth > 4) return;
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (key != null) {
            List<Rule> candidates = RuleRegistry.byItemId(key.toString());
            for (Rule rule : candidates) {
                if (!values.containsKey(rule.id)) continue;
                // Curios-enabled rules are left to the Curios scan, and rules already found are
                // skipped.
                if (rule.curiosEnabled || Boolean.TRUE.equals(values.get(rule.id))) continue;
                if (ZqDnd.hasTag(stack, rule.id)) {
                    values.put(rule.id, true);
                    activeIds.add(rule.id);
                }
            }
        }
        // Stops descending at depth 4; the rule check above has already run for this level.
        if (depth >= 4) return;
        try {
            IItemHandler handler = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            if (handler == null) return;
            for (int i = 0; i < handler.getSlots(); i++) {
                scanNormalStack(handler.getStackInSlot(i), values, activeIds, depth + 1);
            }
        } catch (Throwable e) {
            // A failure reading a nested handler ends only this branch; rules found so far stay
            // marked.
            LOGGER.debug("扫描嵌套容器失败", e);
        }
    }

    /** 一次性批量重算 TConstruct 材质在场缓存。 */
    private static void refreshTConstructAll(ServerPlayer player, Iterable<Rule> rules) {
        refreshTConstructAllAndReport(player, rules);
    }

    /**
     * Recomputes every TConstruct rule in the given list from the equipped material entries and
     * reports whether the stored values changed. It returns false without scanning when the stored
     * entry has the same equipped fingerprint and generation and is not flagged. A rule is present
     * when any equipped entry's materials satisfy TConstructCompat.matchesMaterials.
     */
    private static boolean refreshTConstructAllAndReport(ServerPlayer player, Iterable<Rule> rules) {
        // Requires a non-null player; there is no null check here.
        UUID uuid = player.m_20148_();
        int fingerprint = TConstructCompat.equippedFingerprint(player);
        long generation = RuleRegistry.generation();
        TConstructCacheEntry existing = TCONSTRUCT_CACHE.get(uuid);
        if (existing != null
                && existing.fingerprint() == fingerprint
                && existing.generation() == generation
                && !TCONSTRUCT_INVALID.getOrDefault(uuid, true)) {
            return false;
        }
        List<TConstructCompat.MaterialEntry> equipped = TConstructCompat.collectEquippedMaterialEntries(player);
        Map<String, Boolean> values = new HashMap<>();
        Set<String> activeIds = new HashSet<>();
        for (Rule rule : rules) {
            if (rule == null || !rule.tconstructEnabled || rule.tconstructMaterials.isEmpty()) continue;
            boolean present = false;
            for (TConstructCompat.MaterialEntry entry : equipped) {
                if (TConstructCompat.matchesMaterials(entry.materials(), rule)) {
                    present = true;
                    break;
                }
            }
            values.put(rule.id, present);
            if (present) activeIds.add(rule.id);
        }
        // The entry is rebuilt only from the rules passed in, so a narrower list replaces values
        // for rules it omits.
        boolean changed = existing == null
                || existing.generation() != generation
                || !existing.values().equals(values);
        TCONSTRUCT_CACHE.put(uuid, new TConstructCacheEntry(fingerprint, generation,
                values, Collections.unmodifiableSet(activeIds)));
        TCONSTRUCT_INVALID.put(uuid, false);
        ACTIVE_INDEX.remove(uuid);
        return changed;
    }

    /**
     * Scans the live inventory for one rule and returns every match with a location string.
     * TConstruct rules are answered from equipped material entries alone. Curios-enabled rules are
     * answered only by findCuriosMatches; other rules are checked in the item list, the equipment
     * slots and every Curios slot, each including nested contents.
     */
    private static List<Match> findUncached(ServerPlayer player, Rule rule) {
        List<Match> result = new ArrayList<>();
        Item item = item(rule.itemId);
        boolean tconstructRule = rule.tconstructEnabled && !rule.tconstructMaterials.isEmpty();
        if (tconstructRule) {
            for (TConstructCompat.MaterialEntry entry : TConstructCompat.collectEquippedMaterialEntries(player)) {
                if (TConstructCompat.matchesMaterials(entry.materials(), rule)) {
                    result.add(new Match(entry.stack(), entry.location()));
                }
            }
            return result;
        }
        // Only a concrete itemId, not blank and not the wildcard *, lets a stack match by item;
        // otherwise only nested stacks can match, through the TConstruct path in matches.
        boolean normalIndexed = rule.itemId != null && !rule.itemId.isBlank() && !"*".equals(rule.itemId);
        if (!rule.curiosEnabled) {
            NonNullList<ItemStack> items = player.m_150109_().f_35974_;
            for (int i = 0; i < items.size(); i++) {
                ItemStack stack = items.get(i);
                // Top-level stacks pass false for allowDerivedTConstruct; only nested stacks may
                // match through TConstructCompat.matches.
                if (matches(stack, item, rule, false, normalIndexed)) {
                    result.add(new Match(stack, "inventory:" + i));
                }
                scanNested(stack, "inventory:" + i, item, rule, normalIndexed, result, 0);
            }
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = player.m_6844_(slot);
                if (matches(stack, item, rule, false, normalIndexed)) {
                    result.add(new Match(stack, "equipment:" + slot.m_20751_()));
                }
                scanNested(stack, "equipment:" + slot.m_20751_(), item, rule, normalIndexed, result, 0);
            }
        }
        // Curios rules skip the inventory and equipment scan above and are answered only from
        // their configured slots.
        if (rule.curiosEnabled) {
            return findCuriosMatches(player, rule);
        }
        // Non-Curios rules still look inside every Curios slot, with locations such as
        // curios:<slot id>:<index>.
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            for (Map.Entry<String, ICurioStacksHandler> entry : handler.getCurios().entrySet()) {
                ICurioStacksHandler stacks = entry.getValue();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack stack = stacks.getStacks().getStackInSlot(i);
                    String location = "curios:" + entry.getKey() + ":" + i;
                    if (matches(stack, item, rule, false, normalIndexed)) {
                        result.add(new Match(stack, location));
                    }
                    scanNested(stack, location, item, rule, normalIndexed, result, 0);
                }
            }
        });
        return result;
    }

    /** Curios 规则只扫描配置选择的槽位。 */
    private static List<Match> findCuriosMatches(ServerPlayer player, Rule rule) {
        List<Match> result = new ArrayList<>();
        // A rule without a curiosSlot, or whose slot list resolves empty, matches nothing.
        if (player == null || rule == null || !rule.curiosEnabled
                || rule.curiosSlot == null || rule.curiosSlot.isBlank()) {
            return result;
        }
        List<String> slotIds = RuleModuleSync.curiosSlots(rule);
        if (slotIds.isEmpty()) return result;
        try {
            CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
                Item configuredItem = item(rule.itemId);
                for (String slotId : slotIds) {
                    // A slot id the player's Curios inventory lacks yields an empty optional and
                    // is skipped.
                    handler.getStacksHandler(slotId).ifPresent(stacks -> {
                        for (int i = 0; i < stacks.getSlots(); i++) {
                            ItemStack stack = stacks.getStacks().getStackInSlot(i);
                            if (matchesCuriosStack(stack, rule, slotId, configuredItem)) {
                                result.add(new Match(stack, "curios:" + slotId + ":" + i));
                            }
                        }
                    });
                }
            });
        } catch (Throwable e) {
            // On failure, matches gathered before the exception are still returned.
            LOGGER.debug("读取玩家 Curios 槽位失败：{} / {}", player.m_20148_(), String.join(",", slotIds), e);
        }
        return result;
    }

    /** 与 matchesCuriosStack 相同，但不检查槽位是否属于规则配置。 */
    private static boolean matchesCuriosStackAtIndexedSlot(ItemStack stack, Rule rule, String slotId, Item configuredItem) {
        if (stack == null || stack.m_41619_() || rule == null || !rule.curiosEnabled) return false;
        Boolean manual = ZqDnd.manualAccessoryTagState(stack, rule.id);
        if (Boolean.TRUE.equals(manual)) return true;
        if (Boolean.FALSE.equals(manual)) return false;
        if (configuredItem != null && stack.m_150930_(configuredItem)) return true;
        if (stack.m_41782_()) {
            CompoundTag root = stack.m_41783_();
            if (root != null && root.m_128425_("zq_dnd_curios", Tag.TAG_COMPOUND)) {
                CompoundTag curios = root.m_128469_("zq_dnd_curios");
                String tagId = RuleModuleSync.effectiveCuriosTag(rule);
                if (!tagId.isBlank() && curios.m_128441_(tagId)
                        && RuleModuleSync.curiosSlots(curios.m_128461_(tagId)).contains(slotId)) {
                    return true;
                }
            }
        }
        return ZqDnd.hasTag(stack, rule.id);
    }

    /**
     * Checks one stack in one slot. The slot must be configured for the rule, then a manual state
     * on the stack decides outright; otherwise the configured item, a zq_dnd_curios entry for the
     * rule's effective tag whose slot list includes this slot, or the rule's tag on the stack each
     * suffice.
     */
    private static boolean matchesCuriosStack(ItemStack stack, Rule rule, String slotId, Item configuredItem) {
        if (stack == null || stack.m_41619_() || rule == null || !rule.curiosEnabled) return false;
        if (!RuleModuleSync.curiosSlotMatches(rule, slotId)) return false;
        Boolean manual = ZqDnd.manualAccessoryTagState(stack, rule.id);
        if (Boolean.TRUE.equals(manual)) return true;
        if (Boolean.FALSE.equals(manual)) return false;
        if (configuredItem != null && stack.m_150930_(configuredItem)) return true;
        if (stack.m_41782_()) {
            CompoundTag root = stack.m_41783_();
            if (root != null && root.m_128425_("zq_dnd_curios", Tag.TAG_COMPOUND)) {
                CompoundTag curios = root.m_128469_("zq_dnd_curios");
                String tagId = RuleModuleSync.effectiveCuriosTag(rule);
                // The stored string under the tag is turned into slot ids by
                // RuleModuleSync.curiosSlots, so the stack matches only if that list contains this
                // exact slotId, even when it is not the configured item.
                if (!tagId.isBlank() && curios.m_128441_(tagId)
                        && RuleModuleSync.curiosSlots(curios.m_128461_(tagId)).contains(slotId)) {
                    return true;
                }
            }
        }
        return ZqDnd.hasTag(stack, rule.id);
    }

    /**
     * A stack qualifies by item only when the rule has a concrete item id and the stack is that
     * item, and it must then also carry the rule's tag; a TConstruct match, allowed only when
     * allowDerivedTConstruct is true, needs no tag.
     */
    private static boolean matches(ItemStack stack, Item item, Rule rule,
                                   boolean allowDerivedTConstruct, boolean normalIndexed) {
        if (stack == null || stack.m_41619_()) return false;
        boolean normalItem = normalIndexed && item != null && stack.m_150930_(item);
        boolean tconstruct = allowDerivedTConstruct && rule.tconstructEnabled && TConstructCompat.matches(stack, rule);
        if (!normalItem && !tconstruct) return false;
        return ZqDnd.hasTag(stack, rule.id) || tconstruct;
    }

    private static void cacheValue(ServerPlayer player, String ruleId, boolean value,
                                   int fingerprint, long generation) {
        CacheEntry old = CACHE.get(player.m_20148_());
        Map<String, Boolean> values = old != null && old.generation() == generation
                ? new HashMap<>(old.values())
                : new HashMap<>();
        values.put(ruleId, value);
        Set<String> activeIds = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : values.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) activeIds.add(entry.getKey());
        }
        CACHE.put(player.m_20148_(), new CacheEntry(fingerprint, generation,
                values, Collections.unmodifiableSet(activeIds)));
        INVALID.put(player.m_20148_(), false);
        ACTIVE_INDEX.remove(player.m_20148_());
    }

    /**
     * Combines stack hashes of the item list, every equipment slot and every Curios slot (with
     * each slot group's id) in a fixed order using the 31 * hash + x scheme, so moving, adding or
     * retagging a stack changes the result. Empty stacks add 0 but still shift the hash: two empty
     * slots take 1 to 31, then to 961.
     */
    private static int fingerprint(ServerPlayer player) {
        int hash = 1;
        for (ItemStack stack : player.m_150109_().f_35974_) hash = 31 * hash + stackFingerprint(stack);
        for (EquipmentSlot slot : EquipmentSlot.values()) hash = 31 * hash + stackFingerprint(player.m_6844_(slot));
        try {
            LazyOptional<ICuriosItemHandler> optional = CuriosApi.getCuriosInventory(player);
            ICuriosItemHandler handler = optional.orElse(null);
            if (handler != null) {
                for (Map.Entry<String, ICurioStacksHandler> entry : handler.getCurios().entrySet()) {
                    hash = 31 * hash + entry.getKey().hashCode();
                    ICurioStacksHandler stacks = entry.getValue();
                    for (int i = 0; i < stacks.getSlots(); i++) {
                        hash = 31 * hash + stackFingerprint(stacks.getStacks().getStackInSlot(i), 0);
                    }
                }
            }
            return hash;
        } catch (Throwable e) {
            LOGGER.debug("读取玩家 Curios 饰品状态失败：{}", player.m_20148_(), e);
            // If Curios cannot be read, the hash so far is combined with 17, so the result still
            // depends on the inventory and equipment.
            return 31 * hash + 17;
        }
    }

    private static int stackFingerprint(ItemStack stack) {
        return stackFingerprint(stack, 0);
    }

    /**
     * Hashes only what presence depends on: the registry id, the zq_dnd_accessories and
     * zq_dnd_curios compounds, the TConstruct material list and nested contents down to depth 4.
     * Counts and other NBT are not included, so changing them leaves the fingerprint unchanged.
     */
    private static int stackFingerprint(ItemStack stack, int depth) {
        // Null and empty stacks hash to 0, the same as an empty slot.
        if (stack == null || stack.m_41619_()) return 0;
        int hash = 1;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        hash = 31 * hash + (id == null ? 0 : id.hashCode());
        if (stack.m_41782_()) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                if (tag.m_128425_("zq_dnd_accessories", Tag.TAG_COMPOUND)) hash = 31 * hash + tag.m_128469_("zq_dnd_accessories").hashCode();
                if (tag.m_128425_("zq_dnd_curios", Tag.TAG_COMPOUND)) hash = 31 * hash + tag.m_128469_("zq_dnd_curios").hashCode();
                if (tag.m_128425_(TConstructCompat.MATERIALS_TAG, Tag.TAG_LIST)) hash = 31 * hash + tag.m_128437_(TConstructCompat.MATERIALS_TAG, Tag.TAG_STRING).hashCode();
            }
        }
        if (depth < 4) {
            try {
                IItemHandler handler = stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
                if (handler != null) {
                    for (int i = 0; i < handler.getSlots(); i++) {
                        hash = 31 * hash + stackFingerprint(handler.getStackInSlot(i), depth + 1);
                    }
                }
            } catch (Throwable e) {
                // A failure in one nested handler keeps the hash built so far for this stack.
                LOGGER.debug("读取嵌套容器指纹失败", e);
            }
        }
        return hash;
    }

    /**
     * Walks item-handler contents below a container; the container at depth 0 is opened and
     * recursion stops before opening depth 4, so slots up to four levels down are checked. Each
     * child's location appends /index, so slot 2 inside slot 0 of the stack at inventory slot 3
     * becomes inventory:3/0/2.
     */
    private static void scanNested(ItemStack container, String location, Item item, Rule rule,
                                   boolean normalIndexed, List<Match> result, int depth) {
        if (container == null || container.m_41619_() || depth >= 4) return;
        try {
            IItemHandler handler = container.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            if (handler == null) return;
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack stack = handler.getStackInSlot(i);
                String childLocation = location + "/" + i;
                // Nested stacks pass true, so a TConstruct-enabled rule can match here through
                // TConstructCompat.matches without its tag.
                if (matches(stack, item, rule, true, normalIndexed)) {
                    result.add(new Match(stack, childLocation));
                }
                scanNested(stack, childLocation, item, rule, normalIndexed, result, depth + 1);
            }
        } catch (Throwable e) {
            // A failure ends this container's walk but keeps matches already added.
            LOGGER.debug("扫描嵌套容器失败：{}", location, e);
        }
    }

    /**
     * Resolves a rule's itemId to an Item, returning null for a null, blank or wildcard id, or
     * when the location is null or fails the registry check.
     */
    private static Item item(String id) {
        if (id == null || id.isBlank() || "*".equals(id)) {
            return null;
        }
        ResourceLocation location = ResourceLocation.m_135820_(id);
        return location != null && BuiltInRegistries.f_257033_.m_7804_(location)
                ? BuiltInRegistries.f_257033_.m_7745_(location)
                : null;
    }

    /**
     * A matched stack and where it was found: inventory:<i>, equipment:<slot>, curios:<slot
     * id>:<i>, with /<i> added per nested level, or the location supplied by TConstructCompat.
     */
    public record Match(ItemStack stack, String location) {
    }

    /**
     * fingerprint and generation identify the inventory state and rule set the entry was built
     * for; values maps each evaluated rule id to its presence, and activeIds holds exactly the ids
     * mapped to true.
     */
    private record CacheEntry(int fingerprint, long generation, Map<String, Boolean> values,
                              Set<String> activeIds) {
    }

    /**
     * Same layout as CacheEntry, with fingerprint taken from the equipped TConstruct materials.
     */
    private record TConstructCacheEntry(int fingerprint, long generation, Map<String, Boolean> values,
                                        Set<String> activeIds) {
    }

    /**
     * Output of rebuildNormalPresence before it is stamped with fingerprint and generation.
     */
    private record PresenceResult(Map<String, Boolean> values, Set<String> activeIds) {
    }

    /** 当前玩家的已验证规则索引，按触发器、模块与充能懒加载过滤出在场规则。 */
    private static final class ActiveIndexEntry {
        private final long generation;
        private final Set<String> activeIds;
        /**
         * Filled lazily per trigger id, with null ids stored under the empty string; entries live
         * only as long as this index, which is discarded whenever either cache is written.
         */
        private final Map<String, List<Rule>> byTrigger = new HashMap<>();
        private final Map<String, List<Rule>> byModule = new HashMap<>();
        /**
         * Null until first requested; filterActive never returns null, so it is computed at most
         * once per index.
         */
        private List<Rule> chargeRules;

        private ActiveIndexEntry(long generation, Set<String> activeIds) {
            this.generation = generation;
            // The combined set is wrapped read-only, so callers of activeRuleIds cannot change it.
            this.activeIds = Collections.unmodifiableSet(activeIds);
        }

        private List<Rule> byTrigger(String triggerId) {
            return byTrigger.computeIfAbsent(triggerId == null ? "" : triggerId,
                    key -> filterActive(RuleRegistry.byTrigger(key)));
        }

        private List<Rule> byModule(String moduleId) {
            return byModule.computeIfAbsent(moduleId == null ? "" : moduleId,
                    key -> filterActive(RuleRegistry.byModule(key)));
        }

        private List<Rule> chargeRules() {
            if (chargeRules == null) chargeRules = filterActive(RuleRegistry.byCharge());
            return chargeRules;
        }

        private List<Rule> filterActive(List<Rule> rules) {
            // Keeps the registry's order and returns an immutable list; an empty input or no
            // active ids short-circuits to an empty list.
            if (rules.isEmpty() || activeIds.isEmpty()) return List.of();
            List<Rule> result = new ArrayList<>();
            for (Rule rule : rules) {
                if (activeIds.contains(rule.id)) result.add(rule);
            }
            return result.isEmpty() ? List.of() : List.copyOf(result);
        }
    }

}
