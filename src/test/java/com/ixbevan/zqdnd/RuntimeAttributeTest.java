/*
 * Checks passive attribute rules, which are applied while the accessory is carried and reapplied
 * at each maintenance pass. The tests tick 73 times to get past one pass. The first test shows
 * that an attribute rule and an attribute effect on the same attribute merge into one modifier,
 * and that the modifier is removed once nothing carries the rule. The second fixes the stage order
 * regardless of module order. It also shows that convert cycles are refused at load, and that the
 * pipeline still ends when a cyclic rule is refreshed directly.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ixbevan.zqdnd.engine.AttributeManager;
import com.ixbevan.zqdnd.engine.RuleRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.fml.host.IntegratedHost;

import org.junit.jupiter.api.Test;

/** J14: passive attribute rules, applied as one modifier per attribute while carried. */
class RuntimeAttributeTest {
    private static final String LUCK = "minecraft:generic.luck";
    private static final String TOUGHNESS = "minecraft:generic.armor_toughness";
    private static final String KNOCKBACK = "minecraft:generic.attack_knockback";
    private static final String ARMOR = "minecraft:generic.armor";

    /**
     * Resolves the id through the built-in attribute registry and returns the player's instance of
     * that attribute.
     */
    private static AttributeInstance attribute(ServerPlayer player, String id) {
        return player.m_21051_(BuiltInRegistries.f_256951_.m_7745_(new ResourceLocation(id))); // getAttribute, ATTRIBUTE get
    }

    @Test
    void attributeRulesApplyWhileCarriedAndComeOffWhenNot() throws Exception {
        IntegratedHost host = TestGame.start();
        ServerPlayer player = TestGame.player();
        AttributeInstance luck = attribute(player, LUCK);
        try {
            // Module 0 adds 3 as a rule and module 1 adds 2 as an effect, so a base luck of 0 ends
            // at 5.
            RuntimeRules.write("i6b_attr", "{\"名字\":\"幸运符\",\"物品\":\"minecraft:paper\","
                    + "\"模块顺序\":[\"attribute_rule.add\",\"effect.attribute_add\"],"
                    + "\"模块参数索引\":{\"0\":[\"" + LUCK + "\",\"3\"],\"1\":[\"" + LUCK + "\",\"2\"]}}");
            player.m_150109_().m_36054_(RuntimeRules.accessory("i6b_attr")); // getInventory, add
            host.tick(73);
            assertEquals(5.0, luck.m_22135_()); // getValue
            assertEquals(1, luck.m_22122_().size()); // getModifiers: one for both modules

            // Clearing the inventory alone changes nothing at once; the next maintenance pass
            // removes the modifier.
            player.m_150109_().m_6211_(); // clearContent
            host.tick(73);
            assertEquals(0.0, luck.m_22135_());
            assertTrue(luck.m_22122_().isEmpty());
        } finally {
            RuntimeRules.clean(player, "i6b_attr");
        }
    }

    /**
     * Add/fixed/attribute_add, then multiply/divide, then convert (chained), then
     * minimum/maximum/clamp, whatever the module order. Convert cycles, even across rules, are
     * refused at load; a cyclic rule reaching the pipeline anyway still ends.
     */
    @Test
    void stagesRunInOrderAndConvertCyclesAreStopped() throws Exception {
        IntegratedHost host = TestGame.start();
        ServerPlayer player = TestGame.player();
        try {
            // The modules are deliberately listed out of stage order. Index 7 is a clamp whose
            // bounds are given reversed (3, then 1). Index 8 is the efficacy multiplier of 2 for
            // the attribute_add at index 9.
            RuntimeRules.write("i6b_stage", "{\"名字\":\"阶段符\",\"物品\":\"minecraft:paper\",\"模块顺序\":["
                    + "\"attribute_rule.multiply\",\"attribute_rule.add\",\"attribute_rule.maximum\","
                    + "\"attribute_rule.convert\",\"attribute_rule.convert\",\"attribute_rule.fixed\","
                    + "\"attribute_rule.divide\",\"attribute_rule.clamp\",\"modifier.efficacy\",\"effect.attribute_add\"],"
                    + "\"模块参数索引\":{"
                    + "\"0\":[\"" + LUCK + "\",\"2\"],\"1\":[\"" + LUCK + "\",\"3\"],\"2\":[\"" + TOUGHNESS + "\",\"6.5\"],"
                    + "\"3\":[\"" + LUCK + "\",\"" + TOUGHNESS + "\",\"0.5\",\"add\"],"
                    + "\"4\":[\"" + TOUGHNESS + "\",\"" + KNOCKBACK + "\",\"0.1\",\"add\"],"
                    + "\"5\":[\"" + TOUGHNESS + "\",\"4\"],\"6\":[\"" + TOUGHNESS + "\",\"0\"],"
                    + "\"7\":[\"" + ARMOR + "\",\"3\",\"1\"],\"8\":[\"2\"],\"9\":[\"" + ARMOR + "\",\"2\"]}}");
            player.m_150109_().m_36054_(RuntimeRules.accessory("i6b_stage")); // getInventory, add
            host.tick(73);
            assertEquals(6.0, attribute(player, LUCK).m_22135_(), 1e-9); // getValue: (0 + 3) * 2
            // fixed 4, divide by 0 ignored, + luck 6 * 0.5 = 7, then at most 6.5
            assertEquals(6.5, attribute(player, TOUGHNESS).m_22135_(), 1e-9);
            // the chain sees toughness after its convert (7) but before its maximum
            assertEquals(0.7, attribute(player, KNOCKBACK).m_22135_(), 1e-9);
            // attribute_add 2 at efficacy 2 = 4, clamp with reversed bounds 3..1 → 3
            assertEquals(3.0, attribute(player, ARMOR).m_22135_(), 1e-9);
            // A random id keeps this modifier apart from the rule's own. It is removed afterwards
            // so the final empty check holds.
            UUID other = UUID.randomUUID();
            attribute(player, ARMOR).m_22118_(new AttributeModifier(other, "other source", 2.0, AttributeModifier.Operation.ADDITION)); // addTransientModifier
            // After the next pass the rule's modifier is recomputed against the extra +2, and the
            // armor still reads 3.
            host.tick(73);
            assertEquals(3.0, attribute(player, ARMOR).m_22135_(), 1e-9, "the clamp holds against another source's modifier");
            attribute(player, ARMOR).m_22120_(other); // removeModifier

            // Two add stages followed by converts in both directions: luck feeds toughness at 0.5
            // and toughness feeds luck at 0.1.
            String cycle = "{\"名字\":\"循环\",\"物品\":\"minecraft:paper\",\"模块顺序\":[\"attribute_rule.add\","
                    + "\"attribute_rule.add\",\"attribute_rule.convert\",\"attribute_rule.convert\"],\"模块参数索引\":{"
                    + "\"0\":[\"" + LUCK + "\",\"10\"],\"1\":[\"" + TOUGHNESS + "\",\"2\"],"
                    + "\"2\":[\"" + LUCK + "\",\"" + TOUGHNESS + "\",\"0.5\"],\"3\":[\"" + TOUGHNESS + "\",\"" + LUCK + "\",\"0.1\"]}}";
            RuntimeRules.write("i6b_cycle", cycle);
            // Loading fails, so the id has no entry and the first recorded error names the cycle.
            assertNull(RuleRegistry.get("i6b_cycle"));
            assertTrue(RuleRegistry.errors().get("i6b_cycle").get(0).startsWith("属性转换存在循环依赖"));
            assertNull(RuleRegistry.get("i6b_stage")); // its luck → toughness closes a cycle with i6b_cycle

            // the pipeline's own guard: each side of the cycle sees the other once
            player.m_150109_().m_36054_(RuntimeRules.accessory("i6b_cycle"));
            // The registry refused the rule, so it is parsed straight from the JSON and handed to
            // refresh, bypassing the load check.
            AttributeManager.refresh(player, List.of(RuleParser.parse("i6b_cycle", JsonParser.parseString(cycle).getAsJsonObject())));
            // Toughness first becomes 2 + 10 × 0.5 = 7. Luck then takes 7 × 0.1 once, giving 10.7,
            // and the chain goes no further.
            assertEquals(10.0 + (2.0 + 10.0 * 0.5) * 0.1, attribute(player, LUCK).m_22135_(), 1e-9);
            assertEquals(2.0 + 10.0 * 0.5, attribute(player, TOUGHNESS).m_22135_(), 1e-9);
        } finally {
            RuntimeRules.clean(player, "i6b_stage", "i6b_cycle");
        }
        // Runs after cleanup and the extra ticks; any modifier left behind by either rule would
        // fail here.
        for (String id : new String[]{LUCK, TOUGHNESS, KNOCKBACK, ARMOR}) {
            assertTrue(attribute(player, id).m_22122_().isEmpty(), id); // getModifiers
        }
    }
}
