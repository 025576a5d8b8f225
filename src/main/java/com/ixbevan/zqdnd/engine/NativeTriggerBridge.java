/*
 * Entry points through which spell casts, wild-magic branches and critical hits reach the rule
 * engine. fireSpell and fireWild drop calls with no player and forward the rest to
 * RuleEngineAccess, with fireSpell first mapping provider aliases to one ID and dropping calls
 * whose provider is blank. Vanilla criticals use two calls that share an in-memory map keyed by
 * player: markVanillaCritical stores the current game time and target, and
 * consumeMatchingVanillaCritical accepts the entry only for the same time and target, removing it
 * in both outcomes. Battle Correction criticals are read from a flag in the damage source's
 * persistent data when that mod is loaded.
 */
package com.ixbevan.zqdnd.engine;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.ModList;

/**
 * 外部法术、野魔法和暴击事件入口。
 */
public final class NativeTriggerBridge {
    /**
     * 一次法术施放。
     *
     * @param provider 法术提供者
     * @param spellId 法术 ID
     * @param school 法术类别
     */
    public record SpellInvocation(String provider, String spellId, String school) {
        /**
         * 规范化法术调用中的提供者 ID 和可选法术信息。
         */
        public SpellInvocation {
            // Null fields become empty strings, and only the provider is lower-cased and
            // alias-mapped; for example, "Iron's" becomes "irons".
            provider = normalize(provider);
            spellId = clean(spellId);
            school = clean(school);
        }
    }

    /**
     * 一次野魔法触发。
     *
     * @param branch 野魔法分支
     */
    public record WildInvocation(String branch) {}

    /**
     * 一次暴击。
     *
     * @param type 暴击类型
     * @param sourceEvent 来源事件实例
     */
    public record CriticalHitInvocation(String type, Object sourceEvent) {
        public CriticalHitInvocation {
            // Trimming and lower-casing let "Critical_Hit" satisfy isVanilla; null becomes an
            // empty type that matches none of the checks.
            type = clean(type).toLowerCase(Locale.ROOT);
        }

        public boolean isVanilla() {
            // The three type checks compare against distinct strings, so at most one of them is
            // true.
            return "critical_hit".equals(type);
        }

        public boolean isCustom() {
            return "custom_critical_hit".equals(type);
        }

        public boolean isCriticalAndJump() {
            return "critical_and_jump".equals(type);
        }
    }

    /**
     * Holds at most one pending critical per player; a new mark replaces an older one.
     */
    private static final Map<UUID, PendingVanillaCritical> PENDING_VANILLA_CRITICALS = new ConcurrentHashMap<>();
    private NativeTriggerBridge() {}

    /**
     * 记录刚确认为原版暴击的攻击，供同 tick 的规则桥接事件使用。
     *
     * @param player 触发规则的玩家
     * @param target 攻击目标
     */
    public static void markVanillaCritical(ServerPlayer player, Entity target) {
        // Nothing is recorded for null arguments or when player.m_9236_().m_5776_() is true.
        if (player == null || target == null || player.m_9236_().m_5776_()) return;
        // The key is player.m_20148_(), and m_46467_() is stored as gameTime so the consume call
        // can compare it.
        PENDING_VANILLA_CRITICALS.put(player.m_20148_(), new PendingVanillaCritical(player.m_9236_().m_46467_(), target.m_20148_()));
    }

    /**
     * 判断本次攻击是否为刚才登记过的暴击。
     *
     * <p>只有同一 tick 且目标相同才算匹配；读取后标记即被移除。</p>
     *
     * @param player 触发规则的玩家
     * @param target 攻击目标
     * @return 是否匹配已登记的暴击
     */
    public static boolean consumeMatchingVanillaCritical(ServerPlayer player, Entity target) {
        if (player == null || target == null || player.m_9236_().m_5776_()) return false;
        PendingVanillaCritical pending = PENDING_VANILLA_CRITICALS.get(player.m_20148_());
        if (pending == null) return false;
        // A stale or mismatched entry, such as one marked at time 100 but read at 101, is dropped
        // and reported as no match.
        if (pending.gameTime() != player.m_9236_().m_46467_() || !pending.targetId().equals(target.m_20148_())) {
            // The two-argument remove deletes only this exact entry, so a newer mark stored
            // meanwhile by another thread is kept.
            PENDING_VANILLA_CRITICALS.remove(player.m_20148_(), pending);
            return false;
        }
        PENDING_VANILLA_CRITICALS.remove(player.m_20148_(), pending);
        return true;
    }

    /**
     * 向规则引擎投递一次法术触发。
     *
     * @param player 触发规则的玩家
     * @param provider 法术提供者
     * @param spellId 法术 ID
     * @param school 法术类别
     */
    public static void fireSpell(ServerPlayer player, String provider, String spellId, String school) {
        if (player == null) return;
        String normalizedProvider = normalize(provider);
        String normalizedSpellId = clean(spellId);
        String normalizedSchool = clean(school);
        // The provider is the only required field; spell ID and school may be empty.
        if (normalizedProvider.isBlank()) return;
        RuleEngineAccess.triggerSpell(player, normalizedProvider, normalizedSpellId, normalizedSchool);
    }

    /**
     * 判断 Battle Correction 是否已加载。
     *
     * @return Battle Correction 是否已加载
     */
    public static boolean isBattleCorrectionLoaded() {
        try {
            // Any Throwable from the lookup is treated as the mod not being loaded.
            return ModList.get().isLoaded("battlecorrection");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 判断本次伤害来源是否带有 Battle Correction 的暴击标记。
     *
     * <p>有独立的直接来源（如投射物）时读取直接来源，否则读取攻击者。</p>
     *
     * @param event 当前事件实例
     * @return 是否带有暴击标记
     */
    public static boolean isBattleCorrectionCustomCritical(LivingHurtEvent event) {
        if (!isBattleCorrectionLoaded()) return false;
        if (event == null || event.getEntity().m_9236_().m_5776_()) return false;
        // A null or non-living attacker fails the instanceof test and reports no critical.
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof LivingEntity)) return false;
        Entity immediateSource = event.getSource().m_7640_();
        // When a distinct immediate source exists, only its flag counts and the attacker's flag is
        // ignored.
        if (immediateSource != null && !immediateSource.equals(attacker)) {
            return immediateSource.getPersistentData().m_128471_("BattleCorrection_IsCritical");
        }
        return attacker.getPersistentData().m_128471_("BattleCorrection_IsCritical");
    }

    /**
     * 向规则引擎投递一次野魔法分支触发。
     *
     * @param player 触发规则的玩家
     * @param branch 野魔法分支
     */
    public static void fireWild(ServerPlayer player, String branch) {
        if (player == null) return;
        // Unlike fireSpell, the branch is passed on unchanged, without trimming or null handling.
        RuleEngineAccess.triggerWild(player, branch);
    }

    /**
     * 本次原版暴击的临时标记。
     *
     * <p>只保存在内存中，不写入玩家持久 NBT。</p>
     *
     * @param gameTime 登记时的游戏 tick
     * @param targetId 攻击目标的 UUID
     */
    private record PendingVanillaCritical(long gameTime, UUID targetId) {}

    /**
     * 将法术提供者的别名统一为标准 ID。
     *
     * @param value 需要处理的原始值
     * @return 规范化后的字符串
     */
    private static String normalize(String value) {
        // Values that are not known aliases still come back trimmed and lower-cased, for example
        // "Eidolon " becomes "eidolon".
        String text = clean(value).toLowerCase(Locale.ROOT);
        if ("iron".equals(text) || "ironspellbooks".equals(text) || "iron's".equals(text) || "irons_spellbooks".equals(text)) return "irons";
        if ("eido".equals(text)) return "eidolon";
        if ("goety2".equals(text) || "goety-2".equals(text)) return "goety";
        if ("electroblob".equals(text) || "electroblobs".equals(text) || "electroblobswizardry".equals(text)
                || "ebwizardry".equals(text) || "wizardry_redux".equals(text)) return "ebw";
        return text;
    }

    /**
     * 去掉首尾空白，null 视为空串。
     *
     * @param value 需要处理的原始值
     * @return 处理后的字符串
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
