/*
 * Rebuilds a player's attribute modifiers from the active rules through a staged pipeline. A rule
 * is active when AccessoryChecker reports it for the player and it has attribute modules. A
 * signature built from the rule generation, the rule definitions and the current attribute values
 * decides whether anything is recomputed. A rebuild removes the previous pipeline modifiers and
 * reads each referenced attribute's value. It then runs set and add modules, multiply and divide
 * modules, conversions between attributes, and bounding and expression modules in that order, and
 * finally adds one ADDITION modifier per changed attribute. Per-player state lives in two static
 * maps keyed by UUID that clear empties.
 */
package com.ixbevan.zqdnd.engine;

import com.ixbevan.zqdnd.Rule;
import com.ixbevan.zqdnd.attribute.DndAbilityMappingManager;
import com.ixbevan.zqdnd.engine.module.AttributeRuleModule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class AttributeManager {
    /**
     * Attribute ids that currently carry this pipeline's modifier for each player, so the next
     * rebuild or clear removes exactly those.
     */
    private static final Map<UUID, Set<String>> USED_ATTRIBUTES = new HashMap<>();
    /**
     * Signature stored after the last rebuild; an identical signature on a later call skips the
     * rebuild.
     */
    private static final Map<UUID, String> LAST_SIGNATURE = new HashMap<>();

    private final ServerPlayer player;

    public AttributeManager(ServerPlayer player) { this.player = player; }

    public static void refresh(ServerPlayer player, Iterable<Rule> rules) {
        if (player == null) return;
        new AttributeManager(player).rebuildIfNeeded(rules);
    }

    /**
     * Unlike refresh, this first invalidates AccessoryChecker for the player and refreshes it
     * against the rules, so accessory changes are counted before the signature is compared.
     */
    public static void refreshNow(ServerPlayer player, Iterable<Rule> rules) {
        if (player == null) return;
        AccessoryChecker.invalidate(player);
        AccessoryChecker.refreshAll(player, rules);
        new AttributeManager(player).rebuildIfNeeded(rules);
    }

    public static void tick(ServerPlayer player, Iterable<Rule> rules) { refresh(player, rules); }

    private void rebuildIfNeeded(Iterable<Rule> rules) {
        List<Rule> active = new ArrayList<>();
        for (Rule rule : rules) {
            if (AccessoryChecker.has(player, rule) && hasAttributeModules(rule)) active.add(rule);
        }
        String signature = signature(active, RuleRegistry.generation());
        UUID playerId = player.m_20148_();
        String previousSignature = LAST_SIGNATURE.get(playerId);
        // Equal means the same rule generation, the same active rules and parameters, and the same
        // attribute values, so nothing needs recomputing.
        if (signature.equals(previousSignature)) {
            return;
        }
        rebuild(active);
        // Taken again after the rebuild, so the values it reads include the pipeline's own modifiers.
        LAST_SIGNATURE.put(playerId, signature(active, RuleRegistry.generation()));
    }

    /**
     * Removes the modifier from every recorded attribute. It also forgets the signature, so the
     * next refresh always rebuilds, and clears the ability mapping state too.
     */
    public static void clear(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.m_20148_();
        Set<String> used = USED_ATTRIBUTES.remove(id);
        if (used != null) {
            AttributeManager manager = new AttributeManager(player);
            for (String attribute : used) manager.removeAggregateModifier(attribute);
        }
        LAST_SIGNATURE.remove(id);
        DndAbilityMappingManager.clear(player);
    }

    /**
     * Both rebuild with just the given rule, replacing every pipeline modifier from earlier
     * rebuilds, and leave the stored signature untouched.
     */
    public void applyRule(Rule rule) { rebuild(List.of(rule)); }
    public void applyAddition(int index, Rule rule) { rebuild(List.of(rule)); }

    private void rebuild(List<Rule> active) {
        UUID playerId = player.m_20148_();
        // Old modifiers are removed before the base values are read, so base excludes the
        // pipeline's own delta; otherwise each rebuild would add its delta on top of the last one.
        Set<String> previous = USED_ATTRIBUTES.getOrDefault(playerId, Set.of());
        for (String attribute : previous) removeAggregateModifier(attribute);
        USED_ATTRIBUTES.put(playerId, new LinkedHashSet<>());
        // No active rules leaves no pipeline modifiers and an empty used set.
        if (active.isEmpty()) return;

        LinkedHashSet<String> attributeIds = new LinkedHashSet<>();
        for (Rule rule : active) collectAttributes(rule, attributeIds);
        Map<String, Double> base = new LinkedHashMap<>();
        for (String id : attributeIds) {
            AttributeInstance instance = get(id);
            // Ids with no registered attribute or no instance on the player get no base value and
            // so never reach the later stages as known attributes.
            if (instance != null) base.put(id, instance.m_22135_());
        }

        Map<String, Double> preConvert = new LinkedHashMap<>(base);
        // Set and add modules of all rules run before any multiply or divide module, so a rule's
        // multiply always sees the added value even if it is listed first; within a stage, rules
        // run in active order and modules in moduleOrder.
        applyStage(active, preConvert, Set.of("attribute_rule.fixed", "attribute_rule.override",
                "attribute_rule.add", "attribute_rule.subtract", "effect.attribute_add"));
        applyStage(active, preConvert, Set.of("attribute_rule.multiply", "attribute_rule.divide"));

        // Conversions are grouped by target; one is dropped when its source or target is blank or
        // has no pre-convert value, while the factor defaults to 1.0 and the operation defaults to
        // lowercase "add".
        Map<String, List<Conversion>> incoming = new LinkedHashMap<>();
        for (Rule rule : active) for (int i = 0; i < rule.moduleOrder.size(); i++) {
            String id = canonical(rule.moduleOrder.get(i));
            if (!"attribute_rule.convert".equals(id)) continue;
            RuleContext ctx = context(rule);
            ModuleParams params = new ModuleParams(rule, id, ctx, i);
            String source = params.text("source", params.text(0, ""));
            String target = params.text("target", params.text(1, ""));
            if (source.isBlank() || target.isBlank()) continue;
            if (!preConvert.containsKey(source) || !preConvert.containsKey(target)) continue;
            double factor = params.expression("value", 1.0);
            String operation = params.text("operation", "add").toLowerCase(Locale.ROOT);
            incoming.computeIfAbsent(target, key -> new ArrayList<>()).add(new Conversion(source, factor, operation));
        }

        Map<String, Double> converted = new HashMap<>();
        // The shared cache means each attribute is resolved once even when several targets draw on
        // it; each top-level call starts with an empty visiting path.
        for (String id : attributeIds) converted.put(id, resolveConverted(id, preConvert, incoming, converted, new LinkedHashSet<>()));
        Map<String, Double> finalValues = new LinkedHashMap<>(converted);
        // Bounds and expressions run last, on post-conversion values, so they constrain the final
        // result.
        applyStage(active, finalValues, Set.of("attribute_rule.minimum", "attribute_rule.maximum",
                "attribute_rule.clamp", "attribute_rule.expression"));

        for (Map.Entry<String, Double> entry : finalValues.entrySet()) {
            AttributeInstance instance = get(entry.getKey());
            if (instance == null) continue;
            // The delta is taken against the value read at the start; for example, base 20 and
            // final 26 give a +6 modifier, while deltas within 1e-9 add nothing and leave the
            // attribute unrecorded.
            double delta = entry.getValue() - base.getOrDefault(entry.getKey(), instance.m_22135_());
            if (Math.abs(delta) <= 1.0e-9) continue;
            UUID modifierId = aggregateModifierId(entry.getKey());
            // The used set for this player was created at the start of rebuild, so get never
            // returns null here.
            instance.m_22118_(new AttributeModifier(modifierId, "ZQ DND Pipeline", delta,
                    AttributeModifier.Operation.ADDITION));
            USED_ATTRIBUTES.get(playerId).add(entry.getKey());
        }
    }

    /**
     * Runs the listed module ids across all rules in order, mutating values in place; ids without
     * a registered executor are skipped, and each module gets a fresh context and parameters.
     */
    private void applyStage(List<Rule> active, Map<String, Double> values, Set<String> ids) {
        for (Rule rule : active) for (int i = 0; i < rule.moduleOrder.size(); i++) {
            String id = canonical(rule.moduleOrder.get(i));
            if (!ids.contains(id)) continue;
            AttributeRuleModule executor = ModuleExecutors.ATTRIBUTE_RULES.get(id);
            if (executor == null) continue;
            RuleContext ctx = context(rule);
            ModuleParams params = new ModuleParams(rule, id, ctx, i);
            executor.apply(ctx, params, new AttributeRuleValues(values, ctx, params));
        }
    }

    /**
     * Starts from the pre-convert value and applies each incoming conversion in collection order,
     * adding source*factor or multiplying by it; for target 10 and source 4 at factor 0.5, add
     * gives 12 and multiply gives 20. An id already on the current path returns its pre-convert
     * value, which ends cycles such as A to B to A, and the path is copied per edge so sibling
     * branches do not see each other.
     */
    private double resolveConverted(String id, Map<String, Double> base, Map<String, List<Conversion>> incoming,
                                    Map<String, Double> cache, Set<String> visiting) {
        Double old = cache.get(id);
        if (old != null) return old;
        if (!visiting.add(id)) return base.getOrDefault(id, 0.0D);
        double value = base.getOrDefault(id, 0.0D);
        List<Conversion> edges = incoming.get(id);
        if (edges != null) for (Conversion edge : edges) {
            double source = resolveConverted(edge.source(), base, incoming, cache, new LinkedHashSet<>(visiting));
            double contribution = source * edge.factor();
            if ("multiply".equals(edge.operation())) value *= contribution;
            else value += contribution;
        }
        visiting.remove(id);
        cache.put(id, value);
        return value;
    }

    /**
     * Convert modules contribute both source and target; the other listed modules contribute their
     * "attribute" parameter, which for effect.attribute_add defaults to rule.addAttribute when
     * that is set and otherwise to positional parameter 0.
     */
    private void collectAttributes(Rule rule, Set<String> result) {
        for (int i = 0; i < rule.moduleOrder.size(); i++) {
            String id = canonical(rule.moduleOrder.get(i));
            ModuleParams params = new ModuleParams(rule, id, context(rule), i);
            if ("attribute_rule.convert".equals(id)) {
                String source = params.text("source", params.text(0, ""));
                String target = params.text("target", params.text(1, ""));
                if (!source.isBlank()) result.add(source);
                if (!target.isBlank()) result.add(target);
            } else if (id.startsWith("attribute_rule.") || "effect.attribute_add".equals(id)
                    || "effect.temporary_attribute".equals(id)
                    || "effect.temporary_attribute_multiply_total".equals(id)
                    || "effect.attribute_consume".equals(id)) {
                String attr = params.text("attribute", id.equals("effect.attribute_add") && rule.addAttribute != null
                        ? rule.addAttribute : params.text(0, ""));
                if (!attr.isBlank()) result.add(attr);
            }
        }
    }

    /**
     * Only attribute_rule.* modules and effect.attribute_add count, so a rule whose only attribute
     * modules are temporary or consume effects is never active here.
     */
    private boolean hasAttributeModules(Rule rule) {
        for (String raw : rule.moduleOrder) {
            String id = canonical(raw);
            if (id.startsWith("attribute_rule.") || "effect.attribute_add".equals(id)) return true;
        }
        return false;
    }

    private void removeAggregateModifier(String attributeId) {
        AttributeInstance instance = get(attributeId);
        if (instance != null) instance.m_22120_(aggregateModifierId(attributeId));
    }

    /**
     * Returns null when the id does not parse, is not in the attribute registry, or has no
     * instance on the player; a null id is treated as an empty string.
     */
    private AttributeInstance get(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id == null ? "" : id);
        if (rl == null || !BuiltInRegistries.f_256951_.m_7804_(rl)) return null;
        return player.m_21051_(BuiltInRegistries.f_256951_.m_7745_(rl));
    }
    /**
     * A name-based UUID from a fixed prefix plus the attribute id, so the same attribute gets the
     * same modifier id on every rebuild and across restarts.
     */
    private static UUID aggregateModifierId(String attributeId) {
        return UUID.nameUUIDFromBytes(("zq_dnd:pipeline:" + attributeId).getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Built fresh on each call, taking the rule's per-player state from PlayerRuleState and
     * creating it if absent.
     */
    private RuleContext context(Rule rule) {
        PlayerRuleState state = PlayerRuleState.get(player);
        return new RuleContext(player, player.m_9236_(), rule, state.getOrCreate(rule), null, "attribute", null, player);
    }

    /**
     * Joins the generation with each active rule's id, module order and parameter map, plus the
     * current values of attributes its modules name and of convert sources, giving a string such
     * as "7|ruleA:[...]:{...}|minecraft:generic.max_health#value=26.0".
     */
    private String signature(List<Rule> active, long generation) {
        StringBuilder builder = new StringBuilder(Long.toString(generation));
        for (Rule rule : active) {
            builder.append('|').append(rule.id).append(':').append(rule.moduleOrder).append(':')
                .append(rule.moduleParamsByIndex);
            for (int i = 0; i < rule.moduleOrder.size(); i++) {
                String id = canonical(rule.moduleOrder.get(i));
                if (!id.startsWith("attribute_rule.") && !"effect.attribute_add".equals(id)) continue;
                ModuleParams params = new ModuleParams(rule, id, context(rule), i);
                // Include current values so a change of an attribute's base or of another source's
                // modifiers triggers a rebuild.
                String attr = params.text("attribute", id.equals("effect.attribute_add") && rule.addAttribute != null
                        ? rule.addAttribute : params.text(0, ""));
                AttributeInstance instance = get(attr);
                if (instance != null) builder.append('|').append(attr).append("#value=")
                        .append(instance.m_22135_());
                if ("attribute_rule.convert".equals(id)) {
                    String source = params.text("source", params.text(0, ""));
                    AttributeInstance sourceInstance = get(source);
                    if (sourceInstance != null) builder.append('|').append(source).append("#value=")
                            .append(sourceInstance.m_22135_());
                }
            }
        }
        return builder.toString();
    }

    /**
     * One incoming conversion edge for a target attribute.
     */
    private record Conversion(String source, double factor, String operation) {}
    /**
     * Maps the bare id "attribute_add" to "effect.attribute_add" and leaves every other id
     * unchanged.
     */
    private static String canonical(String id) { return "attribute_add".equals(id) ? "effect.attribute_add" : id; }
}
