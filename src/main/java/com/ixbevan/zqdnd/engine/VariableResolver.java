/*
 * Resolves named numeric, entity and text variables for one rule evaluation. value() maps a
 * variable id to a computation over the context's player, level, rule runtime or triggering event.
 * It then stores the result in the context's variable map, so later lookups of the same id within
 * that context return the stored number. The helpers read enchantments on stacks from m_20158_,
 * attribute-based modifiers, durations and levels of active effects, timing and event counters
 * from the runtime, the runtime's last target and its snapshot tag, and the raw hurt or
 * critical-hit event.
 */
package com.ixbevan.zqdnd.engine;

import com.ixbevan.zqdnd.Rule;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;

public final class VariableResolver {
    private VariableResolver() {}

    /**
     * Null or blank ids return 0 without touching the cache. A cached entry wins even if the
     * underlying state has changed since it was computed, so each id is evaluated at most once per
     * context map.
     */
    public static double value(RuleContext ctx, String id) {
        if (id == null || id.isBlank()) return 0.0D;
        Double cached = ctx.variables().get(id);
        if (cached != null) return cached;
        // Unrecognised ids fall through to 0.0, and that zero is cached like any real value, so a
        // misspelt id silently reads as 0.
        double value = switch (id) {
            case "zq_health" -> ctx.player().m_21223_();
            case "zq_enchant" -> countEnchantments(ctx.player(), false);
            case "zq_enchantevil" -> countEnchantments(ctx.player(), true);
            case "zq_enchant_level" -> enchantmentLevels(ctx.player(), false);
            case "zq_enchantevil_level" -> enchantmentLevels(ctx.player(), true);
            case "zq_li_liang_mod" -> dndModifier(ctx.player(), "zqdnd:li_liang");
            case "zq_ti_zhi_mod" -> dndModifier(ctx.player(), "zqdnd:ti_zhi");
            case "zq_zhi_li_mod" -> dndModifier(ctx.player(), "zqdnd:zhi_li");
            case "zq_min_jie_mod" -> dndModifier(ctx.player(), "zqdnd:min_jie");
            case "zq_mei_li_mod" -> dndModifier(ctx.player(), "zqdnd:mei_li");
            case "zq_gan_zhi_mod" -> dndModifier(ctx.player(), "zqdnd:gan_zhi");
            case "zq_buff" -> effectDuration(ctx.player(), false);
            case "zq_buffevil" -> effectDuration(ctx.player(), true);
            case "zq_bufflevel" -> effectLevels(ctx.player(), false);
            case "zq_bufflevelevil" -> effectLevels(ctx.player(), true);
            case "height" -> ctx.player().m_20186_();
            case "lights" -> ctx.level().m_46803_(ctx.player().m_20183_());
            case "delaytime" -> delayTime(ctx);
            case "charge" -> ctx.runtime().getCharge();
            // These count runtime events within a trailing window of 1200 ticks for sacrifice and
            // 3600 ticks for kill. ZqDndStateSync uses the same windows.
            case "sacrifice" -> ctx.runtime().sacrificeEventCount(ctx.level().m_46467_(), 1200L);
            case "kill" -> ctx.runtime().killEventCount(ctx.level().m_46467_(), 3600L);
            // The ids ending in 2 read stored doubles from the runtime's last-target snapshot, not
            // from the live target.
            case "zq_buff2" -> snapshot(ctx, "buffTime");
            case "zq_buffevil2" -> snapshot(ctx, "debuffTime");
            case "zq_bufflevel2" -> snapshot(ctx, "buffLevel");
            case "zq_bufflevelevil2" -> snapshot(ctx, "debuffLevel");
            case "zq_buff3" -> specificEffectValue(ctx, false, false);
            case "zq_bufftag3" -> specificEffectValue(ctx, true, false);
            case "zq_bufflevel3" -> specificEffectValue(ctx, false, true);
            case "zq_buffleveltag3" -> specificEffectValue(ctx, true, true);
            case "event_damage" -> eventDamage(ctx);
            case "event_is_critical" -> critical(ctx) ? 1.0D : 0.0D;
            case "event_health_after" -> eventHealthAfter(ctx);
            default -> 0.0D;
        };
        ctx.variables().put(id, value);
        return value;
    }

    public static Entity entity(RuleContext ctx, String id) {
        // A blank id short-circuits to null instead of consulting the context.
        return id == null || id.isBlank() ? null : ctx.entityVariable(id);
    }

    public static String text(RuleContext ctx, String id) {
        // A blank id short-circuits to an empty string instead of consulting the context.
        return id == null || id.isBlank() ? "" : ctx.textVariable(id);
    }

    /**
     * Counts enchantment entries on every non-empty stack, and each distinct enchantment on a
     * stack counts once whatever its level. With curses true, only entries whose enchantment
     * passes m_6589_ are counted.
     */
    private static double countEnchantments(LivingEntity entity, boolean curses) {
        int count = 0;
        for (ItemStack stack : entity.m_20158_()) {
            if (stack.m_41619_()) continue;
            for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(stack).entrySet()) {
                if (!curses || entry.getKey().m_6589_()) count++;
            }
        }
        return count;
    }

    /**
     * Sums levels instead of counting entries. A negative stored level contributes 0, so a stack
     * with levels 3 and -1 adds 3.
     */
    private static double enchantmentLevels(LivingEntity entity, boolean curses) {
        int total = 0;
        for (ItemStack stack : entity.m_20158_()) {
            if (stack.m_41619_()) continue;
            for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(stack).entrySet()) {
                if (curses && !entry.getKey().m_6589_()) continue;
                total += Math.max(0, entry.getValue());
            }
        }
        return total;
    }

    /**
     * Floors the attribute's current value, subtracts 10 and floor-divides by 2. For example, 15.7
     * floors to 15 and gives (15 - 10) / 2 = 2, while 9 gives floorDiv(-1, 2) = -1 rather than 0.
     * An unparsable id, an id missing from the registry, or a player without the attribute yields
     * 0.
     */
    private static double dndModifier(Player player, String attributeId) {
        ResourceLocation id = ResourceLocation.m_135820_(attributeId);
        if (id == null || !BuiltInRegistries.f_256951_.m_7804_(id)) return 0.0D;
        var instance = player.m_21051_(BuiltInRegistries.f_256951_.m_7745_(id));
        if (instance == null) return 0.0D;
        int score = (int) Math.floor(instance.m_22135_());
        return Math.floorDiv(score - 10, 2);
    }

    /**
     * Adds the remaining ticks of each matching effect and converts them at 20 ticks per second,
     * so effects of 300 and 100 ticks give 20.0. Effects in any other category match neither flag.
     */
    private static double effectDuration(LivingEntity entity, boolean harmful) {
        double seconds = 0.0D;
        for (MobEffectInstance effect : entity.m_21220_()) {
            boolean match = harmful
                    ? effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL
                    : effect.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL;
            if (match) seconds += effect.m_19557_() / 20.0D;
        }
        return seconds;
    }

    private static double effectLevels(LivingEntity entity, boolean harmful) {
        double levels = 0.0D;
        for (MobEffectInstance effect : entity.m_21220_()) {
            boolean match = harmful
                    ? effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL
                    : effect.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL;
            // The amplifier is zero-based, so the +1 makes amplifiers 1 and 0 together count as 3.
            if (match) levels += effect.m_19564_() + 1;
        }
        return levels;
    }

    /**
     * Reads an effect id or tag from the rule's own parameters and measures it on the runtime's
     * last target. Only the first matching effect in iteration order is reported. A missing
     * target, a missing parameter or a blank parameter gives 0.
     */
    private static double specificEffectValue(RuleContext ctx, boolean tagMode, boolean levelMode) {
        LivingEntity target = lastTarget(ctx);
        if (target == null) return 0.0D;
        Rule rule = ctx.rule();
        String moduleId = tagMode ? (levelMode ? "variable.zq_buffleveltag3" : "variable.zq_bufftag3")
                : (levelMode ? "variable.zq_bufflevel3" : "variable.zq_buff3");
        int moduleIndex = rule.firstModuleIndex(moduleId);
        // Prefers the parameters of the first module with this id, and falls back to the
        // moduleParams map when the rule's module list has none.
        List<String> values = moduleIndex >= 0 ? rule.paramsAt(moduleIndex) : rule.moduleParams.get(moduleId);
        String key = values == null || values.isEmpty() ? "" : values.get(0).trim();
        if (key.isBlank()) return 0.0D;
        for (MobEffectInstance instance : target.m_21220_()) {
            MobEffect effect = instance.m_19544_();
            boolean match;
            if (tagMode) {
                // A leading '#' is optional, so "#ns:path" and "ns:path" name the same tag.
                String rawTag = key.startsWith("#") ? key.substring(1) : key;
                ResourceLocation tagId = ResourceLocation.m_135820_(rawTag);
                match = tagId != null && effect != null && effectIdIsInTag(effect, tagId);
            } else {
                ResourceLocation effectId = ResourceLocation.m_135820_(key);
                match = effectId != null && BuiltInRegistries.f_256974_.m_7981_(effect) != null
                        && effectId.equals(BuiltInRegistries.f_256974_.m_7981_(effect));
            }
            // Level mode returns amplifier + 1; otherwise it returns remaining ticks / 20 as
            // seconds.
            if (match) return levelMode ? instance.m_19564_() + 1.0D : instance.m_19557_() / 20.0D;
        }
        return 0.0D;
    }

    /**
     * Goes from the effect to its registry key, then to its holder, and tests that holder against
     * the effect-registry tag with this id. A failure at any step gives false.
     */
    private static boolean effectIdIsInTag(MobEffect effect, ResourceLocation tagId) {
        ResourceKey<MobEffect> key = BuiltInRegistries.f_256974_.m_7854_(effect).orElse(null);
        return key != null && BuiltInRegistries.f_256974_.m_203636_(key)
                .map(holder -> holder.m_203656_(TagKey.m_203882_(Registries.f_256929_, tagId)))
                .orElse(false);
    }

    /**
     * Resolution works only on a ServerLevel. A client-side level, a stored UUID that no longer
     * resolves, or a non-living entity gives null.
     */
    private static LivingEntity lastTarget(RuleContext ctx) {
        if (ctx.runtime().getLastTargetUuid() == null) return null;
        if (ctx.level() instanceof ServerLevel level && level.m_8791_(ctx.runtime().getLastTargetUuid()) instanceof LivingEntity living) return living;
        return null;
    }

    /**
     * Divides the ticks elapsed since the last trigger by 10 and clamps the result to [0, 60]. A
     * negative last tick means the rule never fired, which gives the cap of 60. For example, 200
     * elapsed ticks gives 20 and 900 gives 60.
     */
    private static double delayTime(RuleContext ctx) {
        long last = ctx.runtime().getLastTriggerTick();
        if (last < 0) return 60.0D;
        return Math.min(60.0D, Math.max(0.0D, (ctx.level().m_46467_() - last) / 10.0D));
    }

    private static double snapshot(RuleContext ctx, String key) {
        return ctx.runtime().getLastTargetSnapshot().m_128459_(key);
    }

    private static double eventDamage(RuleContext ctx) {
        // Only hurt events carry an amount; every other trigger reads 0.
        return ctx.rawEvent() instanceof LivingHurtEvent event ? event.getAmount() : 0.0D;
    }

    /**
     * Checks in order: a bridged critical-hit invocation, where either the vanilla or the custom
     * flag counts; the Forge critical-hit event's vanilla flag; and, for hurt events, the bridge's
     * custom-critical marker. It then rebuilds the condition on the attacking player: positive
     * f_19789_, every listed state check false, and no f_19610_ effect.
     */
    private static boolean critical(RuleContext ctx) {
        if (ctx.event() instanceof NativeTriggerBridge.CriticalHitInvocation invocation) return invocation.isVanilla() || invocation.isCustom();
        Object raw = ctx.rawEvent();
        if (raw instanceof CriticalHitEvent event) return event.isVanillaCritical();
        if (raw instanceof LivingHurtEvent event) {
            if (NativeTriggerBridge.isBattleCorrectionCustomCritical(event)) return true;
            Entity attacker = event.getSource().m_7639_();
            return attacker instanceof Player player && player.f_19789_ > 0.0F && !player.m_20096_()
                    && !player.m_20142_() && !player.m_6069_() && !player.m_20069_()
                    && !player.m_6147_() && !player.m_20159_()
                    && !player.m_21023_(MobEffects.f_19610_);
        }
        return false;
    }

    private static double eventHealthAfter(RuleContext ctx) {
        // For a hurt event, subtracts the amount from the hurt entity's current value and floors
        // the result at 0, so 6 minus 10 gives 0. Without a hurt event, it returns the context
        // player's current value unchanged.
        if (ctx.rawEvent() instanceof LivingHurtEvent event) return Math.max(0.0D, event.getEntity().m_21223_() - event.getAmount());
        return ctx.player().m_21223_();
    }

}
