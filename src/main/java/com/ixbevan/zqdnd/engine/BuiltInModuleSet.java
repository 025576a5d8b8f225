/*
 * Registers the built-in module executors into the static maps of ModuleExecutors (TRIGGERS,
 * CONDITIONS, TARGETS, EFFECTS, RESOURCES, ATTRIBUTE_RULES), each keyed by an id string such as
 * "trigger.attack". Every entry takes a RuleContext and ModuleParams. Triggers and conditions
 * answer a boolean, targets return an entity list, and effects act on ctx.targets(). Resource
 * modules pair canConsume with consume, and both read and write the per-rule state in
 * ctx.runtime(). Most parameters are read by name with a positional fallback, as in p.text("tag",
 * p.text(0, "")), and the private helpers further down parse comparison strings, duration units
 * and registry ids for many modules at once.
 */
package com.ixbevan.zqdnd.engine;

import com.ixbevan.zqdnd.engine.module.EffectModule;
import com.ixbevan.zqdnd.engine.module.ResourceModule;
import com.ixbevan.zqdnd.engine.module.TriggerModule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Holds only static members, and the private constructor keeps instances from being made.
 */
public final class BuiltInModuleSet {
    private BuiltInModuleSet() {
    }

    /**
     * Fills each executor map in turn, then marks a further list of modifier, variable, special
     * and logical-condition ids through ModuleExecutors.support. The registrations don't depend on
     * each other at registration time, because effect.area looks up its inner effect only when it
     * runs.
     */
    public static void register() {
        registerTriggers();
        registerConditions();
        registerTargets();
        registerEffects();
        registerResources();
        registerAttributeRules();
        // These ids are only flagged as supported here; no lambda is stored for them in any of the
        // maps filled above.
        for (String id : new String[]{"modifier.interval", "modifier.efficacy", "modifier.swift", "special.curios", "special.tconstruct_material", "modifier.probability", "modifier.count", "modifier.charge", "modifier.charge_tag", "variable.zq_health", "variable.zq_enchant", "variable.zq_enchantevil", "variable.zq_buff", "variable.zq_buffevil", "variable.zq_bufflevel", "variable.zq_bufflevelevil", "variable.height", "variable.lights", "variable.delaytime", "variable.charge", "variable.sacrifice", "variable.kill", "variable.zq_buff2", "variable.zq_buffevil2", "variable.zq_bufflevel2", "variable.zq_bufflevelevil2", "variable.zq_buff3", "variable.zq_bufftag3", "variable.zq_bufflevel3", "variable.zq_buffleveltag3", "variable.event_damage", "variable.event_target", "variable.event_attacker", "variable.event_damage_type", "variable.event_is_critical", "variable.event_health_after", "variable.zq_enchant_level", "variable.zq_enchantevil_level", "variable.zq_li_liang_mod", "variable.zq_ti_zhi_mod", "variable.zq_zhi_li_mod", "variable.zq_min_jie_mod", "variable.zq_mei_li_mod", "variable.zq_gan_zhi_mod", "condition.and", "condition.or", "condition.not"}) {
            ModuleExecutors.support(id);
        }
    }

    private static void registerTriggers() {
        // Three shared predicates reused below. attack needs a LivingHurtEvent whose hurt entity
        // is not the player and whose source's m_7639_ is the player. hurt needs the player to be
        // the hurt entity. death needs a LivingDeathEvent while the player's m_21224_ holds.
        // trigger.attack and trigger.attack_tag each add their own checks on top of the same
        // attack test.
        TriggerModule attack = (ctx, p) -> ctx.event() instanceof LivingHurtEvent event && event.getEntity() != ctx.player() && event.getSource().m_7639_() == ctx.player();
        TriggerModule hurt = (ctx, p) -> ctx.event() instanceof LivingHurtEvent event && event.getEntity() == ctx.player();
        TriggerModule death = (ctx, p) -> ctx.event() instanceof LivingDeathEvent && ctx.player().m_21224_();
        // Fires while at least one reaction is stored and no recovery is pending. A negative
        // recover tick means none is pending; otherwise m_46467_ must have reached it.
        // resource.reaction sets that tick when it spends reactions, so after consuming at tick
        // 1000 with swift 0, this trigger stays false until tick 1120.
        ModuleExecutors.TRIGGERS.put("trigger.reaction", (ctx, p) -> ctx.runtime().getReactionCount() > 0 && (ctx.runtime().getReactionRecoverAt() < 0 || ctx.level().m_46467_() >= ctx.runtime().getReactionRecoverAt()));
        ModuleExecutors.TRIGGERS.put("trigger.attack", (ctx, p) -> attack.shouldFire(ctx, p) && attackTypeMatches(ctx, p));
        // The three critical triggers all need a CriticalHitInvocation from NativeTriggerBridge as
        // the event. They differ only in which flag or type string they read from it.
        ModuleExecutors.TRIGGERS.put("trigger.critical_hit", (ctx, p) -> ctx.event() instanceof NativeTriggerBridge.CriticalHitInvocation invocation && invocation.isVanilla());
        ModuleExecutors.TRIGGERS.put("trigger.custom_critical_hit", (ctx, p) -> ctx.event() instanceof NativeTriggerBridge.CriticalHitInvocation invocation && invocation.isCustom());
        ModuleExecutors.TRIGGERS.put("trigger.critical_and_jump", (ctx, p) -> ctx.event() instanceof NativeTriggerBridge.CriticalHitInvocation invocation && "critical_and_jump".equals(invocation.type()));
        // The tag comes from "tag" or positional slot 0. A leading "#" is optional because
        // damageHasTag strips it.
        ModuleExecutors.TRIGGERS.put("trigger.attack_tag", (ctx, p) -> attack.shouldFire(ctx, p) && damageHasTag(ctx, p.text("tag", p.text(0, ""))));
        // The direction is the reverse of attack: the player is the hurt entity, and any non-null
        // m_7639_ on the source counts, whether or not it is living.
        ModuleExecutors.TRIGGERS.put("trigger.counterattack", (ctx, p) -> ctx.event() instanceof LivingHurtEvent event && event.getEntity() == ctx.player() && event.getSource().m_7639_() != null);
        // A count of zero or below is raised to 1, so the trigger always needs at least one enemy
        // found by countNearbyEnemies.
        ModuleExecutors.TRIGGERS.put("trigger.group_proximity", (ctx, p) -> countNearbyEnemies(ctx, p.number("range", 8.0)) >= Math.max(1, p.integer("count", 1)));
        ModuleExecutors.TRIGGERS.put("trigger.hurt", (ctx, p) -> hurt.shouldFire(ctx, p) && hurtThresholdMatches(ctx, p));
        ModuleExecutors.TRIGGERS.put("trigger.death", death);
        // Fires only for victims that implement OwnableEntity with the player as m_269323_. Other
        // deaths return false.
        ModuleExecutors.TRIGGERS.put("trigger.minion_death", (ctx, p) -> {
            if (!(ctx.event() instanceof LivingDeathEvent event)) return false;
            LivingEntity victim = event.getEntity();
            return victim instanceof OwnableEntity own && own.m_269323_() == ctx.player();
        });
        // The triggerId checks make these three fire only when dispatched under their own id.
        // equip also needs the runtime to report the item absent last tick, and unequip needs it
        // present. carry fires on every dispatch under its id.
        ModuleExecutors.TRIGGERS.put("trigger.equip", (ctx, p) -> ctx.triggerId().equals("trigger.equip") && !ctx.runtime().isPresentLastTick());
        ModuleExecutors.TRIGGERS.put("trigger.carry", (ctx, p) -> ctx.triggerId().equals("trigger.carry"));
        ModuleExecutors.TRIGGERS.put("trigger.unequip", (ctx, p) -> ctx.triggerId().equals("trigger.unequip") && ctx.runtime().isPresentLastTick());
        // Reads the cooldown that resource.cooldown sets; zero or less means it has run out.
        ModuleExecutors.TRIGGERS.put("trigger.cooldown", (ctx, p) -> ctx.runtime().getCooldownRemaining() <= 0);
        // The key arrives as a String event. Any other event type becomes an empty string, which
        // cannot match a non-blank configured key. Both sides are trimmed and compared without
        // case, with "O" as the configured default.
        ModuleExecutors.TRIGGERS.put("trigger.key", (ctx, p) -> {
            if (!"trigger.key".equals(ctx.triggerId())) return false;
            String requested = ctx.event() instanceof String value ? value : "";
            return keyMatches(p.text("keyId", p.text(0, "O")), requested);
        });
        ModuleExecutors.TRIGGERS.put("trigger.attribute", (ctx, p) -> attributeTriggerMatches(ctx, p));
        // An unset, blank or "all" branch accepts every wild invocation; otherwise the branch must
        // match, ignoring case.
        ModuleExecutors.TRIGGERS.put("trigger.wild", (ctx, p) -> ctx.event() instanceof NativeTriggerBridge.WildInvocation invocation && wildBranchMatches(p.text("branch", "all"), invocation.branch()));
        ModuleExecutors.TRIGGERS.put("trigger.spell", (ctx, p) -> ctx.event() instanceof NativeTriggerBridge.SpellInvocation invocation && spellMatches(p.text("provider", "any"), p.text("spellId", ""), p.text("school", "all"), invocation));
        // The event is the counter delta as an Integer, and it must reach both thresholds:
        // "minimum" (slot 1) and "delta" (slot 0), each defaulting to 1. With a gain of 3, minimum
        // 2 and delta 5, the trigger does not fire, because 3 is below 5.
        ModuleExecutors.TRIGGERS.put("trigger.gain_counter", (ctx, p) -> ctx.event() instanceof Integer delta && delta >= p.integer("minimum", p.integer(1, 1)) && delta >= p.integer("delta", p.integer(0, 1)));
        // Fires whenever the player's m_20096_ is false, with no event type required.
        ModuleExecutors.TRIGGERS.put("trigger.airborne", (ctx, p) -> !ctx.player().m_20096_());
        // A blank, missing or "any" ridingTarget accepts any vehicle; see ridingMatches.
        ModuleExecutors.TRIGGERS.put("trigger.riding", (ctx, p) -> ridingMatches(ctx.player(), p.text("ridingTarget", p.text(0, ""))));
        // Needs an outgoing hit by the player, an item in either hand in the
        // #zqtcmagic:base/scguns item tag, and a damage type id of "scgun:bullet". The id comes
        // from the damage type holder's key, or from m_19385_ when the holder has none. The
        // trigger then fires if the runtime is flagged ready, or if a window opened by
        // effect.scgun_silent_aim still ends after the current tick.
        ModuleExecutors.TRIGGERS.put("trigger.scgun_silent_aim", (ctx, p) -> {
            if (!(ctx.event() instanceof LivingHurtEvent event) || event.getEntity() == ctx.player() || event.getSource().m_7639_() != ctx.player()) return false;
            if (!itemMatches(ctx.player().m_21205_(), "#zqtcmagic:base/scguns") && !itemMatches(ctx.player().m_21206_(), "#zqtcmagic:base/scguns")) return false;
            String damageType = event.getSource().m_269150_().m_203543_().map(key -> key.m_135782_().toString()).orElse(event.getSource().m_19385_());
            if (!"scgun:bullet".equalsIgnoreCase(damageType)) return false;
            long now = ctx.level().m_46467_();
            return ctx.runtime().isScgunSilentReady() || ctx.runtime().getScgunDamageWindowUntil() > now;
        });
    }

    private static void registerConditions() {
        // The attribute must exist in the registry and on the player; otherwise the condition
        // fails instead of comparing against zero. The right-hand side is an expression ("value"
        // or slot 2), and the operator comes from "compare" or slot 1, defaulting to ">=".
        ModuleExecutors.CONDITIONS.put("condition.attribute", (ctx, p) -> {
            Attribute attr = attribute(p.text("attribute", p.text(0, "")));
            if (attr == null || ctx.player().m_21051_(attr) == null) return false;
            double actual = ctx.player().m_21133_(attr);
            double rhs = p.expression("value", p.expression(2, 0.0));
            return compareWithOperator(actual, rhs, p.text("compare", p.text(1, ">=")));
        });
        // Both this and the counter condition raise their threshold to at least 1, so a configured
        // 0 still requires one stored reaction or counter point.
        ModuleExecutors.CONDITIONS.put("condition.reaction", (ctx, p) -> ctx.runtime().getReactionCount() >= Math.max(1, p.integer(0, 1)));
        ModuleExecutors.CONDITIONS.put("condition.counter", (ctx, p) -> ctx.runtime().getResourceCounter() >= Math.max(1, p.integer(0, 1)));
        ModuleExecutors.CONDITIONS.put("condition.charge", (ctx, p) -> {
            double actual = ctx.runtime().getResourceCharge();
            double required = p.expression("value", p.expression(0, 1.0));
            return compareWithOperator(actual, required, p.text("compare", p.text(1, ">=")));
        });
        ModuleExecutors.CONDITIONS.put("condition.tag", (ctx, p) -> conditionTagMatches(ctx, p.text("tag", p.text(0, ""))));
        // The operator may be written at the front of the level text or given separately. For
        // level ">=2", the operator is ">=" and the threshold text is "2". For level "3" with
        // compare "<", the operator is "<" and the text stays "3". Two-character operators are
        // tested first so ">=" is not read as ">". The evaluated threshold is joined back to the
        // operator, e.g. ">=2.0", and checked against harmful effects on a living primary target,
        // or else on the player. A blank effect id accepts any harmful effect.
        ModuleExecutors.CONDITIONS.put("condition.poison", (ctx, p) -> {
            String level = p.text("level", p.text(2, ">=1")).trim();
            String configuredCompare = p.text("compare", p.text(1, ">=")).trim();
            String operator = level.startsWith(">=") || level.startsWith("<=") || level.startsWith("==") || level.startsWith("!=") || level.startsWith(">") || level.startsWith("<") ? level.substring(0, level.startsWith(">=") || level.startsWith("<=") || level.startsWith("==") || level.startsWith("!=") ? 2 : 1) : configuredCompare;
            String thresholdText = level.startsWith(operator) ? level.substring(operator.length()).trim() : level;
            double threshold = ctx.evaluate(thresholdText);
            Entity primary = ctx.primaryTarget();
            return hasEffect(primary instanceof LivingEntity living ? living : ctx.player(), p.text("effect", p.text(0, "")), true, operator + threshold, "", ctx);
        });
        ModuleExecutors.CONDITIONS.put("condition.status", (ctx, p) -> checkedAnyStatusEffect(ctx, p));
        // Reads the player's health. target_health does the same for the primary target, but fails
        // when there is none or it is not living.
        ModuleExecutors.CONDITIONS.put("condition.health", (ctx, p) -> healthMatches(ctx.player(), p.text("value", p.text(0, ">=0")), p.text("mode", "current"), ctx));
        ModuleExecutors.CONDITIONS.put("condition.target_health", (ctx, p) -> {
            Entity primary = ctx.primaryTarget();
            return primary instanceof LivingEntity living && healthMatches(living, p.text("value", p.text(0, ">=0")), p.text("mode", "current"), ctx);
        });
        // Without a primary target there is nothing to measure, so the condition is false. Slot 1
        // set to "horizontal" uses horizontalDistance; anything else uses m_20270_.
        ModuleExecutors.CONDITIONS.put("condition.distance", (ctx, p) -> {
            Entity target = ctx.primaryTarget();
            if (target == null) return false;
            double distance = "horizontal".equalsIgnoreCase(p.text(1, "3d")) ? horizontalDistance(ctx.player(), target) : ctx.player().m_20270_(target);
            return compare(distance, p.text(0, ">=0"), ctx);
        });
        // Ids starting with "#" and blank ids never match. Otherwise the id must equal the text of
        // the level's m_46472_().m_135782_() exactly, including the namespace.
        ModuleExecutors.CONDITIONS.put("condition.dimension", (ctx, p) -> {
            String wanted = p.text(0, "");
            if (wanted.startsWith("#")) return false;
            return !wanted.isBlank() && wanted.equals(ctx.level().m_46472_().m_135782_().toString());
        });
        ModuleExecutors.CONDITIONS.put("condition.time", (ctx, p) -> timeMatches(ctx, p.text(0, "day"), p.text(1, "")));
        ModuleExecutors.CONDITIONS.put("condition.weather", (ctx, p) -> weatherMatches(ctx, p.text(0, "clear")));
        // The value of m_46803_ at the player's m_20183_ is compared against slot 0, for example
        // ">=7".
        ModuleExecutors.CONDITIONS.put("condition.light", (ctx, p) -> compare(ctx.level().m_46803_(ctx.player().m_20183_()), p.text(0, ">=0"), ctx));
        ModuleExecutors.CONDITIONS.put("condition.block", (ctx, p) -> blockMatches(ctx, p.text(0, ""), p.text(1, "feet")));
        ModuleExecutors.CONDITIONS.put("condition.durability", (ctx, p) -> durabilityMatches(ctx.player(), p.text(0, ">=0"), p.text(1, "current"), ctx));
        // Checks the primary target when there is one, else the player.
        ModuleExecutors.CONDITIONS.put("condition.entity_type", (ctx, p) -> matchesEntityType(ctx.primaryTarget() == null ? ctx.player() : ctx.primaryTarget(), p.text(0, "")));
        ModuleExecutors.CONDITIONS.put("condition.entity_relation", (ctx, p) -> relationMatches(ctx, p.text(0, "enemy")));
        ModuleExecutors.CONDITIONS.put("condition.attack_source", (ctx, p) -> attackSourceMatches(ctx, p.text(0, "entity")));
        ModuleExecutors.CONDITIONS.put("condition.attack_source_item", (ctx, p) -> attackSourceItemMatches(ctx, p.text(0, "")));
        ModuleExecutors.CONDITIONS.put("condition.player_state", (ctx, p) -> state(ctx.player(), p.text(0, "")));
        ModuleExecutors.CONDITIONS.put("condition.target_state", (ctx, p) -> ctx.primaryTarget() != null && state(ctx.primaryTarget(), p.text(0, "")));
        ModuleExecutors.CONDITIONS.put("condition.target_count", (ctx, p) -> countNearbyLiving(ctx, p.number("range", 8.0)) >= Math.max(1, p.integer("count", 1)));
        ModuleExecutors.CONDITIONS.put("condition.attack_result", (ctx, p) -> attackResultMatches(ctx, p.text(0, "hit")));
        // Any "required" text other than "false" (ignoring case) means a critical is wanted. With
        // required "false", the condition holds only on non-critical hits; with the default, only
        // on criticals.
        ModuleExecutors.CONDITIONS.put("condition.critical", (ctx, p) -> critical(ctx) == !"false".equalsIgnoreCase(p.text("required", "true")));
        ModuleExecutors.CONDITIONS.put("condition.use_item", (ctx, p) -> useItemMatches(ctx, p.text(0, "use")));
        ModuleExecutors.CONDITIONS.put("condition.history", (ctx, p) -> historyMatches(ctx, p.text(0, "recent"), p.integer(1, 1)));
        // An unparsable id fails, and so does a primary target that exists but is not living. With
        // no primary target, the player is checked instead. The level is at least 1, taken from
        // "level" or slot 1.
        ModuleExecutors.CONDITIONS.put("condition.has_enchantment", (ctx, p) -> {
            ResourceLocation id = ResourceLocation.m_135820_(p.text("enchantment", p.text(0, "")));
            if (id == null || !(ctx.primaryTarget() instanceof LivingEntity || ctx.primaryTarget() == null)) return false;
            LivingEntity target = ctx.primaryTarget() instanceof LivingEntity living ? living : ctx.player();
            return EnchantmentQuery.has(target, id, Math.max(1, p.integer("level", p.integer(1, 1))));
        });
    }

    private static void registerTargets() {
        // current_attack and attacker return an empty list, not a list holding null, when the
        // context has no such entity.
        ModuleExecutors.TARGETS.put("target.self", (ctx, p) -> List.of(ctx.player()));
        ModuleExecutors.TARGETS.put("target.current_attack", (ctx, p) -> ctx.primaryTarget() == null ? List.of() : List.of(ctx.primaryTarget()));
        ModuleExecutors.TARGETS.put("target.attacker", (ctx, p) -> ctx.attacker() == null ? List.of() : List.of(ctx.attacker()));
        // nearby_enemy and nearby_ally share nearby(), which keeps only the closest "count"
        // entities; nearby_living returns every living entity in range.
        ModuleExecutors.TARGETS.put("target.nearby_enemy", (ctx, p) -> nearby(ctx, p, false));
        ModuleExecutors.TARGETS.put("target.nearby_ally", (ctx, p) -> nearby(ctx, p, true));
        ModuleExecutors.TARGETS.put("target.nearby_living", BuiltInModuleSet::nearbyLiving);
        // Collects living entities in the box around the player whose m_269323_ is the player,
        // through either OwnableEntity or TamableAnimal. The range defaults to 16.
        ModuleExecutors.TARGETS.put("target.minion", (ctx, p) -> {
            List<Entity> result = new ArrayList<>();
            double range = p.number("range", 16.0);
            for (LivingEntity entity : ctx.level().m_45976_(LivingEntity.class, ctx.player().m_20191_().m_82400_(range))) {
                if (entity instanceof OwnableEntity own && own.m_269323_() == ctx.player()) result.add(entity);
                else if (entity instanceof TamableAnimal tame && tame.m_269323_() == ctx.player()) result.add(entity);
            }
            return result;
        });
        // Searches with a fixed range of 16 for living entities of exactly the given entity type.
        ModuleExecutors.TARGETS.put("target.specified", (ctx, p) -> specified(ctx, p.text("entity", p.text(0, "")), 16.0));
        // range, selection and sort all start from the current ctx.targets(), so they narrow or
        // reorder what an earlier target module produced.
        ModuleExecutors.TARGETS.put("target.range", (ctx, p) -> filterRange(ctx, p));
        ModuleExecutors.TARGETS.put("target.selection", (ctx, p) -> selection(ctx, p));
        ModuleExecutors.TARGETS.put("target.sort", (ctx, p) -> sortTargets(ctx, p));
    }

    private static void registerEffects() {
        ModuleExecutors.EFFECTS.put("effect.temporary_attribute", BuiltInModuleSet::effectTemporaryAttributeAdd);
        ModuleExecutors.EFFECTS.put("effect.temporary_attribute_multiply_total", BuiltInModuleSet::effectTemporaryAttributeMultiplyTotal);
        ModuleExecutors.EFFECTS.put("effect.attribute_consume", BuiltInModuleSet::effectAttributeConsume);
        ModuleExecutors.EFFECTS.put("effect.summon", BuiltInModuleSet::effectSummon);
        ModuleExecutors.EFFECTS.put("effect.hostile_summon", BuiltInModuleSet::effectHostileSummon);
        ModuleExecutors.EFFECTS.put("effect.solid", BuiltInModuleSet::effectSolid);
        ModuleExecutors.EFFECTS.put("effect.ethereal", BuiltInModuleSet::effectEthereal);
        ModuleExecutors.EFFECTS.put("effect.drop", BuiltInModuleSet::effectDrop);
        ModuleExecutors.EFFECTS.put("effect.sort", BuiltInModuleSet::effectSort);
        ModuleExecutors.EFFECTS.put("effect.container", BuiltInModuleSet::effectContainer);
        ModuleExecutors.EFFECTS.put("effect.command", BuiltInModuleSet::effectCommand);
        ModuleExecutors.EFFECTS.put("effect.enemy_command", BuiltInModuleSet::effectEnemyCommand);
        ModuleExecutors.EFFECTS.put("effect.debuff", BuiltInModuleSet::effectDebuff);
        ModuleExecutors.EFFECTS.put("effect.status", BuiltInModuleSet::effectStatus);
        ModuleExecutors.EFFECTS.put("effect.black_flame", BuiltInModuleSet::effectBlackFlame);
        ModuleExecutors.EFFECTS.put("effect.ignite", BuiltInModuleSet::effectIgnite);
        ModuleExecutors.EFFECTS.put("effect.sure_hit", (ctx, p) -> {});
        ModuleExecutors.EFFECTS.put("effect.deadeye_bullet", (ctx, p) -> {});
        ModuleExecutors.EFFECTS.put("effect.melee_rebound", (ctx, p) -> {});
        ModuleExecutors.EFFECTS.put("effect.sound", BuiltInModuleSet::effectSound);
        ModuleExecutors.EFFECTS.put("effect.buff", BuiltInModuleSet::effectBuff);
        ModuleExecutors.EFFECTS.put("effect.enchantment", BuiltInModuleSet::effectEnchantment);
        ModuleExecutors.EFFECTS.put("effect.teleport", BuiltInModuleSet::effectTeleport);
        ModuleExecutors.EFFECTS.put("effect.damage", BuiltInModuleSet::effectDamage);
        ModuleExecutors.EFFECTS.put("effect.damage_multiplier", BuiltInModuleSet::effectDamageMultiplier);
        ModuleExecutors.EFFECTS.put("effect.heal", BuiltInModuleSet::effectHeal);
        ModuleExecutors.EFFECTS.put("effect.charge", BuiltInModuleSet::effectCharge);
        ModuleExecutors.EFFECTS.put("effect.charge_add", BuiltInModuleSet::effectChargeAdd);
        ModuleExecutors.EFFECTS.put("effect.charge_tag", BuiltInModuleSet::effectChargeTag);
        ModuleExecutors.EFFECTS.put("effect.scgun_silent_aim", BuiltInModuleSet::effectScgunSilentAim);
        ModuleExecutors.EFFECTS.put("effect.summon_attribute", BuiltInModuleSet::effectSummonAttribute);
        ModuleExecutors.EFFECTS.put("effect.area", BuiltInModuleSet::effectArea);
    }

    private static void registerResources() {
        // Available once the stored cooldown is zero or below. On consume, the duration is divided
        // by swift+1 and never drops below one tick. Duration 20 gives 20 with swift 0 and 5 with
        // swift 3; with swift 40, 20/41 truncates to 0 and is raised to 1.
        ModuleExecutors.RESOURCES.put("resource.cooldown", new ResourceModule() {
            @Override public boolean canConsume(RuleContext ctx, ModuleParams p) { return ctx.runtime().getCooldownRemaining() <= 0; }
            @Override public void consume(RuleContext ctx, ModuleParams p) { int duration = p.timeTicks("duration", 20); int effective = Math.max(1, duration / Math.max(1, ctx.swift() + 1)); ctx.runtime().setCooldownRemaining(effective); }
        });
        // A negative last tick means this rule has never fired, so it is ready. Otherwise the
        // elapsed ticks must reach the duration shortened by swift, as for cooldown: duration 40
        // with swift 1 gives an interval of 20. consume stamps the current tick so the next check
        // measures from it.
        ModuleExecutors.RESOURCES.put("resource.interval", new ResourceModule() {
            @Override public boolean canConsume(RuleContext ctx, ModuleParams p) {
                long last = ctx.runtime().getLastTriggerTick();
                long duration = Math.max(1L, p.timeTicks("duration", 20));
                long effective = Math.max(1L, duration / Math.max(1L, ctx.swift() + 1L));
                return last < 0 || ctx.level().m_46467_() - last >= effective;
            }
            @Override public void consume(RuleContext ctx, ModuleParams p) { ctx.runtime().setLastTriggerTick(ctx.level().m_46467_()); }
        });
        // Fails while the counter is below "count" or no window start is recorded. When a positive
        // window (default 6000 ticks) has passed since the start, the check itself resets the
        // counter and start and returns false, so stale progress is dropped even though nothing is
        // consumed. A window of 0 or less never expires. consume subtracts the required count and
        // clears the start once the counter reaches zero or below.
        ModuleExecutors.RESOURCES.put("resource.counter", new ResourceModule() {
            @Override public boolean canConsume(RuleContext ctx, ModuleParams p) { int required = Math.max(1, p.integer("count", 1)); long window = p.timeTicks("window", 6000); if (ctx.runtime().getResourceCounter() < required) return false; long start = ctx.runtime().getResourceCounterWindowStart(); if (start < 0) return false; if (window > 0 && ctx.level().m_46467_() - start > window) { ctx.runtime().setResourceCounter(0); ctx.runtime().setResourceCounterWindowStart(-1L); return false; } return true; }
            @Override public void consume(RuleContext ctx, ModuleParams p) { int required = Math.max(1, p.integer("count", 1)); ctx.runtime().setResourceCounter(ctx.runtime().getResourceCounter() - required); if (ctx.runtime().getResourceCounter() <= 0) ctx.runtime().setResourceCounterWindowStart(-1L); }
        });
        // Readiness and spending both go through the runtime's charge methods, with the count
        // raised to at least 1.
        ModuleExecutors.RESOURCES.put("resource.charge", new ResourceModule() {
            @Override public boolean canConsume(RuleContext ctx, ModuleParams p) { return ctx.runtime().hasCharge(Math.max(1, p.integer("count", p.integer(0, 1)))); }
            @Override public void consume(RuleContext ctx, ModuleParams p) { int required = Math.max(1, p.integer("count", 1)); ctx.runtime().consumeCharge(required); }
        });
        // Counts kill events reported by the runtime within the window ending now (default 3600
        // ticks). consume prunes the window at the current tick before removing "count" events.
        // resource.sacrifice below follows the same steps with a 1200-tick default.
        ModuleExecutors.RESOURCES.put("resource.kill", new ResourceModule() {
            @Override public boolean canConsume(RuleContext ctx, ModuleParams p) { return ctx.runtime().killEventCount(ctx.level().m_46467_(), p.timeTicks("window", 3600)) >= Math.max(1, p.integer("count", 1)); }
            @Override public void consume(RuleContext ctx, ModuleParams p) { long now = ctx.level().m_46467_(); ctx.runtime().pruneWindow(now, p.timeTicks("window", 3600)); ctx.runtime().consumeKillEvents(Math.max(1, p.integer("count", 1))); }
        });
        ModuleExecutors.RESOURCES.put("resource.sacrifice", new ResourceModule() {
            @Override public boolean canConsume(RuleContext ctx, ModuleParams p) { return ctx.runtime().sacrificeEventCount(ctx.level().m_46467_(), p.timeTicks("window", 1200)) >= Math.max(1, p.integer("count", 1)); }
            @Override public void consume(RuleContext ctx, ModuleParams p) { long now = ctx.level().m_46467_(); ctx.runtime().pruneWindow(now, p.timeTicks("window", 1200)); ctx.runtime().consumeSacrificeEvents(Math.max(1, p.integer("count", 1))); }
        });
        // Needs at least "count" stored reactions and no pending recovery tick. consume removes
        // them without going below zero and schedules recovery 120 ticks divided by swift+1 ahead,
        // at least one tick: swift 0 gives 120, swift 1 gives 60 and swift 2 gives 40.
        // trigger.reaction reads the same recover tick.
        ModuleExecutors.RESOURCES.put("resource.reaction", new ResourceModule() {
            @Override public boolean canConsume(RuleContext ctx, ModuleParams p) { int required = Math.max(1, p.integer("count", p.integer(0, 1))); long recoverAt = ctx.runtime().getReactionRecoverAt(); return ctx.runtime().getReactionCount() >= required && (recoverAt < 0 || ctx.level().m_46467_() >= recoverAt); }
            @Override public void consume(RuleContext ctx, ModuleParams p) { int required = Math.max(1, p.integer("count", p.integer(0, 1))); long now = ctx.level().m_46467_(); ctx.runtime().setReactionCount(Math.max(0, ctx.runtime().getReactionCount() - required)); ctx.runtime().setReactionRecoverAt(now + Math.max(1L, 120L / Math.max(1L, ctx.swift() + 1L))); }
        });
    }

    /**
     * Every listed id maps to the same lambda, so the registered id itself does not change what
     * runs here; the whole rule is handed to the accumulator.
     */
    private static void registerAttributeRules() {
        for (String id : List.of("attribute_rule.add", "attribute_rule.subtract", "attribute_rule.multiply", "attribute_rule.divide", "attribute_rule.convert", "attribute_rule.minimum", "attribute_rule.maximum", "attribute_rule.clamp", "attribute_rule.fixed", "attribute_rule.override", "attribute_rule.expression")) {
            ModuleExecutors.ATTRIBUTE_RULES.put(id, (ctx, p, accumulator) -> accumulator.applyRule(ctx.rule()));
        }
    }

    private static void effectTemporaryAttributeAdd(RuleContext ctx, ModuleParams p) { applyTemporaryAttribute(ctx, p, AttributeModifier.Operation.ADDITION, ":temporary:add:"); }
    private static void effectTemporaryAttributeMultiplyTotal(RuleContext ctx, ModuleParams p) { applyTemporaryAttribute(ctx, p, AttributeModifier.Operation.MULTIPLY_TOTAL, ":temporary:multiply_total:"); }

    /**
     * The amount is scaled by the efficacy multiplier before the near-zero check, so an efficacy
     * of 0 turns the effect into a no-op. The source string joins the rule id, the operation
     * suffix and the attribute text. That way, the additive and total-multiply variants of one
     * rule on one attribute reach TemporaryAttributeManager under different sources. Only living
     * targets receive the modifier, and duration is at least 1 tick, default 100.
     */
    private static void applyTemporaryAttribute(RuleContext ctx, ModuleParams p, AttributeModifier.Operation operation, String sourceSuffix) {
        Attribute attr = attribute(p.text("attribute", p.text(0, "")));
        double amount = p.number("value", p.number(1, 0.0)) * ctx.efficacyMultiplier();
        int duration = Math.max(1, p.timeTicks("duration", 100));
        if (attr == null || Math.abs(amount) <= 1.0E-9) return;
        String source = ctx.rule().id + sourceSuffix + p.text("attribute", p.text(0, ""));
        for (Entity entity : ctx.targets()) if (entity instanceof LivingEntity living) TemporaryAttributeManager.apply(living, attr, amount, operation, duration, source);
    }

    /**
     * Unlike the temporary add, the consumed amount is not scaled by efficacy.
     */
    private static void effectAttributeConsume(RuleContext ctx, ModuleParams p) {
        Attribute attr = attribute(p.text("attribute", p.text(0, "")));
        double amount = p.number("value", p.number(1, 0.0));
        int duration = Math.max(1, p.timeTicks("duration", 100));
        if (attr == null || amount <= 0.0) return;
        // The configured amount is applied as a negative value. The check above drops zero and
        // negative inputs.
        for (Entity entity : ctx.targets()) if (entity instanceof LivingEntity living) TemporaryAttributeManager.apply(living, attr, -amount, duration, ctx.rule().id + ":consume:" + p.text("attribute", p.text(0, "")));
    }

    /**
     * The base is the damage of the current LivingHurtEvent, or 0 outside one. With base 6 and
     * value 4, "add" gives 10, "multiply" gives 24 and the default "set" gives 4. The result is
     * then scaled by efficacy, and zero or negative totals deal nothing, so multiply outside a
     * hurt event never hits. Each living target passing m_6084_ is hit with the source built by
     * damageSource. When the rule lists "special.allow_chain", the hit runs inside
     * ModuleEffectGuard.runAllowingChain.
     */
    private static void effectDamage(RuleContext ctx, ModuleParams p) {
        double value = p.expression("amount", p.number(0, 0.0));
        String operation = p.text("operation", "set").toLowerCase(Locale.ROOT);
        double base = ctx.event() instanceof LivingHurtEvent event ? event.getAmount() : 0.0;
        double amount = switch (operation) { case "add" -> base + value; case "multiply", "mul" -> base * value; default -> value; };
        amount *= ctx.efficacyMultiplier();
        if (amount <= 0) return;
        float damageAmount = (float) amount;
        String type = p.text("damageType", "minecraft:generic");
        for (Entity entity : ctx.targets()) {
            if (entity instanceof LivingEntity living && living.m_6084_()) {
                Runnable damage = () -> living.m_6469_(damageSource(ctx, living, type), damageAmount);
                if (ctx.rule().moduleOrder.contains("special.allow_chain")) ModuleEffectGuard.runAllowingChain(damage);
                else damage.run();
            }
        }
    }

    /**
     * Rescales the damage of the current uncanceled hurt event in place instead of dealing new
     * damage. Non-finite multipliers are ignored and negative ones become 0, so 10 damage becomes
     * 15 with multiplier 1.5 and 0 with -2.
     */
    private static void effectDamageMultiplier(RuleContext ctx, ModuleParams p) {
        if (!(ctx.event() instanceof LivingHurtEvent event) || event.isCanceled()) return;
        double multiplier = p.expression("multiplier", p.number(0, 1.0));
        if (!Double.isFinite(multiplier)) return;
        multiplier = Math.max(0.0, multiplier);
        event.setAmount(event.getAmount() * (float) multiplier);
    }

    /**
     * The damage is multiplied only when activateScgunDamageWindow accepts a window of "duration"
     * ticks (default 3) at the current tick; otherwise the event is left unchanged. The multiplier
     * defaults to 5, read from "multiplier" or slot 1, and is clamped at 0 like
     * effect.damage_multiplier.
     */
    private static void effectScgunSilentAim(RuleContext ctx, ModuleParams p) {
        if (!(ctx.event() instanceof LivingHurtEvent event) || event.isCanceled()) return;
        long now = ctx.level().m_46467_();
        int duration = Math.max(1, p.timeTicks("duration", 3));
        if (!ctx.runtime().activateScgunDamageWindow(now, duration)) return;
        double multiplier = p.expression("multiplier", p.number(1, 5.0));
        if (!Double.isFinite(multiplier)) return;
        event.setAmount(event.getAmount() * (float) Math.max(0.0, multiplier));
    }

    /**
     * Heals each living target passing m_6084_ by the expression times efficacy. Nothing happens
     * when that product is zero or negative.
     */
    private static void effectHeal(RuleContext ctx, ModuleParams p) {
        double amount = p.expression("amount", p.number(0, 0.0)) * ctx.efficacyMultiplier();
        if (amount <= 0) return;
        for (Entity entity : ctx.targets()) if (entity instanceof LivingEntity living && living.m_6084_()) living.m_5634_((float) amount);
    }

    private static void effectBuff(RuleContext ctx, ModuleParams p) { applyEffect(ctx, p, false, true); }
    private static void effectDebuff(RuleContext ctx, ModuleParams p) { applyEffect(ctx, p, true, true); }
    private static void effectStatus(RuleContext ctx, ModuleParams p) { applyEffect(ctx, p, false, false); }

    /**
     * level is 1-based while the amplifier is 0-based: level 1 gives amplifier 0 and level 3 gives
     * 2, and level 0 or below is clamped to amplifier 0. With enforceCategory, buff applies only
     * BENEFICIAL effects and debuff only HARMFUL ones; status applies any effect. An unknown
     * effect id stops before any target is touched.
     */
    private static void applyEffect(RuleContext ctx, ModuleParams p, boolean harmful, boolean enforceCategory) {
        ResourceLocation id = ResourceLocation.m_135820_(p.text("effect", p.text(0, "minecraft:speed")));
        if (id == null || !BuiltInRegistries.f_256974_.m_7804_(id)) return;
        MobEffect effect = BuiltInRegistries.f_256974_.m_7745_(id);
        int amplifier = Math.max(0, p.integer("level", 1) - 1);
        int duration = Math.max(1, p.timeTicks("duration", 100));
        // The category test is repeated per target but depends only on the effect, so either every
        // living target receives it or none does.
        for (Entity entity : ctx.targets()) if (entity instanceof LivingEntity living && (!enforceCategory || !harmful || effect.m_19483_() == MobEffectCategory.HARMFUL) && (!enforceCategory || harmful || effect.m_19483_() == MobEffectCategory.BENEFICIAL)) living.m_7292_(new MobEffectInstance(effect, duration, amplifier));
    }

    /**
     * The sound plays once at each target's m_20183_. With no targets, it plays once at the
     * player.
     */
    private static void effectSound(RuleContext ctx, ModuleParams p) {
        ResourceLocation id = ResourceLocation.m_135820_(p.text("sound", "minecraft:block.amethyst_block.chime"));
        if (id == null || !BuiltInRegistries.f_256894_.m_7804_(id)) return;
        SoundEvent sound = BuiltInRegistries.f_256894_.m_7745_(id);
        float volume = (float) p.number("volume", 1.0);
        float pitch = (float) p.number("pitch", 1.0);
        for (Entity entity : ctx.targets()) ctx.level().m_5594_(null, entity.m_20183_(), sound, SoundSource.PLAYERS, volume, pitch);
        if (ctx.targets().isEmpty()) ctx.level().m_5594_(null, ctx.player().m_20183_(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Unset coordinates default to the player's current x, y and z, and an unset dimension
     * defaults to the current level. Server players move through m_8999_ into the level found for
     * that dimension id, and nothing happens if the server has no such level. Other living
     * entities move only when already in the rule's level, and the dimension is ignored for them.
     */
    private static void effectTeleport(RuleContext ctx, ModuleParams p) {
        double x = p.expression("x", p.number(0, ctx.player().m_20185_()));
        double y = p.expression("y", p.number(1, ctx.player().m_20186_()));
        double z = p.expression("z", p.number(2, ctx.player().m_20189_()));
        String dimension = p.text("dimension", ctx.level().m_46472_().m_135782_().toString());
        ResourceLocation rl = ResourceLocation.m_135820_(dimension);
        for (Entity entity : ctx.targets()) {
            if (entity instanceof ServerPlayer target && rl != null) {
                ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, rl);
                ServerLevel level = target.f_8924_.m_129880_(key);
                if (level != null) target.m_8999_(level, x, y, z, target.m_146908_(), target.m_146909_());
            } else if (entity instanceof LivingEntity living && living.m_9236_() == ctx.level()) {
                living.m_6021_(x, y, z);
            }
        }
    }

    private static void effectSummon(RuleContext ctx, ModuleParams p) { summon(ctx, p, false); }
    private static void effectHostileSummon(RuleContext ctx, ModuleParams p) { summon(ctx, p, true); }

    /**
     * An unknown entity id stops the effect, and count is at least 1. Entities are placed on a
     * circle of radius 1 around the player at angle i·2π/count, so four summons sit at x/z offsets
     * (1,0), (0,1), (-1,0) and (0,-1). Only non-hostile summons that are TamableAnimal get the
     * player's UUID through m_21816_ and m_7105_(true). Living summons receive any armed summon
     * attribute before m_7967_ adds them to the level.
     */
    private static void summon(RuleContext ctx, ModuleParams p, boolean hostile) {
        ResourceLocation id = ResourceLocation.m_135820_(p.text("entity", p.text(0, "")));
        if (id == null || !BuiltInRegistries.f_256780_.m_7804_(id)) return;
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        int count = Math.max(1, p.integer("count", p.integer(1, 1)));
        CompoundTag custom = parseTag(p.text("nbt", ""));
        for (int i = 0; i < count; i++) {
            Entity entity = type.m_20615_(ctx.level());
            if (entity == null) continue;
            // Each entity loads its own copy of the parsed tag with Pos, Motion, Rotation and UUID
            // removed. The placement set on the next lines and each entity's own UUID are
            // therefore not replaced by values from the tag.
            if (custom != null) { CompoundTag copy = custom.m_6426_(); copy.m_128473_("Pos"); copy.m_128473_("Motion"); copy.m_128473_("Rotation"); copy.m_128473_("UUID"); entity.m_20258_(copy); }
            double angle = i * (Math.PI * 2.0 / Math.max(1, count));
            entity.m_6027_(ctx.player().m_20185_() + Math.cos(angle), ctx.player().m_20186_(), ctx.player().m_20189_() + Math.sin(angle));
            if (!hostile && entity instanceof TamableAnimal tame) {
                tame.m_21816_(ctx.player().m_20148_());
                tame.m_7105_(true);
            }
            if (entity instanceof LivingEntity living) applySummonAttributes(ctx, living);
            ctx.level().m_7967_(entity);
        }
    }

    /**
     * Uses the state armed by effect.summon_attribute. The modifier UUID is derived from the rule
     * id and attribute id with nameUUIDFromBytes, so the same rule and attribute always give the
     * same UUID. m_22120_ is called with that UUID before m_22118_ adds the fresh modifier with
     * the armed value.
     */
    private static void applySummonAttributes(RuleContext ctx, LivingEntity living) {
        if (ctx.runtime().getSummonAttributeRemaining() <= 0) return;
        String id = ctx.runtime().getSummonAttributeId();
        Attribute attribute = attribute(id);
        if (attribute == null) return;
        AttributeInstance instance = living.m_21051_(attribute);
        if (instance == null) return;
        UUID uuid = UUID.nameUUIDFromBytes((ctx.rule().id + ":summon:" + id).getBytes(StandardCharsets.UTF_8));
        instance.m_22120_(uuid);
        instance.m_22118_(new AttributeModifier(uuid, "ZQ DND Summon", ctx.runtime().getSummonAttributeValue(), AttributeModifier.Operation.ADDITION));
        // Each summon that receives the modifier uses up one of the armed uses. When none remain,
        // the check at the top skips.
        ctx.runtime().consumeSummonAttribute();
    }

    /**
     * Both effects set a use count and an expiry tick of now plus duration, replacing any earlier
     * values rather than adding to them. Count and duration are at least 1.
     */
    private static void effectSolid(RuleContext ctx, ModuleParams p) { int count = Math.max(1, p.integer("count", 1)); int duration = Math.max(1, p.timeTicks("duration", 100)); ctx.runtime().setSolidRemaining(count); ctx.runtime().setSolidExpiresAt(ctx.level().m_46467_() + duration); }
    private static void effectEthereal(RuleContext ctx, ModuleParams p) { int count = Math.max(1, p.integer("count", 1)); int duration = Math.max(1, p.timeTicks("duration", 100)); ctx.runtime().setEtherealRemaining(count); ctx.runtime().setEtherealExpiresAt(ctx.level().m_46467_() + duration); }

    /**
     * Drops a fresh stack of "count" items at every target, or at the player when there are no
     * targets, 0.25 higher on y, with m_20334_ given (0, 0.12, 0). Targets whose level is not a
     * ServerLevel are skipped. The parsed NBT is copied for each stack so the drops do not share
     * one tag.
     */
    private static void effectDrop(RuleContext ctx, ModuleParams p) {
        ResourceLocation id = ResourceLocation.m_135820_(p.text("item", p.text(0, "minecraft:diamond")));
        if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)) return;
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        int count = Math.max(1, p.integer("count", p.integer(1, 1)));
        CompoundTag itemTag = parseTag(p.text("nbt", ""));
        for (Entity target : ctx.targets().isEmpty() ? List.of(ctx.player()) : ctx.targets()) {
            if (!(target.m_9236_() instanceof ServerLevel level)) continue;
            ItemStack stack = new ItemStack(item, count);
            if (itemTag != null) stack.m_41751_(itemTag.m_6426_());
            ItemEntity entity = new ItemEntity(level, target.m_20185_(), target.m_20186_() + 0.25, target.m_20189_(), stack);
            entity.m_20334_(0.0, 0.12, 0.0);
            level.m_7967_(entity);
        }
    }

    /**
     * "accessory" sorts with the accessory group first. "inventory" and "all" use the same plain
     * ordering, and any other mode does nothing.
     */
    private static void effectSort(RuleContext ctx, ModuleParams p) {
        String mode = p.text("mode", p.text(0, "inventory")).toLowerCase(Locale.ROOT);
        if ("inventory".equals(mode) || "accessory".equals(mode) || "all".equals(mode)) sortInventory(ctx.player(), "accessory".equals(mode));
    }

    /**
     * Copies the non-empty stacks out of f_35974_, sorts them, and writes them back from slot 0.
     * Stacks are not merged, so three stacks in slots 5, 9 and 20 end up in slots 0, 1 and 2 with
     * their counts unchanged. m_6596_ is called after the rewrite.
     */
    private static void sortInventory(ServerPlayer player, boolean accessoriesFirst) {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack stack : player.m_150109_().f_35974_) if (!stack.m_41619_()) stacks.add(stack.m_41777_());
        stacks.sort((a, b) -> {
            if (accessoriesFirst) {
                // In accessory mode, stacks that have a compound "zq_dnd_accessories" tag go first.
                // Within each group, items sort by registry id, ignoring case.
                boolean aa = a.m_41782_() && a.m_41783_().m_128425_("zq_dnd_accessories", Tag.TAG_COMPOUND);
                boolean bb = b.m_41782_() && b.m_41783_().m_128425_("zq_dnd_accessories", Tag.TAG_COMPOUND);
                if (aa != bb) return aa ? -1 : 1;
            }
            String ai = BuiltInRegistries.f_257033_.m_7981_(a.m_41720_()).toString();
            String bi = BuiltInRegistries.f_257033_.m_7981_(b.m_41720_()).toString();
            return ai.compareToIgnoreCase(bi);
        });
        // Slots past the number of sorted stacks get ItemStack.f_41583_, so no stack is left
        // duplicated in its old slot.
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) player.m_150109_().f_35974_.set(i, i < stacks.size() ? stacks.get(i) : ItemStack.f_41583_);
        player.m_150109_().m_6596_();
    }

    /**
     * Targets the position m_7494_ of the player's m_20183_ and acts only when m_46859_ holds for
     * it. Only the "chest" type or its alias spelled in the code places the default state of
     * Blocks.f_50087_.
     */
    private static void effectContainer(RuleContext ctx, ModuleParams p) {
        String type = p.text("type", p.text(0, "chest")).toLowerCase(Locale.ROOT);
        BlockPos pos = ctx.player().m_20183_().m_7494_();
        if (!ctx.level().m_46859_(pos)) return;
        if ("chest".equals(type) || "箱子".equals(type)) ctx.level().m_46597_(pos, Blocks.f_50087_.m_49966_());
    }

    /**
     * Runs the command as the player with permission level 4.
     */
    private static void effectCommand(RuleContext ctx, ModuleParams p) { executeCommand(ctx.player(), p.text("command", p.text(0, "")), ctx.player(), 4); }

    /**
     * Permission is clamped to 0–4 (default 2). "self" picks the primary target, falling back to
     * the player. "current" and "attacker" add nothing when that entity is missing, and "all"
     * takes every current target. Targets are deduplicated by UUID, so an entity listed twice runs
     * the command once, and each target runs it as itself.
     */
    private static void effectEnemyCommand(RuleContext ctx, ModuleParams p) {
        int permission = Math.max(0, Math.min(4, p.integer("permission", 2)));
        String command = p.text("command", p.text(0, ""));
        String targetMode = p.text("target", "self").toLowerCase(Locale.ROOT);
        List<Entity> targets = new ArrayList<>();
        if ("self".equals(targetMode)) targets.add(ctx.primaryTarget() != null ? ctx.primaryTarget() : ctx.player());
        else if ("current".equals(targetMode) && ctx.primaryTarget() != null) targets.add(ctx.primaryTarget());
        else if ("attacker".equals(targetMode) && ctx.attacker() != null) targets.add(ctx.attacker());
        else if ("player".equals(targetMode)) targets.add(ctx.player());
        else if ("all".equals(targetMode)) targets.addAll(ctx.targets());
        Set<UUID> seen = new HashSet<>();
        for (Entity target : targets) if (target != null && seen.add(target.m_20148_())) executeCommand(target, command, target, permission);
    }

    /**
     * Returns false when the source's level has no server. Leading slashes are stripped
     * repeatedly, so "//say hi" becomes "say hi". The stack comes from the entity's m_20203_ with
     * the clamped permission passed to m_81325_. The method returns true when dispatch returns
     * zero or more.
     */
    private static boolean executeCommand(Entity source, String raw, Entity self, int permission) {
        if (source == null || source.m_9236_().m_7654_() == null) return false;
        String command = raw == null ? "" : raw.trim();
        while (command.startsWith("/")) command = command.substring(1).trim();
        if (command.isBlank() || !commandAllowed(command)) return false;
        CommandSourceStack stack = source.m_20203_().m_81325_(Math.max(0, permission));
        return source.m_9236_().m_7654_().m_129892_().m_230957_(stack, command) >= 0;
    }

    /**
     * Blank text and unparsable text both give null, which callers read as no custom tag.
     */
    private static CompoundTag parseTag(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try { return TagParser.m_129359_(raw.trim()); } catch (Exception ignored) { return null; }
    }

    private static boolean commandAllowed(String command) {
        Set<String> commandBlacklist = Set.of();
        String root = command.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        return !commandBlacklist.contains(root);
    }

    /**
     * Ticks are converted to whole seconds, rounded up: 30 ticks give (30+19)/20 = 2 seconds and
     * 400 ticks give 20.
     */
    private static void effectIgnite(RuleContext ctx, ModuleParams p) { int durationTicks = Math.max(1, p.timeTicks("duration", 400)); int seconds = Math.max(1, (durationTicks + 19) / 20); for (Entity entity : ctx.targets()) if (entity instanceof LivingEntity living) living.m_20254_(seconds); }

    /**
     * The duration is read from slot 0. Unlike ignite, the seconds are rounded down with a floor
     * of 1, so 30 ticks give 1 second. Each living target is also hit once by the m_269425_ source
     * for efficacy damage, never less than 0.5, under the same allow_chain rule as effect.damage.
     */
    private static void effectBlackFlame(RuleContext ctx, ModuleParams p) {
        int duration = Math.max(1, p.timeTicks(0, 100));
        for (Entity entity : ctx.targets()) if (entity instanceof LivingEntity living) {
            living.m_20254_(Math.max(1, duration / 20));
            Runnable damage = () -> living.m_6469_(living.m_269291_().m_269425_(), (float) Math.max(0.5, ctx.efficacyMultiplier()));
            if (ctx.rule().moduleOrder.contains("special.allow_chain")) ModuleEffectGuard.runAllowingChain(damage);
            else damage.run();
        }
    }

    /**
     * The duration stays 0 when no "duration" is given. The player is skipped even when listed as
     * a target; other living targets get a virtual enchantment stamped with the current tick.
     */
    private static void effectEnchantment(RuleContext ctx, ModuleParams p) {
        ResourceLocation id = ResourceLocation.m_135820_(p.text("enchantment", p.text(0, "")));
        if (id == null || !BuiltInRegistries.f_256876_.m_7804_(id)) return;
        int level = Math.max(1, p.integer("level", p.integer(1, 1)));
        int duration = p.has("duration") ? p.timeTicks("duration", 0) : 0;
        for (Entity target : ctx.targets()) {
            if (target instanceof LivingEntity living && living != ctx.player()) VirtualEnchantmentState.grant(living, id, level, duration, ctx.level().m_46467_());
        }
    }

    /**
     * Zero or negative amounts are ignored instead of lowering the charge.
     */
    private static void effectChargeAdd(RuleContext ctx, ModuleParams p) {
        int amount = p.integer("amount", p.integer(0, 1));
        if (amount > 0) ctx.runtime().incrementCharge(amount);
    }

    /**
     * Computes a multiplier from the current charge multiplier and arms it for "count" uses. The
     * default is "set" to 2.0. With a current multiplier of 1.5, "add" 0.5 gives 2.0 and
     * "multiply" 2 gives 3.0. Negative results are clamped to 0.
     */
    private static void effectCharge(RuleContext ctx, ModuleParams p) { int count = Math.max(1, p.integer("count", 1)); double value = p.number("value", 2.0); String operation = p.text("operation", "set").toLowerCase(Locale.ROOT); double multiplier = switch (operation) { case "add" -> ctx.runtime().getChargeMultiplier() + value; case "multiply", "mul" -> ctx.runtime().getChargeMultiplier() * value; default -> value; }; ctx.runtime().armCharge(count, Math.max(0.0, multiplier)); }

    /**
     * The positional order is tag, damageType, count, value, operation. Unlike effect.charge, the
     * default operation is multiply, and any unknown operation also multiplies. The result,
     * clamped at 0, is armed against the given tag and damage type.
     */
    private static void effectChargeTag(RuleContext ctx, ModuleParams p) {
        String tag = p.text("tag", p.text(0, ""));
        String damageType = p.text("damageType", p.text(1, ""));
        int count = Math.max(1, p.integer("count", p.integer(2, 1)));
        double value = p.number("value", p.number(3, 2.0));
        String operation = p.text("operation", p.text(4, "multiply")).toLowerCase(Locale.ROOT);
        double multiplier = switch (operation) { case "add" -> ctx.runtime().getChargeMultiplier() + value; case "set" -> value; default -> ctx.runtime().getChargeMultiplier() * value; };
        ctx.runtime().armChargeTag(tag, damageType, count, Math.max(0.0, multiplier));
    }

    /**
     * The positional order is count (0), attribute (1), value (2). A blank attribute or a value
     * within 1e-9 of zero arms nothing. Otherwise applySummonAttributes spends one use per
     * summoned living entity.
     */
    private static void effectSummonAttribute(RuleContext ctx, ModuleParams p) { String attribute = p.text("attribute", p.text(1, "")); double value = p.number("value", p.number(2, 0.0)); int count = Math.max(1, p.integer("count", p.integer(0, 1))); if (attribute.isBlank() || Math.abs(value) <= 1.0E-9) return; ctx.runtime().armSummonAttribute(attribute, value, count); }

    /**
     * Runs another registered effect against a temporary target list of living entities in the box
     * around the player. "ally" keeps allies (m_7307_ or same team), "enemy" keeps the others, and
     * any other mode keeps all; the player is never included. Refusing effect.area itself keeps
     * the call from re-entering this method.
     */
    private static void effectArea(RuleContext ctx, ModuleParams p) {
        double range = Math.max(0.0, p.number("range", 8.0));
        String targetMode = p.text("target", "enemy").toLowerCase(Locale.ROOT);
        String effectId = p.text("effect", "");
        EffectModule effect = ModuleExecutors.EFFECTS.get(effectId);
        if (effect == null || "effect.area".equals(effectId)) return;
        // effectIndex picks which occurrence of the inner effect in moduleOrder the nested
        // ModuleParams is built for. With moduleOrder [effect.heal, effect.damage, effect.heal]
        // and effectIndex 1, the loop stops at position 2. With effectIndex 2, no occurrence
        // matches and nothing runs.
        int wantedOccurrence = Math.max(0, p.integer("effectIndex", 0));
        int effectIndex = -1;
        int occurrence = 0;
        // Entries pass through canonical() before comparing. The post-increment counts every
        // matching occurrence, whether or not it is the one wanted.
        for (int i = 0; i < ctx.rule().moduleOrder.size(); i++) if (effectId.equals(canonical(ctx.rule().moduleOrder.get(i))) && occurrence++ == wantedOccurrence) { effectIndex = i; break; }
        if (effectIndex < 0) return;
        List<Entity> old = new ArrayList<>(ctx.targets());
        List<Entity> area = new ArrayList<>();
        for (LivingEntity entity : ctx.level().m_45976_(LivingEntity.class, ctx.player().m_20191_().m_82400_(range))) {
            if (entity == ctx.player()) continue;
            boolean ally = entity.m_7307_(ctx.player()) || sameTeam(entity, ctx.player());
            if (("ally".equals(targetMode) && !ally) || ("enemy".equals(targetMode) && ally)) continue;
            area.add(entity);
        }
        // The original targets were copied first and are restored after the inner effect, so later
        // modules in the rule see the list they had before.
        ctx.setTargets(area);
        effect.apply(ctx, new ModuleParams(ctx.rule(), effectId, ctx, effectIndex));
        ctx.setTargets(old);
    }

    /**
     * Matches on the lowercase simple class name of the event, so any event class whose name
     * contains "useitem", "eat" or "interactitem" counts. The block and guard modes ignore the
     * event and read only the player's m_21254_. An unknown mode is false.
     */
    private static boolean useItemMatches(RuleContext ctx, String value) {
        if (ctx.event() == null) return false;
        String mode = value == null ? "use" : value.toLowerCase(Locale.ROOT);
        String eventName = ctx.event().getClass().getSimpleName().toLowerCase(Locale.ROOT);
        if (mode.contains("eat") || mode.contains("food")) return eventName.contains("useitem") || eventName.contains("eat");
        if (mode.contains("block") || mode.contains("guard")) return ctx.player().m_21254_();
        if (mode.contains("use")) return eventName.contains("useitem") || eventName.contains("interactitem");
        return false;
    }

    /**
     * "first" holds only before the rule has ever fired. "recent" and "since" hold when it never
     * fired or when at least max(1, amount) ticks have passed since the last firing. With the last
     * firing at tick 100 and amount 40, tick 139 fails and tick 140 passes. "same_trigger"
     * compares the last execution trigger with the current one.
     */
    private static boolean historyMatches(RuleContext ctx, String type, int amount) {
        String value = type == null ? "recent" : type.toLowerCase(Locale.ROOT);
        long last = ctx.runtime().getLastTriggerTick();
        if ("first".equals(value) || "first_time".equals(value)) return last < 0;
        if ("since".equals(value) || "recent".equals(value)) return last < 0 || ctx.level().m_46467_() - last >= Math.max(1, amount);
        if ("same_trigger".equals(value)) return ctx.runtime().getLastExecutionTrigger().equals(ctx.triggerId());
        return false;
    }

    /**
     * "death" estimates the outcome from the pending damage: 5 health with 6 damage counts, and 5
     * with 5 also counts because the test is less than or equal. "miss" means the event is
     * canceled; "hit" or any unknown value means it is not.
     */
    private static boolean attackResultMatches(RuleContext ctx, String result) {
        String value = result == null ? "hit" : result.toLowerCase(Locale.ROOT);
        if (!(ctx.event() instanceof LivingHurtEvent event)) return false;
        if ("critical".equals(value)) return critical(ctx);
        if ("blocked".equals(value)) return event.getEntity() instanceof Player player && player.m_21254_();
        if ("death".equals(value)) return event.getEntity().m_21223_() - event.getAmount() <= 0.0F;
        if ("miss".equals(value) || "missed".equals(value)) return event.isCanceled();
        return !event.isCanceled();
    }

    /**
     * "projectile" needs a direct entity that differs from the source. "melee" and "entity" need a
     * living source with no direct entity or a direct entity equal to it. "environment" needs both
     * to be null.
     */
    private static boolean attackSourceMatches(RuleContext ctx, String value) {
        if (!(ctx.event() instanceof LivingHurtEvent event)) return false;
        String mode = value == null ? "entity" : value.toLowerCase(Locale.ROOT);
        Entity source = event.getSource().m_7639_();
        Entity direct = event.getSource().m_7640_();
        if ("player".equals(mode)) return source instanceof ServerPlayer;
        if ("projectile".equals(mode)) return direct != null && direct != source;
        if ("melee".equals(mode) || "entity".equals(mode)) return source instanceof LivingEntity && (direct == null || direct == source);
        if ("environment".equals(mode)) return source == null && direct == null;
        if ("spell".equals(mode)) return DamageTypeTagHolder.isMagic(event.getSource());
        // As a last resort, the value is compared with the registry id of the source entity's
        // type. This is reached only when the value parses as a ResourceLocation.
        return source != null && ResourceLocation.m_135820_(mode) != null && String.valueOf(BuiltInRegistries.f_256780_.m_7981_(source.m_6095_())).equals(mode);
    }

    /**
     * Only server-player sources are checked against the held items in either hand. For other
     * sources, the only match is an AbstractArrow direct entity when the wanted text is "arrow".
     */
    private static boolean attackSourceItemMatches(RuleContext ctx, String wanted) {
        if (!(ctx.event() instanceof LivingHurtEvent event)) return false;
        Entity source = event.getSource().m_7639_();
        if (source instanceof ServerPlayer player) return itemMatches(player.m_21205_(), wanted) || itemMatches(player.m_21206_(), wanted);
        Entity direct = event.getSource().m_7640_();
        if (direct instanceof AbstractArrow arrow && "arrow".equalsIgnoreCase(wanted)) return true;
        return false;
    }

    /**
     * Checks the primary target, or the player when there is none. "ally" and "enemy" both exclude
     * the player and treat m_7307_ or a shared team as allied, so the player is neither ally nor
     * enemy.
     */
    private static boolean relationMatches(RuleContext ctx, String relation) {
        Entity target = ctx.primaryTarget() == null ? ctx.player() : ctx.primaryTarget();
        String value = relation == null ? "enemy" : relation.toLowerCase(Locale.ROOT);
        if ("self".equals(value)) return target == ctx.player();
        if ("ally".equals(value) || "friend".equals(value)) return target != ctx.player() && (target.m_7307_(ctx.player()) || sameTeam(target, ctx.player()));
        if ("enemy".equals(value)) return target != ctx.player() && !target.m_7307_(ctx.player()) && !sameTeam(target, ctx.player());
        if ("attacker".equals(value)) return target == ctx.attacker();
        if ("owner".equals(value)) return target instanceof OwnableEntity own && own.m_269323_() == ctx.player();
        if ("minion".equals(value)) return target instanceof OwnableEntity own && own.m_269323_() == ctx.player();
        return false;
    }

    private static boolean attackerMatches(RuleContext ctx, String wanted) {
        Entity attacker = ctx.attacker();
        if (attacker == null) return false;
        String value = wanted == null ? "player" : wanted.trim();
        if ("player".equalsIgnoreCase(value)) return attacker instanceof ServerPlayer;
        if (value.startsWith("type:")) return matchesEntityType(attacker, value.substring(5));
        if (value.startsWith("tag:")) return attacker.m_19880_().contains(value.substring(4));
        if (value.startsWith("buff:")) return attacker instanceof LivingEntity living && hasEffect(living, value.substring(5), false, "", "", ctx);
        if (value.startsWith("debuff:")) return attacker instanceof LivingEntity living && hasEffect(living, value.substring(6), true, "", "", ctx);
        return matchesEntityType(attacker, value);
    }

    /**
     * Works on the health left after the hit, floored at 0: 10 health taking 7 damage leaves 3. An
     * operator at the front of "health" overrides "compare" (default "<="), so "<=4" passes in
     * that example. Two-character operators are tried first so ">=5" is not split into ">" and
     * "=5". A non-blank damageType is read as a damage type tag id, and the source must carry it.
     */
    private static boolean hurtThresholdMatches(RuleContext ctx, ModuleParams p) {
        if (!(ctx.event() instanceof LivingHurtEvent event)) return false;
        LivingEntity target = event.getEntity();
        double after = Math.max(0.0, target.m_21223_() - event.getAmount());
        String raw = p.text("health", "0");
        String compareText = p.text("compare", "<=");
        String op = compareText.trim();
        String number = raw.trim();
        for (String candidate : new String[]{">=", "<=", "==", "!=", ">", "<"}) if (number.startsWith(candidate)) { op = candidate; number = number.substring(candidate.length()).trim(); break; }
        double threshold = ctx.evaluate(number);
        if (!p.text("damageType", "").isBlank()) {
            ResourceLocation rl = ResourceLocation.m_135820_(p.text("damageType", ""));
            if (rl == null || !event.getSource().m_269533_(TagKey.m_203882_(Registries.f_268580_, rl))) return false;
        }
        return compareWithOperator(after, threshold, op);
    }

    /**
     * "any" or blank applies only the separate damageType filter. Otherwise the hit is classified.
     * A projectile has a direct entity other than its source, magic comes from
     * DamageTypeTagHolder, melee needs a living source that is neither, and environment has no
     * entities. Any other wanted text is read as a damage type id, and the damageType parameter
     * must match as well.
     */
    private static boolean attackTypeMatches(RuleContext ctx, ModuleParams p) {
        if (!(ctx.event() instanceof LivingHurtEvent event)) return false;
        String wanted = p.text("attackType", "any").toLowerCase(Locale.ROOT);
        if ("any".equals(wanted) || wanted.isBlank()) return damageTypeMatches(event, p.text("damageType", ""));
        Entity source = event.getSource().m_7639_();
        Entity direct = event.getSource().m_7640_();
        boolean projectile = direct != null && direct != source;
        boolean magic = DamageTypeTagHolder.isMagic(event.getSource());
        boolean melee = source instanceof LivingEntity && !projectile && !magic;
        boolean environment = source == null && direct == null;
        boolean match = switch (wanted) { case "melee", "physical" -> melee; case "projectile", "ranged" -> projectile; case "magic", "spell" -> magic; case "environment" -> environment; case "entity" -> source != null; default -> damageTypeMatches(event, wanted); };
        return match && damageTypeMatches(event, p.text("damageType", ""));
    }

    /**
     * The actual id is the damage type holder's key, or m_19385_ when it has none. Parsing the
     * wanted text adds the default namespace, so "generic" and "minecraft:generic" both match a
     * minecraft:generic hit. Unparsable text matches nothing.
     */
    private static boolean damageTypeMatches(LivingHurtEvent event, String wanted) {
        if (wanted == null || wanted.isBlank() || "any".equalsIgnoreCase(wanted)) return true;
        ResourceLocation rl = ResourceLocation.m_135820_(wanted);
        String actual = event.getSource().m_269150_().m_203543_().map(key -> key.m_135782_().toString()).orElse(event.getSource().m_19385_());
        return rl != null && actual.equalsIgnoreCase(rl.toString());
    }

    /**
     * Compares the m_22135_ value of the player's attribute instance. The check fails if the
     * attribute is unknown or absent on the player, and the threshold comes from "threshold" or
     * slot 2.
     */
    private static boolean attributeTriggerMatches(RuleContext ctx, ModuleParams p) {
        Attribute attr = attribute(p.text("attribute", p.text(0, "")));
        if (attr == null) return false;
        AttributeInstance instance = ctx.player().m_21051_(attr);
        if (instance == null) return false;
        double threshold = p.expression("threshold", p.number(2, 0.0));
        return compareWithOperator(instance.m_22135_(), threshold, p.text("compare", ">="));
    }

    /**
     * Null or unknown operators fall back to ">=". Equality uses a 1e-9 tolerance, so a computed
     * 0.1 + 0.2 still equals 0.3, and "=" is accepted as well as "==".
     */
    private static boolean compareWithOperator(double value, double threshold, String op) {
        return switch (op == null ? ">=" : op.trim()) { case ">" -> value > threshold; case ">=" -> value >= threshold; case "<" -> value < threshold; case "<=" -> value <= threshold; case "==", "=" -> Math.abs(value - threshold) < 1.0E-9; case "!=" -> Math.abs(value - threshold) >= 1.0E-9; default -> value >= threshold; };
    }

    private static boolean keyMatches(String configured, String requested) { return configured != null && requested != null && configured.trim().equalsIgnoreCase(requested.trim()); }
    /**
     * A null, blank or "all" configured branch matches any requested branch.
     */
    private static boolean wildBranchMatches(String configured, String requested) { return configured == null || configured.isBlank() || "all".equalsIgnoreCase(configured) || configured.equalsIgnoreCase(requested); }

    /**
     * Provider, spell id and school are separate filters. Each is skipped when blank, or when set
     * to "any" (provider) or "all" (school), and all three must pass.
     */
    private static boolean spellMatches(String provider, String spellId, String school, NativeTriggerBridge.SpellInvocation invocation) {
        boolean providerOk = provider == null || provider.isBlank() || "any".equalsIgnoreCase(provider) || provider.equalsIgnoreCase(invocation.provider());
        boolean spellOk = spellId == null || spellId.isBlank() || spellId.equalsIgnoreCase(invocation.spellId());
        boolean schoolOk = school == null || school.isBlank() || "all".equalsIgnoreCase(school) || school.equalsIgnoreCase(invocation.school());
        return providerOk && spellOk && schoolOk;
    }

    /**
     * Not riding always fails. Any vehicle passes when no type is wanted; otherwise the vehicle
     * must pass matchesEntityType.
     */
    private static boolean ridingMatches(ServerPlayer player, String wanted) {
        if (player == null || !player.m_20159_()) return false;
        if (wanted == null || wanted.isBlank() || "any".equalsIgnoreCase(wanted)) return true;
        Entity vehicle = player.m_20202_();
        return vehicle != null && matchesEntityType(vehicle, wanted);
    }

    /**
     * Reduces m_46468_ modulo 24000, then chooses a mode. "range" delegates to timeRangeMatches,
     * and "point" needs an exact value. Named values use fixed windows: day below 12000, night
     * from 12000, dawn 0–999 and dusk 11000–12999, so dusk overlaps both day and night. Other text
     * is a comparison, with a bare number such as "13000" read as ">=13000".
     */
    private static boolean timeMatches(RuleContext ctx, String time, String secondary) {
        String value = time == null ? "day" : time.trim().toLowerCase(Locale.ROOT);
        String mode = secondary == null ? "named" : secondary.trim().toLowerCase(Locale.ROOT);
        long day = ctx.level().m_46468_() % 24000L;
        if ("range".equals(mode)) return timeRangeMatches(day, value, ctx);
        if ("point".equals(mode)) { double point = ctx.evaluate(value); return Math.abs(day - point) < 1.0E-9; }
        if ("day".equals(value)) return day < 12000L;
        if ("night".equals(value)) return day >= 12000L;
        if ("dawn".equals(value)) return day >= 0L && day < 1000L;
        if ("dusk".equals(value)) return day >= 11000L && day < 13000L;
        String expression = value.matches("[0-9]+") ? ">=" + value : value;
        return compare(day, expression, ctx);
    }

    /**
     * The bounds are split on ".." when present, otherwise on the first "-". Both are evaluated
     * and clamped to 0–23999. When start is after end, the range wraps past zero: "22000..2000"
     * accepts 23000 and 1000 but not 12000. Evaluation errors make the condition false.
     */
    private static boolean timeRangeMatches(long time, String range, RuleContext ctx) {
        String text = range == null ? "" : range.trim();
        String[] parts = text.contains("..") ? text.split("\\.\\.", 2) : text.split("-", 2);
        if (parts.length != 2) return false;
        double start;
        double end;
        try { start = ctx.evaluate(parts[0].trim()); end = ctx.evaluate(parts[1].trim()); } catch (Exception e) { return false; }
        start = Math.max(0.0, Math.min(23999.0, start));
        end = Math.max(0.0, Math.min(23999.0, end));
        if (start <= end) return time >= start && time <= end;
        return time >= start || time <= end;
    }

    /**
     * "rain" excludes the m_46470_ state, so it and "thunder" never hold at once, while "clear" is
     * simply the negation of m_46471_. Unknown names are false.
     */
    private static boolean weatherMatches(RuleContext ctx, String weather) {
        String value = weather == null ? "clear" : weather.toLowerCase(Locale.ROOT);
        if ("thunder".equals(value) || "thunderstorm".equals(value)) return ctx.level().m_46470_();
        if ("rain".equals(value) || "raining".equals(value)) return ctx.level().m_46471_() && !ctx.level().m_46470_();
        if ("clear".equals(value) || "sun".equals(value)) return !ctx.level().m_46471_();
        return false;
    }

    /**
     * "below", "under" and "standing" check m_7495_ of the player's m_20183_, "head" and "above"
     * check m_6630_(2), and anything else checks m_20183_ itself. A leading "#" checks a block
     * tag; otherwise the exact block id must be registered and match.
     */
    private static boolean blockMatches(RuleContext ctx, String wanted, String location) {
        String value = wanted == null ? "" : wanted.trim();
        if (value.isBlank()) return false;
        BlockPos pos = switch (location.toLowerCase(Locale.ROOT)) { case "below", "under", "standing" -> ctx.player().m_20183_().m_7495_(); case "head", "above" -> ctx.player().m_20183_().m_6630_(2); default -> ctx.player().m_20183_(); };
        BlockState state = ctx.level().m_8055_(pos);
        if (value.startsWith("#")) {
            ResourceLocation tag = ResourceLocation.m_135820_(value.substring(1));
            return tag != null && state.m_204336_(TagKey.m_203882_(Registries.f_256747_, tag));
        }
        ResourceLocation id = ResourceLocation.m_135820_(value);
        return id != null && BuiltInRegistries.f_256975_.m_7804_(id) && state.m_60713_(BuiltInRegistries.f_256975_.m_7745_(id));
    }

    /**
     * A "percent:" or "max:" prefix on the value overrides the mode and is stripped before
     * comparing. Percent is current over max (with max at least 1) times 100, so 15 of 20 compared
     * with ">=50" passes at 75.
     */
    private static boolean healthMatches(LivingEntity entity, String text, String mode, RuleContext ctx) {
        if (entity == null) return false;
        String raw = text == null ? ">=0" : text.trim();
        String resolvedMode = mode == null || mode.isBlank() ? "current" : mode.trim().toLowerCase(Locale.ROOT);
        if (raw.startsWith("percent:")) { resolvedMode = "percent"; raw = raw.substring(8); }
        else if (raw.startsWith("max:")) { resolvedMode = "max"; raw = raw.substring(4); }
        double actual = switch (resolvedMode) { case "max", "maximum" -> entity.m_21233_(); case "percent", "percentage" -> entity.m_21223_() / Math.max(1.0F, entity.m_21233_()) * 100.0; default -> entity.m_21223_(); };
        return compare(actual, raw, ctx);
    }

    /**
     * An empty or non-damageable main-hand stack matches only in "broken" mode or when the
     * condition is "air". current is m_41776_ minus m_41773_. "percent" mode, or a "%" in the
     * condition, compares that as a share of m_41776_, and "broken" holds at 1 or less.
     */
    private static boolean durabilityMatches(ServerPlayer player, String condition, String mode, RuleContext ctx) {
        ItemStack stack = player.m_21205_();
        if (stack.m_41619_() || !stack.m_41763_()) return "broken".equalsIgnoreCase(mode) || "air".equalsIgnoreCase(condition);
        double current = stack.m_41776_() - stack.m_41773_();
        if ("percent".equalsIgnoreCase(mode) || condition.contains("%")) {
            double percent = current / Math.max(1, stack.m_41776_()) * 100.0;
            return compare(percent, condition, ctx);
        }
        if ("max".equalsIgnoreCase(mode)) return compare(stack.m_41776_(), condition, ctx);
        if ("broken".equalsIgnoreCase(mode)) return current <= 1.0;
        return compare(current, condition, ctx);
    }

    /**
     * Maps short module ids to their full ids, so effect.area can find an effect listed under
     * either form. Null becomes an empty string, and unknown ids pass through unchanged.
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

    /**
     * Looks only at the player and one named effect; a blank, unknown or absent effect is false.
     * The default "exist" check passes as soon as the effect is present. "level" compares
     * amplifier+1, so amplifier 1 is level 2. "duration" compares remaining ticks against a value
     * with a unit suffix, such as ">=3s", meaning 60 ticks.
     */
    private static boolean checkedAnyStatusEffect(RuleContext ctx, ModuleParams p) {
        LivingEntity entity = ctx.player();
        if (entity == null) return false;
        String id = p.text("effect", p.text(0, ""));
        String check = p.text("check", "exist").trim().toLowerCase(Locale.ROOT);
        String level = p.text("level", p.text(1, ">=1"));
        String duration = p.text("duration", p.text(2, ">=0t"));
        if (id.isBlank()) return false;
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        MobEffect effect = rl == null || !BuiltInRegistries.f_256974_.m_7804_(rl) ? null : BuiltInRegistries.f_256974_.m_7745_(rl);
        if (effect == null) return false;
        MobEffectInstance instance = entity.m_21124_(effect);
        if (instance == null) return false;
        if ("level".equals(check)) {
            String op = comparisonOperator(level, ">=");
            double rhs = ctx.evaluate(comparisonRhs(level, op, "1"));
            return compareWithOperator(instance.m_19564_() + 1.0, rhs, op);
        }
        if ("duration".equals(check)) {
            String op = comparisonOperator(duration, ">=");
            double rhs = durationTicks(ctx, comparisonRhs(duration, op, "0t"));
            return compareWithOperator(instance.m_19557_(), rhs, op);
        }
        return true;
    }

    /**
     * Two-character operators are tested before their one-character prefixes. If no recognised
     * operator is found, the fallback is returned.
     */
    private static String comparisonOperator(String raw, String fallback) {
        String value = raw == null ? "" : raw.trim();
        if (value.startsWith(">=")) return ">=";
        if (value.startsWith("<=")) return "<=";
        if (value.startsWith("==")) return "==";
        if (value.startsWith("!=")) return "!=";
        if (value.startsWith(">")) return ">";
        if (value.startsWith("<")) return "<";
        return fallback;
    }

    /**
     * Strips the operator when the text starts with it, and blank remainders fall back, so ">="
     * alone with fallback "1" gives "1".
     */
    private static String comparisonRhs(String raw, String operator, String fallback) {
        String value = raw == null ? "" : raw.trim();
        if (operator != null && value.startsWith(operator)) {
            String rhs = value.substring(operator.length()).trim();
            return rhs.isBlank() ? fallback : rhs;
        }
        return value.isBlank() ? fallback : value;
    }

    /**
     * "ms" is tested before "s" and "m" because "500ms" ends with both. 500ms gives 10 ticks, 3s
     * gives 60, 2m gives 2400 and 40t gives 40. Text without a unit is evaluated as an expression,
     * and any parse or evaluation error returns 0.
     */
    private static double durationTicks(RuleContext ctx, String value) {
        String raw = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        try {
            if (raw.endsWith("ms")) return Double.parseDouble(raw.substring(0, raw.length() - 2)) / 50.0;
            if (raw.endsWith("s")) return Double.parseDouble(raw.substring(0, raw.length() - 1)) * 20.0;
            if (raw.endsWith("m")) return Double.parseDouble(raw.substring(0, raw.length() - 1)) * 1200.0;
            if (raw.endsWith("t")) return Double.parseDouble(raw.substring(0, raw.length() - 1));
            return ctx.evaluate(raw);
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * A blank id scans all active effects for one in the requested category that also meets the
     * level and duration conditions. A named effect must be active and belong to the requested
     * category. harmful false means BENEFICIAL, so effects of any other category never match
     * either way.
     */
    private static boolean hasEffect(LivingEntity entity, String id, boolean harmful, String levelCondition, String durationCondition, RuleContext ctx) {
        if (entity == null) return false;
        if (id == null || id.isBlank()) {
            for (MobEffectInstance instance : entity.m_21220_()) {
                boolean category = harmful ? instance.m_19544_().m_19483_() == MobEffectCategory.HARMFUL : instance.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL;
                if (category && compareEffectLevel(instance, levelCondition, durationCondition, ctx)) return true;
            }
            return false;
        }
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        MobEffect effect = rl == null || !BuiltInRegistries.f_256974_.m_7804_(rl) ? null : BuiltInRegistries.f_256974_.m_7745_(rl);
        if (effect == null) return false;
        MobEffectInstance instance = entity.m_21124_(effect);
        if (instance == null) return false;
        if (harmful && effect.m_19483_() != MobEffectCategory.HARMFUL) return false;
        if (!harmful && effect.m_19483_() != MobEffectCategory.BENEFICIAL) return false;
        return compareEffectLevel(instance, levelCondition, durationCondition, ctx);
    }

    /**
     * Blank conditions are skipped, and the level is amplifier+1, as in the status condition.
     */
    private static boolean compareEffectLevel(MobEffectInstance instance, String condition, String durationCondition, RuleContext ctx) {
        if (condition != null && !condition.isBlank() && !compare(instance.m_19564_() + 1.0, condition, ctx)) return false;
        if (durationCondition != null && !durationCondition.isBlank()) return compareDuration(instance.m_19557_(), durationCondition, ctx);
        return true;
    }

    /**
     * Without a recognised operator, the comparison is equality, so "5s" means exactly 100 ticks.
     * Units follow durationTicks, but a parse error here makes the condition false instead of
     * comparing against 0.
     */
    private static boolean compareDuration(int ticks, String condition, RuleContext ctx) {
        String raw = condition.trim().toLowerCase(Locale.ROOT);
        String op = raw.startsWith(">=") ? ">=" : raw.startsWith("<=") ? "<=" : raw.startsWith(">") ? ">" : raw.startsWith("<") ? "<" : "==";
        String value = raw.startsWith(op) ? raw.substring(op.length()).trim() : raw;
        double rhs;
        try {
            if (value.endsWith("ms")) rhs = Double.parseDouble(value.substring(0, value.length() - 2)) / 50.0;
            else if (value.endsWith("s")) rhs = Double.parseDouble(value.substring(0, value.length() - 1)) * 20.0;
            else if (value.endsWith("m")) rhs = Double.parseDouble(value.substring(0, value.length() - 1)) * 1200.0;
            else if (value.endsWith("t")) rhs = Double.parseDouble(value.substring(0, value.length() - 1));
            else rhs = ctx.evaluate(value);
        } catch (Exception e) { return false; }
        return switch (op) { case ">" -> ticks > rhs; case ">=" -> ticks >= rhs; case "<" -> ticks < rhs; case "<=" -> ticks <= rhs; default -> Math.abs(ticks - rhs) < 1.0E-9; };
    }

    /**
     * Fixed keywords test the class or the m_6336_ MobType, and "undead" and "arthropod" need a
     * living entity. A leading "#" checks an entity type tag built from the lowercased text.
     * Anything else must be a registered entity type id equal to the entity's own m_6095_.
     */
    private static boolean matchesEntityType(Entity entity, String type) {
        if (entity == null || type == null) return false;
        String value = type.toLowerCase(Locale.ROOT);
        return switch (value) {
            case "player" -> entity instanceof ServerPlayer;
            case "mob" -> entity instanceof Mob;
            case "animal" -> entity instanceof Animal;
            case "monster", "hostile" -> entity instanceof Monster;
            case "undead" -> entity instanceof LivingEntity living && living.m_6336_() == MobType.f_21641_;
            case "arthropod" -> entity instanceof LivingEntity living && living.m_6336_() == MobType.f_21642_;
            default -> {
                if (value.startsWith("#")) yield entity.m_6095_().m_204041_().m_203656_(TagKey.m_203882_(Registries.f_256939_, ResourceLocation.m_135820_(value.substring(1))));
                ResourceLocation id = ResourceLocation.m_135820_(type);
                yield id != null && BuiltInRegistries.f_256780_.m_7804_(id) && entity.m_6095_() == BuiltInRegistries.f_256780_.m_7745_(id);
            }
        };
    }

    private static final class CuriosMatch {
        private static boolean matches(ServerPlayer player, String slotId, String wanted) {
            boolean[] result = {false};
            CuriosApi.getCuriosInventory(player).ifPresent(inventory -> inventory.getStacksHandler(slotId).ifPresent(stacks -> {
                for (int i = 0; i < stacks.getSlots(); i++) {
                    if (BuiltInModuleSet.itemMatches(stacks.getStacks().getStackInSlot(i), wanted)) { result[0] = true; break; }
                }
            }));
            return result[0];
        }
    }

    /**
     * Null is parsed as empty text. An unparsable or unregistered id yields null, which callers
     * treat as no attribute.
     */
    private static Attribute attribute(String id) { ResourceLocation rl = ResourceLocation.m_135820_(id == null ? "" : id); return rl == null || !BuiltInRegistries.f_256951_.m_7804_(rl) ? null : BuiltInRegistries.f_256951_.m_7745_(rl); }

    /**
     * Non-living entities and unknown state names are false. "fly" can hold only for server
     * players.
     */
    private static boolean state(Entity entity, String state) {
        String value = state == null ? "" : state.toLowerCase(Locale.ROOT);
        if (!(entity instanceof LivingEntity living)) return false;
        return switch (value) {
            case "sneak", "sneaking" -> living.m_6144_();
            case "sprint", "sprinting" -> living.m_20142_();
            case "swim", "swimming" -> living.m_6069_();
            case "fly", "flying" -> living instanceof ServerPlayer player && player.m_150110_().f_35935_;
            case "fire", "on_fire" -> living.m_6060_();
            case "freeze", "frozen" -> living.m_146888_() > 0;
            case "sleep", "sleeping" -> living.m_5803_();
            case "water" -> living.m_20069_();
            case "airborne" -> !living.m_20096_();
            case "riding" -> living.m_20159_();
            default -> false;
        };
    }

    /**
     * Checks in this order: a CriticalHitInvocation event, then a raw CriticalHitEvent, then a raw
     * LivingHurtEvent. For a hurt event, NativeTriggerBridge's custom critical check wins first.
     * Otherwise a server-player attacker needs a positive f_19789_, none of the listed state
     * checks, and no MobEffects.f_19610_ effect. Other attackers and event types are false.
     */
    private static boolean critical(RuleContext ctx) {
        Object raw = ctx.rawEvent();
        if (ctx.event() instanceof NativeTriggerBridge.CriticalHitInvocation invocation) return invocation.isVanilla() || invocation.isCustom();
        if (raw instanceof CriticalHitEvent event) return event.isVanillaCritical();
        if (raw instanceof LivingHurtEvent event) {
            if (NativeTriggerBridge.isBattleCorrectionCustomCritical(event)) return true;
            Entity attacker = event.getSource().m_7639_();
            if (attacker instanceof ServerPlayer player) return player.f_19789_ > 0.0F && !player.m_20096_() && !player.m_20142_() && !player.m_6069_() && !player.m_20069_() && !player.m_6147_() && !player.m_20159_() && !player.m_21023_(MobEffects.f_19610_);
        }
        return false;
    }

    private static double eventDamage(RuleContext ctx) { return ctx.event() instanceof LivingHurtEvent event ? event.getAmount() : 0.0D; }
    /**
     * Both counts exclude the player and use the box m_20191_().m_82400_(range) without
     * nearbyLiving's extra m_20280_ check. Negative ranges are treated as 0. The enemy count also
     * drops allies (m_7307_ or a shared team).
     */
    private static int countNearbyEnemies(RuleContext ctx, double range) { int count = 0; for (LivingEntity entity : ctx.level().m_45976_(LivingEntity.class, ctx.player().m_20191_().m_82400_(Math.max(0.0, range)))) if (entity != ctx.player() && !entity.m_7307_(ctx.player()) && !sameTeam(entity, ctx.player())) count++; return count; }
    private static int countNearbyLiving(RuleContext ctx, double range) { int count = 0; for (LivingEntity entity : ctx.level().m_45976_(LivingEntity.class, ctx.player().m_20191_().m_82400_(Math.max(0.0, range)))) if (entity != ctx.player()) count++; return count; }

    private static boolean equipmentMatches(ServerPlayer player, String slotId, String wanted) {
        String slot = slotId == null ? "mainhand" : slotId.trim().toLowerCase(Locale.ROOT);
        if (slot.startsWith("curios:")) return CuriosMatch.matches(player, slot.substring("curios:".length()), wanted);
        EquipmentSlot equipment = switch (slot) { case "mainhand", "main" -> EquipmentSlot.MAINHAND; case "offhand", "off" -> EquipmentSlot.OFFHAND; case "head", "helmet" -> EquipmentSlot.HEAD; case "chest", "chestplate" -> EquipmentSlot.CHEST; case "legs", "leggings" -> EquipmentSlot.LEGS; case "feet", "boots" -> EquipmentSlot.FEET; default -> null; };
        return equipment != null && itemMatches(player.m_6844_(equipment), wanted);
    }

    private static boolean heldItemMatches(ServerPlayer player, String wanted) { return itemMatches(player.m_21205_(), wanted) || itemMatches(player.m_21206_(), wanted); }

    /**
     * An empty stack matches only "air", and "air" never matches a non-empty stack. A leading "#"
     * checks an item tag; otherwise the id must be a registered item that the stack holds.
     */
    private static boolean itemMatches(ItemStack stack, String wanted) {
        if (stack == null || stack.m_41619_()) return "air".equalsIgnoreCase(wanted);
        if (wanted == null || wanted.isBlank()) return false;
        String value = wanted.trim();
        if ("air".equalsIgnoreCase(value)) return false;
        if (value.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.m_135820_(value.substring(1));
            return rl != null && stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, rl));
        }
        ResourceLocation rl = ResourceLocation.m_135820_(value);
        return rl != null && BuiltInRegistries.f_257033_.m_7804_(rl) && stack.m_150930_(BuiltInRegistries.f_257033_.m_7745_(rl));
    }

    /**
     * Checks the primary target, or the player. "item:" tests the player's held items, "damage:"
     * tests the current damage source, and "effect:" tests for a beneficial effect on the checked
     * entity. A leading "#" is stripped, and the rest is looked up in the entity's m_19880_ set.
     */
    private static boolean conditionTagMatches(RuleContext ctx, String value) {
        if (value == null || value.isBlank()) return false;
        String text = value.trim();
        Entity entity = ctx.primaryTarget() == null ? ctx.player() : ctx.primaryTarget();
        if (text.startsWith("item:")) {
            String wanted = text.substring(5);
            return itemMatches(ctx.player().m_21205_(), wanted) || itemMatches(ctx.player().m_21206_(), wanted);
        }
        if (text.startsWith("damage:")) return damageHasTag(ctx, text.substring(7));
        if (text.startsWith("effect:")) { String effectId = text.substring(7); return entity instanceof LivingEntity living && hasEffect(living, effectId, false, "", "", ctx); }
        if (text.startsWith("#")) return entity.m_19880_().contains(text.substring(1));
        return entity.m_19880_().contains(text);
    }

    /**
     * Works only during a hurt event. A leading "#" is optional and removed before parsing.
     */
    private static boolean damageHasTag(RuleContext ctx, String text) {
        if (text == null || text.isBlank() || !(ctx.event() instanceof LivingHurtEvent event)) return false;
        ResourceLocation rl = ResourceLocation.m_135820_(text.replaceFirst("^#", ""));
        return rl != null && event.getSource().m_269150_().m_203656_(TagKey.m_203882_(Registries.f_268580_, rl));
    }

    /**
     * Unknown ids give an empty list. Matching uses the exact entity type, not a tag.
     */
    private static List<Entity> specified(RuleContext ctx, String id, double range) { ResourceLocation rl = ResourceLocation.m_135820_(id); if (rl == null || !BuiltInRegistries.f_256780_.m_7804_(rl)) return List.of(); EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(rl); List<Entity> result = new ArrayList<>(); for (Entity entity : ctx.level().m_45976_(LivingEntity.class, ctx.player().m_20191_().m_82400_(range))) if (entity.m_6095_() == type) result.add(entity); return result; }
    /**
     * Besides the box, m_20280_ to the player must be within range squared. Results are sorted by
     * that value, smallest first, and all of them are returned.
     */
    private static List<Entity> nearbyLiving(RuleContext ctx, ModuleParams p) {
        double range = Math.max(0.0, p.number("range", 8.0));
        List<LivingEntity> found = ctx.level().m_6443_(LivingEntity.class, ctx.player().m_20191_().m_82400_(range), entity -> entity != ctx.player() && entity.m_20280_(ctx.player()) <= range * range);
        found.sort(Comparator.comparingDouble(ctx.player()::m_20280_));
        return new ArrayList<>(found);
    }

    /**
     * Allies are entities with m_7307_ or a shared team; ally mode keeps those and enemy mode
     * keeps the rest. After sorting by m_20280_, only the first "count" (at least 1) are kept, so
     * count 2 with five enemies returns the two closest.
     */
    private static List<Entity> nearby(RuleContext ctx, ModuleParams p, boolean ally) {
        double range = Math.max(0.0, p.number("range", 8.0));
        int count = Math.max(1, p.integer("count", 1));
        List<LivingEntity> found = ctx.level().m_6443_(LivingEntity.class, ctx.player().m_20191_().m_82400_(range), entity -> { if (entity == ctx.player()) return false; boolean same = entity.m_7307_(ctx.player()) || sameTeam(entity, ctx.player()); return ally == same; });
        found.sort(Comparator.comparingDouble(ctx.player()::m_20280_));
        return new ArrayList<>(found.subList(0, Math.min(count, found.size())));
    }

    /**
     * Starts from the current targets, or from the primary target when there are none, and keeps
     * those within range by m_20270_ or by horizontal distance.
     */
    private static List<Entity> filterRange(RuleContext ctx, ModuleParams p) { double range = Math.max(0.0, p.number("range", 8.0)); String mode = p.text("type", "3d"); List<Entity> source = new ArrayList<>(ctx.targets()); if (source.isEmpty() && ctx.primaryTarget() != null) source.add(ctx.primaryTarget()); List<Entity> result = new ArrayList<>(); for (Entity entity : source) { double distance = "horizontal".equalsIgnoreCase(mode) ? horizontalDistance(ctx.player(), entity) : ctx.player().m_20270_(entity); if (distance <= range) result.add(entity); } return result; }
    /**
     * Uses the same source fallback as filterRange. "one" keeps the first entry, "random" keeps
     * one chosen with the player's m_217043_, and "firstn" keeps the first count (at least 1).
     * "all" and unknown modes return the whole list.
     */
    private static List<Entity> selection(RuleContext ctx, ModuleParams p) { List<Entity> source = new ArrayList<>(ctx.targets()); if (source.isEmpty() && ctx.primaryTarget() != null) source.add(ctx.primaryTarget()); String mode = p.text("mode", "all").toLowerCase(Locale.ROOT); if (source.isEmpty()) return source; if ("one".equals(mode)) return List.of(source.get(0)); if ("random".equals(mode)) return List.of(source.get(ctx.player().m_217043_().m_188503_(source.size()))); if ("firstn".equals(mode) || "first_n".equals(mode)) return new ArrayList<>(source.subList(0, Math.min(source.size(), Math.max(1, p.integer("count", 1))))); return source; }

    /**
     * Sorts the current targets by m_20280_ to the player, or by health. reverse_distance and
     * reverse_health force descending order. Non-living entities use Double.MAX_VALUE as their
     * health, so they sort last in ascending order.
     */
    private static List<Entity> sortTargets(RuleContext ctx, ModuleParams p) {
        List<Entity> source = new ArrayList<>(ctx.targets());
        String mode = p.text("mode", "distance").toLowerCase(Locale.ROOT);
        boolean descending = "descending".equalsIgnoreCase(p.text("direction", "ascending")) || "desc".equalsIgnoreCase(p.text("direction", "ascending"));
        if ("reverse_distance".equals(mode)) { mode = "distance"; descending = true; }
        else if ("reverse_health".equals(mode)) { mode = "health"; descending = true; }
        Comparator<Entity> comparator = switch (mode) { case "health" -> Comparator.comparingDouble(entity -> entity instanceof LivingEntity living ? living.m_21223_() : Double.MAX_VALUE); default -> Comparator.comparingDouble(entity -> ctx.player().m_20280_(entity)); };
        source.sort(descending ? comparator.reversed() : comparator);
        return source;
    }

    /**
     * Looks up the damage type in the registry of the target's level and builds the DamageSource
     * with the player as its entity. An unparsable or unknown id falls back to m_269264_.
     */
    private static DamageSource damageSource(RuleContext ctx, LivingEntity target, String id) { ResourceLocation rl = ResourceLocation.m_135820_(id); if (rl != null) { Registry<DamageType> registry = target.m_9236_().m_9598_().m_175515_(Registries.f_268580_); Holder.Reference<DamageType> holder = registry.m_203636_(ResourceKey.m_135785_(Registries.f_268580_, rl)).orElse(null); if (holder != null) return new DamageSource(holder, ctx.player()); } return target.m_269291_().m_269264_(); }
    /**
     * Entities without a team are never on the same team, even with each other.
     */
    private static boolean sameTeam(Entity a, Entity b) { return a.m_5647_() != null && a.m_5647_() == b.m_5647_(); }
    /**
     * Uses only the x and z coordinates, so height differences do not count.
     */
    private static double horizontalDistance(Entity a, Entity b) { double dx = a.m_20185_() - b.m_20185_(); double dz = a.m_20189_() - b.m_20189_(); return Math.sqrt(dx * dx + dz * dz); }

    /**
     * Reads an optional operator prefix, defaulting to ">=", and evaluates the rest: "<5" compares
     * with 5 using "<", and "10" means ">=10". Blank text is always false. Equality uses the same
     * 1e-9 tolerance as compareWithOperator.
     */
    private static boolean compare(double value, String text, RuleContext ctx) {
        String raw = text == null ? "" : text.trim();
        if (raw.isBlank()) return false;
        String op = raw.startsWith(">=") ? ">=" : raw.startsWith("<=") ? "<=" : raw.startsWith("==") ? "==" : raw.startsWith("!=") ? "!=" : raw.startsWith(">") ? ">" : raw.startsWith("<") ? "<" : ">=";
        String number = raw.startsWith(op) ? raw.substring(op.length()).trim() : raw;
        double rhs = ctx.evaluate(number);
        return switch (op) { case ">" -> value > rhs; case ">=" -> value >= rhs; case "<" -> value < rhs; case "<=" -> value <= rhs; case "==" -> Math.abs(value - rhs) < 1.0E-9; case "!=" -> Math.abs(value - rhs) >= 1.0E-9; default -> false; };
    }

    /**
     * The tag and key constants are built once when the class initialises. isMagic accepts a
     * source carrying either magic tag, or one of the two minecraft magic damage type keys.
     */
    private static final class DamageTypeTagHolder {
        private static final TagKey<DamageType> FORGE_MAGIC_TAG =
                TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("forge", "is_magic"));
        private static final TagKey<DamageType> NEOFORGE_MAGIC_TAG =
                TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("neoforge", "is_magic"));
        private static final ResourceKey<DamageType> VANILLA_MAGIC =
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "magic"));
        private static final ResourceKey<DamageType> VANILLA_INDIRECT_MAGIC =
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "indirect_magic"));

        private static boolean isMagic(DamageSource source) {
            return source != null && (source.m_269533_(FORGE_MAGIC_TAG)
                    || source.m_269533_(NEOFORGE_MAGIC_TAG)
                    || source.m_276093_(VANILLA_MAGIC)
                    || source.m_276093_(VANILLA_INDIRECT_MAGIC));
        }
    }
}
