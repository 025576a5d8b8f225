package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.host.IntegratedHost;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** J13: a rule with trigger.key → the client polls that key → KeyTriggerPacket → the rule runs. */
class RuntimeKeyTest {
    private static final int KEY_G = GLFW.GLFW_KEY_A + 6;

    @Test
    void pressedRuleKeyRunsTheRuleOncePerPress() throws Exception {
        IntegratedHost host = TestGame.start();
        ServerPlayer player = TestGame.player();
        try {
            RuntimeRules.write("i6b_key", "{\"名字\":\"按键戒指\",\"物品\":\"minecraft:paper\","
                    + "\"模块顺序\":[\"trigger.key\",\"effect.heal\"],\"模块参数索引\":{\"0\":[\"g\"],\"1\":[\"4\"]}}");
            player.m_150109_().m_36054_(RuntimeRules.accessory("i6b_key")); // getInventory, add
            RuntimeRules.write("i6b_shift", "{\"名字\":\"换挡戒指\",\"物品\":\"minecraft:paper\","
                    + "\"模块顺序\":[\"trigger.key\",\"effect.heal\"],\"模块参数索引\":{\"0\":[\"key.keyboard.left.shift\"],\"1\":[\"1\"]}}");
            player.m_150109_().m_36054_(RuntimeRules.accessory("i6b_shift"));
            Network.CHANNEL.sendToServer(new Network.RequestRulesPacket()); // the client mirrors the rules
            player.m_21153_(10.0F); // setHealth

            host.pressKey(KEY_G);
            assertEquals(14.0F, player.m_21223_()); // getHealth
            host.pressKey(GLFW.GLFW_KEY_A + 7); // H: no rule
            assertEquals(14.0F, player.m_21223_());

            GLFW.setKeyDown(KEY_G, true); // held for three ticks: one press
            host.tick(3);
            GLFW.setKeyDown(KEY_G, false);
            assertEquals(18.0F, player.m_21223_());
            host.pressKey(GLFW.GLFW_KEY_LEFT_SHIFT); // a multi-word key in the keyboard id form
            assertEquals(19.0F, player.m_21223_());
        } finally {
            RuntimeRules.clean(player, "i6b_key", "i6b_shift");
            Network.CHANNEL.sendToServer(new Network.RequestRulesPacket());
        }
    }
}
