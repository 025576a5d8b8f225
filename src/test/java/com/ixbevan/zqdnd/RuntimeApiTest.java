/*
 * Checks that outside code can run rules through RuleEngineAccess, and that ZqDndExt hooks run
 * around them. Three paper accessories are written, reloaded and carried. Spell, critical-hit and
 * wild triggers are then fired by direct calls from a health of 10, so each rise in health shows
 * which heal ran. Grants are read back from PlayerRuleState, and the finally block removes
 * everything.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixbevan.zqdnd.engine.PlayerRuleState;
import com.ixbevan.zqdnd.engine.RuleContext;
import com.ixbevan.zqdnd.engine.RuleEngineAccess;
import com.ixbevan.zqdnd.engine.ZqDndExt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** J16: RuleEngineAccess runs rules for outside callers; ZqDndExt hooks receive the RuleContext. */
class RuntimeApiTest {
    @Test
    void outsideCallersRunRulesAndHooksSeeTheContext() throws Exception {
        TestGame.start();
        ServerPlayer player = TestGame.player();
        try {
            // The first and third parameters are matched against the first and last spell
            // arguments below. Its heal adds 3.
            RuntimeRules.write("i6b_api", "{\"名字\":\"法术符\",\"物品\":\"minecraft:paper\","
                    + "\"模块顺序\":[\"trigger.spell\",\"effect.heal\"],\"模块参数索引\":{\"0\":[\"irons\",\"\",\"fire\"],\"1\":[\"3\"]}}");
            RuntimeRules.write("i6b_crit", "{\"名字\":\"暴击符\",\"物品\":\"minecraft:paper\","
                    + "\"模块顺序\":[\"trigger.critical_hit\",\"target.self\",\"effect.heal\"],\"模块参数索引\":{\"2\":[\"1\"]}}");
            // The heal is listed before the wild trigger, yet the rule still fires on triggerWild
            // and adds 2.
            RuntimeRules.write("i6b_wild", "{\"名字\":\"荒野符\",\"物品\":\"minecraft:paper\","
                    + "\"模块顺序\":[\"effect.heal\",\"trigger.wild\"],\"模块参数索引\":{\"0\":[\"2\"]}}");
            for (String id : new String[]{"i6b_api", "i6b_crit", "i6b_wild"}) {
                player.m_150109_().m_36054_(RuntimeRules.accessory(id)); // getInventory, add
            }
            List<String> calls = new ArrayList<>();
            // The trigger hook records health before the heal, so it logs 10.0. The effect hook
            // runs after the heal and logs 13.0.
            ZqDndExt.registerTrigger("i6b_api", ctx -> {
                RuleContext context = (RuleContext) ctx;
                assertSame(player, context.player());
                calls.add("trigger " + context.rule().id + " " + context.triggerId() + " " + player.m_21223_()); // getHealth
            });
            ZqDndExt.registerEffect("i6b_api", ctx -> calls.add("effect " + player.m_21223_()));
            player.m_21153_(10.0F); // setHealth

            RuleEngineAccess.triggerSpell(player, "irons", "fireball", "ice"); // other school: no run
            assertEquals(List.of(), calls);
            RuleEngineAccess.triggerSpell(player, "irons", "fireball", "fire");
            assertEquals(List.of("trigger i6b_api trigger.spell 10.0", "effect 13.0"), calls);

            // The zombie is only created, never added to the level. The critical-hit rule targets
            // the player and heals 1, giving 14.
            Zombie zombie = EntityType.f_20501_.m_20615_(player.m_9236_()); // ZOMBIE create, level
            RuleEngineAccess.triggerCriticalHit(player, null, zombie);
            assertEquals(14.0F, player.m_21223_());
            RuleEngineAccess.triggerWild(player, "any");
            assertEquals(16.0F, player.m_21223_());

            RuleEngineAccess.grantCounter(player, "i6b_api", 2);
            RuleEngineAccess.grantReaction(player, "i6b_api", 3);
            assertEquals(2, PlayerRuleState.get(player).get("i6b_api").getResourceCounter());
            assertEquals(3, PlayerRuleState.get(player).get("i6b_api").getReactionCount());
            RuleEngineAccess.grantCounter(player, "i6b_nope", 2); // unknown rule: no state made
            assertNull(PlayerRuleState.get(player).get("i6b_nope"));
        } finally {
            // This runs even after a failed assertion, so no rule file or tagged item is left in
            // the shared game.
            RuntimeRules.clean(player, "i6b_api", "i6b_crit", "i6b_wild");
        }
    }
}
