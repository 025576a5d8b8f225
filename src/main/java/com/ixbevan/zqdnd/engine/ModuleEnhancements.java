/*
 * Registers condition predicates and one attribute rule into the shared ModuleExecutors maps, so
 * rule modules keyed by string ids can test equipment, held stacks, status effects on the player
 * or target, the attacker, and hurt-event damage. Each condition reads its settings from
 * ModuleParams, preferring a named key and falling back to a positional argument, then hands off
 * to private matchers that compare item, effect, entity or damage-type ids against registries or
 * tags. Numeric checks go through compare, with operator prefixes parsed off text such as ">=2".
 * Effect helpers for damage, commands, drops, summons and virtual enchantments take a RuleContext
 * and ModuleParams in the same way.
 */
package com.ixbevan.zqdnd.engine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** Condition and effect modules that need Minecraft/forge-specific logic. */
public final class ModuleEnhancements {
    private ModuleEnhancements() {}

    /**
     * Fills the shared executor maps, so it has to run before any rule looks these ids up; running
     * it again puts equivalent lambdas under the same keys.
     */
    public static void register() {
        registerConditions();
        registerEffects();
        // effect.attribute_add ignores its params and passes the whole rule to the values object
        // to apply.
        ModuleExecutors.ATTRIBUTE_RULES.put("effect.attribute_add", (ctx, p, values) ->
                values.applyRule(ctx.rule()));
    }

    private static void registerConditions() {
        // Slot comes from key slot or positional 0 and defaults to mainhand. Item comes from key
        // item or positional 1 and defaults to an empty string, which never matches under the
        // default exact mode.
        ModuleExecutors.CONDITIONS.put("condition.equipment", (ctx, p) ->
                equipmentMatches(ctx.player(), p.text("slot", p.text(0, "mainhand")), p.text("item", p.text(1, "")),
                        p.text("match", "exact")));
        // The default wanted item is air, which itemMatches rejects in every mode except empty;
        // with match set to empty, the condition passes when either stack is empty.
        ModuleExecutors.CONDITIONS.put("condition.held_item", (ctx, p) -> {
            String wanted = p.text("item", p.text(0, "air"));
            String match = p.text("match", "exact");
            // Tests two stacks taken from the player and succeeds if either one matches.
            return itemMatches(ctx.player().m_21205_(), wanted, match) ||
                    itemMatches(ctx.player().m_21206_(), wanted, match);
        });
        // buff and debuff differ only in the harmful flag, which restricts which effect category
        // counts.
        ModuleExecutors.CONDITIONS.put("condition.buff", (ctx, p) -> checkedEffect(ctx.player(), p, false));
        ModuleExecutors.CONDITIONS.put("condition.debuff", (ctx, p) -> checkedEffect(ctx.player(), p, true));
        // Returns false, rather than throwing, when there is no primary target or the target is
        // not a LivingEntity.
        ModuleExecutors.CONDITIONS.put("condition.target_buff", (ctx, p) -> {
            Entity target = ctx.primaryTarget(); return target instanceof LivingEntity living && checkedEffect(living, p, false);
        });
        ModuleExecutors.CONDITIONS.put("condition.target_debuff", (ctx, p) -> {
            Entity target = ctx.primaryTarget(); return target instanceof LivingEntity living && checkedEffect(living, p, true);
        });
        ModuleExecutors.CONDITIONS.put("condition.attacker", (ctx, p) -> {
            Entity attacker = ctx.attacker();
            if (attacker == null) return false;
            String type = p.text("type", p.text(0, "player"));
            String tag = p.text("tag", "");
            String buff = p.text("buff", "");
            // type defaults to player; a blank type or any skips the entity check. For example,
            // #minecraft:skeletons takes the tag branch of matchesEntityType.
            if (!type.isBlank() && !"any".equalsIgnoreCase(type) && !matchesEntityType(attacker, type)) return false;
            // The tag is looked up in the attacker's string set with one leading # removed, so
            // #boss and boss behave the same.
            if (!tag.isBlank() && !attacker.m_19880_().contains(tag.startsWith("#") ? tag.substring(1) : tag)) return false;
            // When buff is set, the attacker must be living and carry that effect id, so a
            // non-living attacker fails.
            return buff.isBlank() || attacker instanceof LivingEntity living && hasEffectId(living, buff);
        });
        ModuleExecutors.CONDITIONS.put("condition.event_damage", (ctx, p) -> {
            Object rawEvent = ctx.event();
            // Only a LivingHurtEvent carries a damage amount, so any other event, or none, fails
            // the condition.
            if (!(rawEvent instanceof LivingHurtEvent event)) {
                return false;
            }
            String damageType = p.text("damageType", "");
            if (!damageType.isBlank() && !damageTypeMatches(event, damageType)) {
                return false;
            }
            double actual = event.getAmount();
            // The threshold comes from the damage expression, then positional 0, then the actual
            // amount itself, so with no threshold and the default >= the check passes.
            double rhs = p.expression("damage", p.number(0, actual));
            // Example: amount 6, damage 5, compare > gives 6 > 5, which is true.
            return compare(actual, rhs, p.text("compare", ">="));
        });
    }

    private static void registerEffects() {}

    /**
     * Slot ids ignore case and surrounding whitespace. A curios: prefix searches every stack in
     * that named Curios slot group, while vanilla names map to an EquipmentSlot, each with a short
     * alias.
     */
    private static boolean equipmentMatches(ServerPlayer player, String slotId, String wanted, String match) {
        String slot = slotId == null ? "mainhand" : slotId.trim().toLowerCase(Locale.ROOT);
        if (slot.startsWith("curios:")) {
            String curiosSlot = slot.substring("curios:".length());
            // A player with no Curios inventory, or without the named slot group, yields false.
            return CuriosApi.getCuriosInventory(player).map(handler -> {
                Optional<ICurioStacksHandler> optional = handler.getStacksHandler(curiosSlot);
                if (optional.isEmpty()) return false;
                ICurioStacksHandler stacks = optional.get();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    if (itemMatches(stacks.getStacks().getStackInSlot(i), wanted, match)) return true;
                }
                return false;
            }).orElse(false);
        }
        EquipmentSlot equipment = switch (slot) {
            case "mainhand", "main" -> EquipmentSlot.MAINHAND;
            case "offhand", "off" -> EquipmentSlot.OFFHAND;
            case "head", "helmet" -> EquipmentSlot.HEAD;
            case "chest", "chestplate" -> EquipmentSlot.CHEST;
            case "legs", "leggings" -> EquipmentSlot.LEGS;
            case "feet", "boots" -> EquipmentSlot.FEET;
            default -> null;
        };
        // Unknown slot names map to null and fail instead of throwing.
        return equipment != null && itemMatches(player.m_6844_(equipment), wanted, match);
    }

    /**
     * The mode is resolved first: empty only tests that the stack is null or empty, whatever
     * wanted says. In the other modes, an empty stack, a blank wanted, or a wanted of empty or air
     * never matches. tag mode and any # prefix both test the stack against a TagKey built from the
     * id; otherwise the id must be registered and held by the stack. For example, #minecraft:logs
     * under exact mode still does a tag test.
     */
    private static boolean itemMatches(ItemStack stack, String wanted, String match) {
        String mode = match == null ? "exact" : match.trim().toLowerCase(Locale.ROOT);
        if ("empty".equals(mode)) {
            return stack == null || stack.m_41619_();
        }
        if (stack == null || stack.m_41619_() || wanted == null || wanted.isBlank()) {
            return false;
        }
        String value = wanted.trim();
        // These words are rejected outright, so an air id can never match an occupied stack.
        if ("empty".equalsIgnoreCase(value) || "air".equalsIgnoreCase(value)) {
            return false;
        }
        if ("tag".equals(mode)) {
            ResourceLocation rl = ResourceLocation.m_135820_(value.startsWith("#") ? value.substring(1) : value);
            return rl != null && stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, rl));
        }
        if (value.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.m_135820_(value.substring(1));
            return rl != null && stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, rl));
        }
        ResourceLocation rl = ResourceLocation.m_135820_(value);
        // An id missing from the registry fails before the lookup and the stack test run.
        return rl != null && BuiltInRegistries.f_257033_.m_7804_(rl) && stack.m_150930_(BuiltInRegistries.f_257033_.m_7745_(rl));
    }

    /**
     * With no effect id, it collects every instance whose effect has the requested category, so
     * neutral effects are never counted. With an id, the effect must be registered and belong to
     * that category, or the check fails even if the effect is present. Any collected instance that
     * passes check exist outright, or passes the level or duration comparison, makes the result
     * true.
     */
    private static boolean checkedEffect(LivingEntity entity, ModuleParams p, boolean harmful) {
        String id = p.text("effect", p.text(0, ""));
        String check = p.text("check", "exist").toLowerCase(Locale.ROOT);
        String level = p.text("level", "");
        String duration = p.text("duration", "");
        List<MobEffectInstance> instances = new ArrayList<>();
        if (id.isBlank()) {
            for (MobEffectInstance instance : entity.m_21220_()) {
                MobEffect effect = instance.m_19544_();
                boolean category = harmful ? effect.m_19483_() == MobEffectCategory.HARMFUL : effect.m_19483_() == MobEffectCategory.BENEFICIAL;
                if (category) instances.add(instance);
            }
        } else {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl == null || !BuiltInRegistries.f_256974_.m_7804_(rl)) return false;
            MobEffect effect = BuiltInRegistries.f_256974_.m_7745_(rl);
            if (harmful && effect.m_19483_() != MobEffectCategory.HARMFUL) {
                return false;
            }
            if (!harmful && effect.m_19483_() != MobEffectCategory.BENEFICIAL) {
                return false;
            }
            MobEffectInstance instance = entity.m_21124_(effect);
            if (instance != null) instances.add(instance);
        }
        for (MobEffectInstance instance : instances) {
            // The instance value is raised by one before comparing, so a raw 0 counts as 1. A
            // blank level means >= 1.
            if ("level".equals(check) && !compare(instance.m_19564_() + 1.0, comparisonValue(p.context(), level, 1.0), operator(level, ">="))) continue;
            // The duration text is converted to ticks; a blank duration means >= 0.
            if ("duration".equals(check) && !compare(instance.m_19557_(), durationTicks(p.context(), duration, 0), operator(duration, ">="))) continue;
            return true;
        }
        return false;
    }

    /**
     * Two-character operators are tested before > and <, so ">=" is never read as ">". The
     * fallback is returned when no operator starts the text.
     */
    private static String operator(String text, String fallback) {
        String raw = text == null ? "" : text.trim();
        if (raw.startsWith(">=")) return ">=";
        if (raw.startsWith("<=")) return "<=";
        if (raw.startsWith("==")) return "==";
        if (raw.startsWith("!=")) return "!=";
        if (raw.startsWith(">")) return ">";
        if (raw.startsWith("<")) return "<";
        return fallback;
    }

    /**
     * Strips a leading operator and evaluates the rest through the rule context. Blank text, or
     * any evaluation exception, gives the fallback. Example: ">= 3" evaluates "3".
     */
    private static double comparisonValue(RuleContext ctx, String text, double fallback) {
        if (text == null || text.isBlank()) return fallback;
        String raw = text.trim(); String op = operator(raw, ""); String v = op.isBlank() ? raw : raw.substring(op.length()).trim();
        try { return ctx.evaluate(v); } catch (Exception e) { return fallback; }
    }

    /**
     * Units assume 20 ticks per second: 500ms gives 10, 5s gives 100, 2m gives 2400 and 40t gives
     * 40; anything else is evaluated as an expression. Input is lowercased first, so 5S works, and
     * ms is tested before s because it also ends in s. A parse failure returns the fallback.
     */
    private static double durationTicks(RuleContext ctx, String text, double fallback) {
        if (text == null || text.isBlank()) return fallback;
        String raw = text.trim().toLowerCase(Locale.ROOT); String op = operator(raw, ""); String v = op.isBlank() ? raw : raw.substring(op.length()).trim();
        try {
            if (v.endsWith("ms")) return Double.parseDouble(v.substring(0, v.length() - 2)) / 50.0;
            if (v.endsWith("s")) return Double.parseDouble(v.substring(0, v.length() - 1)) * 20.0;
            if (v.endsWith("m")) return Double.parseDouble(v.substring(0, v.length() - 1)) * 1200.0;
            if (v.endsWith("t")) return Double.parseDouble(v.substring(0, v.length() - 1));
            return ctx.evaluate(v);
        } catch (Exception e) { return fallback; }
    }

    /**
     * Returns false, rather than throwing, for an unparseable or unregistered id.
     */
    private static boolean hasEffectId(LivingEntity entity, String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id); return rl != null && BuiltInRegistries.f_256974_.m_7804_(rl) && entity.m_21023_(BuiltInRegistries.f_256974_.m_7745_(rl));
    }

    /**
     * Input is lowercased, so PLAYER works. Keywords test Java classes, and player matches only
     * ServerPlayer. A leading # tests the entity's type against an entity-type tag; anything else
     * must be a registered entity type equal to the entity's own.
     */
    private static boolean matchesEntityType(Entity entity, String type) {
        if (entity == null || type == null) return false;
        String value = type.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "any" -> true;
            case "player" -> entity instanceof ServerPlayer;
            case "mob" -> entity instanceof Mob;
            case "monster", "hostile" -> entity instanceof Monster;
            case "projectile" -> entity instanceof Projectile;
            default -> {
                if (value.startsWith("#")) {
                    ResourceLocation tagId = ResourceLocation.m_135820_(value.substring(1));
                    yield tagId != null && entity.m_6095_().m_204041_().m_203656_(TagKey.m_203882_(Registries.f_256939_, tagId));
                }
                ResourceLocation id = ResourceLocation.m_135820_(value);
                yield id != null && BuiltInRegistries.f_256780_.m_7804_(id) && entity.m_6095_() == BuiltInRegistries.f_256780_.m_7745_(id);
            }
        };
    }

    /**
     * A # prefix tests the damage source against a damage-type tag. Otherwise the location string
     * of the source's optional key, or a string from the source when it has no key, is compared
     * case-insensitively to the parsed id.
     */
    private static boolean damageTypeMatches(LivingHurtEvent event, String wanted) {
        String value = wanted == null ? "" : wanted.trim();
        if (value.isBlank()) return true;
        if (value.startsWith("#")) {
            ResourceLocation tag = ResourceLocation.m_135820_(value.substring(1));
            return tag != null && event.getSource().m_269533_(TagKey.m_203882_(Registries.f_268580_, tag));
        }
        ResourceLocation id = ResourceLocation.m_135820_(value);
        String actual = event.getSource().m_269150_().m_203543_().map(key -> key.m_135782_().toString())
                .orElse(event.getSource().m_19385_());
        return id != null && actual.equalsIgnoreCase(id.toString());
    }

    /**
     * Equality uses a 1e-9 tolerance so computed doubles can still compare equal, and = is
     * accepted as ==. A null or unknown operator falls back to >=.
     */
    private static boolean compare(double actual, double rhs, String operator) {
        return switch (operator == null ? ">=" : operator.trim()) {
            case ">" -> actual > rhs;
            case ">=" -> actual >= rhs;
            case "<" -> actual < rhs;
            case "<=" -> actual <= rhs;
            case "==", "=" -> Math.abs(actual - rhs) < 1.0e-9;
            case "!=" -> Math.abs(actual - rhs) >= 1.0e-9;
            default -> actual >= rhs;
        };
    }

    /**
     * Permission is clamped to 0..4. self prefers the primary target and falls back to the player.
     * current and attacker add nothing when that entity is absent, all takes every context target,
     * and an unknown mode runs nothing.
     */
    private static void effectEnemyCommand(RuleContext ctx, ModuleParams p) {
        int permission = Math.max(0, Math.min(4, p.integer("permission", 0)));
        String command = p.text("command", p.text(0, ""));
        String targetMode = p.text("target", "self").toLowerCase(Locale.ROOT);
        List<Entity> targets = new ArrayList<>();
        if ("self".equals(targetMode)) {
            targets.add(ctx.primaryTarget() != null ? ctx.primaryTarget() : ctx.player());
        } else if ("current".equals(targetMode) && ctx.primaryTarget() != null) {
            targets.add(ctx.primaryTarget());
        } else if ("attacker".equals(targetMode) && ctx.attacker() != null) {
            targets.add(ctx.attacker());
        } else if ("player".equals(targetMode)) {
            targets.add(ctx.player());
        } else if ("all".equals(targetMode)) {
            targets.addAll(ctx.targets());
        }
        // The insertion-ordered UUID set runs each entity at most once, in target order.
        Set<UUID> seen = new LinkedHashSet<>();
        for (Entity target : targets) {
            if (target != null && seen.add(target.m_20148_())) executeCommand(target, command, permission);
        }
    }

    /**
     * Returns false for a null source, when the source's level yields no object to dispatch
     * through, or when the command is blank after every leading slash is stripped. The lowercased
     * first word is checked against the root set before running. A non-negative result from the
     * final call counts as success, and permission is applied to the source built from the entity.
     */
    private static boolean executeCommand(Entity source, String raw, int permission) {
        if (source == null || source.m_9236_().m_7654_() == null) return false;
        String command = raw == null ? "" : raw.trim();
        while (command.startsWith("/")) command = command.substring(1).trim();
        if (command.isBlank()) return false;
        var commandBlacklist = Set.<String>of();
        String root = command.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        if (commandBlacklist.contains(root)) return false;
        return source.m_9236_().m_7654_().m_129892_().m_230957_(source.m_20203_().m_81325_(permission), command) >= 0;
    }

    /**
     * set uses the value alone, while add and multiply/mul combine it with the current hurt
     * amount, which is 0 outside a LivingHurtEvent. The result is scaled by efficacy and skipped
     * if not positive. Example: hurt 4, add 2, efficacy 1.5 gives 9. When special.allow_chain is
     * in the rule's module order, each hit runs through ModuleEffectGuard.runAllowingChain.
     */
    private static void effectDamage(RuleContext ctx, ModuleParams p) {
        double value = p.expression("amount", p.number(0, 0.0));
        String operation = p.text("operation", "set").toLowerCase(Locale.ROOT);
        double base = ctx.event() instanceof LivingHurtEvent event ? event.getAmount() : 0.0;
        double amount = switch (operation) {
            case "add" -> base + value;
            case "multiply", "mul" -> base * value;
            default -> value;
        };
        amount *= ctx.efficacyMultiplier();
        if (amount <= 0.0) return;
        float damageAmount = (float) amount;
        String type = p.text("damageType", "minecraft:generic");
        for (Entity entity : ctx.targets()) {
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()) continue;
            // The damage source is built per target because the damage-type registry is read from
            // that target's level.
            Runnable damage = () -> living.m_6469_(damageSource(ctx, living, type), damageAmount);
            if (ctx.rule().moduleOrder.contains("special.allow_chain")) {
                ModuleEffectGuard.runAllowingChain(damage);
            } else {
                damage.run();
            }
        }
    }

    /**
     * Duration defaults to 100 ticks with a floor of 1. The value passed per target is
     * duration/20, at least 1, so 100 ticks gives 5. Each living target then takes damage of
     * max(0.5, efficacy), going through the chain guard when the rule allows chaining.
     */
    private static void effectBlackFlame(RuleContext ctx, ModuleParams p) {
        int duration = Math.max(1, p.timeTicks("duration", 100));
        for (Entity entity : ctx.targets()) {
            if (!(entity instanceof LivingEntity living)) continue;
            living.m_20254_(Math.max(1, duration / 20));
            Runnable damage = () -> living.m_6469_(living.m_269291_().m_269425_(), (float) Math.max(0.5, ctx.efficacyMultiplier()));
            if (ctx.rule().moduleOrder.contains("special.allow_chain")) {
                ModuleEffectGuard.runAllowingChain(damage);
            } else {
                damage.run();
            }
        }
    }

    /**
     * The item defaults to minecraft:diamond, and an unknown id drops nothing. With no targets,
     * the player is the single drop point. Count is at least 1. Each target gets a fresh stack,
     * with the tag value derived for that stack, spawned 0.25 above the target's second
     * coordinate. Targets outside a ServerLevel are skipped.
     */
    private static void effectDrop(RuleContext ctx, ModuleParams p) {
        ResourceLocation id = ResourceLocation.m_135820_(p.text("item", p.text(0, "minecraft:diamond")));
        if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id)) return;
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        int count = Math.max(1, p.integer("count", p.integer(1, 1)));
        CompoundTag itemTag = parseTag(p.text("nbt", ""));
        for (Entity target : ctx.targets().isEmpty() ? List.<Entity>of(ctx.player()) : ctx.targets()) {
            if (!(target.m_9236_() instanceof ServerLevel level)) continue;
            ItemStack stack = new ItemStack(item, count);
            if (itemTag != null) stack.m_41751_(itemTag.m_6426_());
            level.m_7967_(new ItemEntity(level, target.m_20185_(), target.m_20186_() + 0.25, target.m_20189_(), stack));
        }
    }

    /**
     * Spawns count entities of a registered type, spaced evenly on a unit circle around the
     * player. With count 4, the angles 0, 90, 180 and 270 degrees give offsets (1,0), (0,1),
     * (-1,0) and (0,-1) in the first and third coordinates.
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
            if (custom != null) {
                // Pos, Motion, Rotation and UUID are removed before loading, so the NBT template
                // cannot override the placement set below or give every spawn the same UUID.
                CompoundTag copy = custom.m_6426_();
                copy.m_128473_("Pos");
                copy.m_128473_("Motion");
                copy.m_128473_("Rotation");
                copy.m_128473_("UUID");
                entity.m_20258_(copy);
            }
            double angle = i * (Math.PI * 2.0 / Math.max(1, count));
            entity.m_6027_(ctx.player().m_20185_() + Math.cos(angle), ctx.player().m_20186_(), ctx.player().m_20189_() + Math.sin(angle));
            // Tamable animals from a non-hostile summon get the player's UUID and a true flag.
            if (!hostile && entity instanceof TamableAnimal tame) {
                tame.m_21816_(ctx.player().m_20148_());
                tame.m_7105_(true);
            }
            ctx.level().m_7967_(entity);
        }
    }

    /**
     * Unknown enchantment ids do nothing. Level is at least 1, and duration is 0 when the key is
     * absent. Each living target gets a grant recording the level's current long value, the
     * player's UUID and the rule id.
     */
    private static void effectEnchantment(RuleContext ctx, ModuleParams p) {
        ResourceLocation id = ResourceLocation.m_135820_(p.text("enchantment", p.text(0, "")));
        if (id == null || !BuiltInRegistries.f_256876_.m_7804_(id)) return;
        int level = Math.max(1, p.integer("level", p.integer(1, 1)));
        int duration = p.has("duration") ? p.timeTicks("duration", 0) : 0;
        long now = ctx.level().m_46467_();
        for (Entity entity : ctx.targets()) {
            if (entity instanceof LivingEntity living) {
                VirtualEnchantmentState.grant(living, id, level, duration, now,
                        ctx.player().m_20148_(), ctx.rule().id);
            }
        }
    }

    /**
     * Returns null for blank text or any parse exception, so callers treat bad NBT as none.
     */
    private static CompoundTag parseTag(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return TagParser.m_129359_(raw.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks the id up in the damage-type registry of the target's level and credits the player as
     * the source. An unparseable or unregistered id falls back to the source built from the target
     * on the last line.
     */
    private static DamageSource damageSource(RuleContext ctx, LivingEntity target, String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl != null) {
            Registry<DamageType> registry = target.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
            Holder.Reference<DamageType> type = registry.m_203636_(ResourceKey.m_135785_(Registries.f_268580_, rl)).orElse(null);
            if (type != null) return new DamageSource(type, ctx.player());
        }
        return target.m_269291_().m_269264_();
    }

}
