/*
 * Tests the pieces rule runs are built from. These are the expression evaluator, parsing of module
 * parameters into numbers, ticks and fractions, and the nested chain permit held by
 * ModuleEffectGuard. The tests also cover condition trees and flat condition chains, and the
 * cooldown, count, probability and kill gates that decide whether a rule runs. The rule-driven
 * tests write rules, reload, then tick or hurt and check whether the effect appeared.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbevan.zqdnd.engine.ExpressionEvaluator;
import com.ixbevan.zqdnd.engine.ModuleEffectGuard;
import com.ixbevan.zqdnd.engine.ModuleParams;
import com.ixbevan.zqdnd.engine.PlayerRuleState;
import com.ixbevan.zqdnd.engine.RuleContext;
import com.ixbevan.zqdnd.engine.RuleRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the rule runs rest on: expressions, parameter parsing, condition trees, resources. */
class EngineLogicTest {
    @AfterEach
    void tearDown() {
        EngineRules.clear();
    }

    @Test
    void expressionsFollowPrecedenceAndFailSoftly() {
        // Variables are looked up by name; only zq_health is defined here, as 12.
        Map<String, Double> vars = Map.of("zq_health", 12.0);
        assertEquals(7.0, ExpressionEvaluator.evaluate("1 + 2 * 3", vars));
        // A doubled unary minus gives 2, and 2 - 6 gives -4.
        assertEquals(-4.0, ExpressionEvaluator.evaluate("--2 - 6", vars));
        assertEquals(6.0, ExpressionEvaluator.evaluate("zq_health * 0.5", vars));
        // Comparisons and logic yield 1 or 0, and && binds tighter than ||: (1 && 1) || 0 is 1.
        assertEquals(1.0, ExpressionEvaluator.evaluate("zq_health >= 12 && 1 < 2 || 0", vars));
        // 0.1 + 0.2 is not exactly 0.3 as doubles, so == here cannot be an exact double
        // comparison.
        assertEquals(1.0, ExpressionEvaluator.evaluate("0.1 + 0.2 == 0.3", vars));
        // max gives 3, min() with no arguments gives 0 and floor(0.9) gives 0, for a sum of 3.
        assertEquals(3.0, ExpressionEvaluator.evaluate("max(1, 3, 2) + min() + floor(0.9)", vars));
        // 7 % 5 is 2, and 5 / 0 is taken as 0, so the sum is 2.
        assertEquals(2.0, ExpressionEvaluator.evaluate("7 % 5 + 5 / 0", vars), "division by zero gives 0");
        // Parse failures, including unknown functions, give 0 instead of throwing.
        assertEquals(0.0, ExpressionEvaluator.evaluate("1 2", vars), "trailing text is an error");
        assertEquals(0.0, ExpressionEvaluator.evaluate("nope(1)", vars));
    }

    @Test
    void moduleParamsParseNumbersTimesAndPercents() {
        ServerPlayer player = TestGame.player();
        // Only a rule and its context are needed, so the rule holds just a carry trigger on a
        // stick.
        EngineRules.write("i6_params", "minecraft:stick", "", "trigger.carry");
        EngineRules.reload();
        Rule rule = RuleRegistry.get("i6_params");
        // The context takes this rule's stored state for the player; the null arguments leave its
        // other fields unset.
        RuleContext ctx = new RuleContext(player, player.m_9236_(), rule, PlayerRuleState.get(player).getOrCreate(rule),
                null, "trigger.carry", null, null);
        // Parameters are read by name with a default; for effect.buff the positions are effect,
        // level and duration.
        ModuleParams p = new ModuleParams(rule, "effect.buff", ctx,
                List.of("minecraft:speed", "zq_health / 4", "1.5s"));
        assertEquals("minecraft:speed", p.text("effect", "x"));
        assertEquals(5, p.integer("level", 1), "zq_health 20 / 4");
        // 1.5s is 1.5 x 20 = 30 ticks.
        assertEquals(30, p.timeTicks("duration", 1));
        ModuleParams t = new ModuleParams(rule, "effect.buff", ctx, List.of("", "2.5", "500ms"));
        // 2.5 rounds to 3, and 500ms is 0.5 x 20 = 10 ticks.
        assertEquals(3, t.integer("level", 1));
        assertEquals(10, t.timeTicks("duration", 1));
        // 2.5t is not taken as ticks, and the default 7 comes back.
        assertEquals(7, new ModuleParams(rule, "effect.buff", ctx, List.of("", "", "2.5t")).timeTicks("duration", 7));
        // "25%" and a bare "50" both become fractions, 0.25 and 0.5; "x%" cannot be read and
        // returns the default 0.9.
        ModuleParams pct = new ModuleParams(rule, "modifier.probability", ctx, List.of("25%"));
        assertEquals(0.25, pct.percent("probability", 1.0));
        assertEquals(0.5, new ModuleParams(rule, "modifier.probability", ctx, List.of("50")).percent("probability", 1.0));
        assertEquals(0.9, new ModuleParams(rule, "modifier.probability", ctx, List.of("x%")).percent("probability", 0.9));
    }

    @Test
    void nestedChainPermitsLeaveTheOuterOneOpen() {
        // Permits nest: the inner run consumes its own permit, the outer one stays unused until
        // consumed, and none is left once both runs end.
        ModuleEffectGuard.runAllowingChain(() -> {
            ModuleEffectGuard.runAllowingChain(() -> assertTrue(ModuleEffectGuard.consumeChainToken()));
            assertTrue(ModuleEffectGuard.consumeChainToken(), "the outer action's permit is unused");
        });
        assertFalse(ModuleEffectGuard.consumeChainToken());
    }

    @Test
    void conditionTreesAndFlatChainsDecideTheRun() {
        ServerPlayer player = TestGame.player();
        player.m_150109_().f_35974_.set(8, new ItemStack(EngineRules.item("minecraft:book")));
        // tree: (health >= 10 AND NOT glowing) OR weather thunder
        EngineRules.write("i6_tree", "minecraft:book", "\"获得方式\":\"auto\",\"条件树\":{\"op\":\"OR\",\"children\":["
                + "{\"op\":\"AND\",\"children\":[{\"module\":\"condition.health\",\"params\":[\">=10\"]},"
                + "{\"op\":\"NOT\",\"child\":{\"module\":\"condition.status\",\"params\":[\"minecraft:glowing\"]}}]},"
                + "{\"module\":\"condition.weather\",\"params\":[\"thunder\"]}]}",
                "trigger.carry", "effect.buff|minecraft:speed|1|1t");
        // flat: health >= 10, or, glowing -- then NOT raining: (A || B) && !C
        EngineRules.auto("i6_flat", "trigger.carry", "condition.health|>=10", "condition.or",
                "condition.status|minecraft:glowing", "condition.not", "condition.weather|rain",
                "effect.buff|minecraft:strength|1|1t");
        EngineRules.reload();
        // Two ticks let the carry rules run; with health at or above 10, no glowing and clear
        // weather, both the tree and the flat chain hold.
        TestGame.start().tick(2);
        assertTrue(player.m_21023_(MobEffects.f_19596_) && player.m_21023_(MobEffects.f_19600_));

        // With effects removed, glowing added and health at 5, the tree's AND fails on both of its
        // parts, while the flat chain's OR holds through glowing.
        player.m_21219_();
        player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(MobEffects.f_19619_, 200, 0));
        player.m_21153_(5.0F);
        TestGame.start().tick(2);
        assertFalse(player.m_21023_(MobEffects.f_19596_), "neither branch of the tree holds");
        assertTrue(player.m_21023_(MobEffects.f_19600_), "glowing satisfies the OR of the flat chain");
        // The first flag turns rain on, which fails the flat chain's NOT; health 5 and glowing
        // still fail the tree.
        player.m_9236_().setWeather(true, false);
        try {
            player.m_21195_(MobEffects.f_19600_); // removeEffect(DAMAGE_BOOST); glowing stays
            TestGame.start().tick(2);
            assertFalse(player.m_21023_(MobEffects.f_19600_), "NOT rain fails");
            assertFalse(player.m_21023_(MobEffects.f_19596_));
            // Thunder as well: the tree's second branch holds on its own.
            player.m_9236_().setWeather(true, true);
            TestGame.start().tick(2);
            assertTrue(player.m_21023_(MobEffects.f_19596_), "thunder satisfies the tree's OR");
        } finally {
            player.m_9236_().setWeather(false, false);
        }
    }

    @Test
    void resourcesAndModifiersGateTheRun() {
        ServerPlayer player = TestGame.player();
        player.m_150109_().f_35974_.set(8, new ItemStack(EngineRules.item("minecraft:book")));
        EngineRules.auto("i6_cd", "trigger.attack", "resource.cooldown|3t", "target.self", "effect.heal|1");
        // The count modifier runs ignite on every third hit, which is hits 3 and 6 (i = 2 and 5).
        EngineRules.auto("i6_count", "trigger.attack", "modifier.count|3|every", "target.current_attack",
                "effect.ignite|1s");
        EngineRules.auto("i6_never", "trigger.attack", "modifier.probability|0%", "target.current_attack",
                "effect.status|minecraft:glowing|1|5s");
        // Each run spends one stored kill, so weakness can only appear after the player has killed
        // something.
        EngineRules.auto("i6_kill", "trigger.attack", "resource.kill|1|", "target.current_attack",
                "effect.debuff|minecraft:weakness|1|5s");
        EngineRules.reload();
        player.m_21153_(10.0F);
        float[] health = new float[6];
        Zombie zombie = EngineRules.zombie(1);
        // Six hits, one per tick; fire is cleared before each so that only this hit's count rule
        // can show.
        for (int i = 0; i < 6; i++) {
            TestGame.start().tick();
            zombie.m_20095_(); // clearFire
            EngineRules.hurt(zombie, player.m_269291_().m_269075_(player), 0.5F);
            health[i] = player.m_21223_();
            if (i == 2 || i == 5) assertTrue(zombie.m_6060_(), "every third hit, hit " + (i + 1));
            else assertFalse(zombie.m_6060_(), "hit " + (i + 1));
        }
        // cooldown 3t, one hit a tick, each tick counting it down first: hits 1 and 4 heal
        assertEquals(11.0F, health[0]);
        assertEquals(11.0F, health[2]);
        assertEquals(12.0F, health[3]);
        assertEquals(12.0F, health[5]);
        assertFalse(zombie.m_21023_(MobEffects.f_19619_), "0% never runs");
        assertFalse(zombie.m_21023_(MobEffects.f_19613_), "no kill yet");
        // 100 damage kills the second zombie, which stores one kill for the player.
        EngineRules.hurt(EngineRules.zombie(2), player.m_269291_().m_269075_(player), 100);
        TestGame.start().tick();
        EngineRules.hurt(zombie, player.m_269291_().m_269075_(player), 0.5F);
        assertTrue(zombie.m_21023_(MobEffects.f_19613_), "a kill is spent");
        // Effects are stripped so that weakness after the next hit can only come from a new run.
        zombie.m_21219_();
        TestGame.start().tick();
        EngineRules.hurt(zombie, player.m_269291_().m_269075_(player), 0.5F);
        assertFalse(zombie.m_21023_(MobEffects.f_19613_), "the kill was consumed");
    }
}
