/*
 * Checks that server-side rule state reaches the client mirror. A cooldown rule with a charge
 * modifier is carried, and counter and reaction values are granted. After 80 ticks the rule has
 * fired and the periodic sync has run, and ClientRuleState must hold each value.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbevan.zqdnd.client.ClientRuleState;
import com.ixbevan.zqdnd.engine.RuleEngineAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.host.IntegratedHost;

import org.junit.jupiter.api.Test;

/** J15: the rule state reaches ClientRuleState through ZqDndStateSync and StateSyncPacket. */
class RuntimeStateSyncTest {
    @Test
    void serverRuleStateReachesTheClient() throws Exception {
        IntegratedHost host = TestGame.start();
        ServerPlayer player = TestGame.player();
        try {
            // The rule uses a 200-tick cooldown, a charge modifier with parameters 2, 3 and set,
            // and a heal of 1.
            RuntimeRules.write("i6b_sync", "{\"名字\":\"同步符\",\"物品\":\"minecraft:paper\","
                    + "\"模块顺序\":[\"trigger.cooldown\",\"modifier.charge\",\"effect.heal\"],"
                    + "\"模块参数索引\":{\"0\":[\"200t\"],\"1\":[\"2\",\"3\",\"set\"],\"2\":[\"1\"]}}");
            player.m_150109_().m_36054_(RuntimeRules.accessory("i6b_sync")); // getInventory, add
            RuleEngineAccess.grantCounter(player, "i6b_sync", 5);
            RuleEngineAccess.grantReaction(player, "i6b_sync", 1);
            host.tick(80); // the rule fires once, then the periodic sync (every 72 ticks) sends it

            ClientRuleState.State state = ClientRuleState.get("i6b_sync");
            assertNotNull(state);
            // Ticks pass between firing and the sync, so the mirrored cooldown lies below 200, but
            // not below 100.
            assertTrue(state.cooldown() > 100 && state.cooldown() <= 200, "cooldown " + state.cooldown());
            assertEquals(5, state.counter());
            assertEquals(1, state.reaction());
            assertEquals(2, state.charge());
            assertEquals(3.0, state.chargeMultiplier());
        } finally {
            RuntimeRules.clean(player, "i6b_sync");
            // Cleanup on the server does not touch the client mirror, so it is emptied here for
            // later tests.
            ClientRuleState.clear();
        }
    }
}
