/*
 * Starts the integrated game through the loader and checks what mod setup leaves behind. It looks
 * for the test item in the item registry, six attributes in the zqdnd namespace and three mob
 * effects. It also checks the common config file, the player rule capability, 18 network message
 * types, the three script folders and the zq_dnd command root. It then runs the ability command
 * twice, to show that a valid value is stored as the base value and an out-of-range one leaves it
 * unchanged.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbevan.zqdnd.attribute.DndAbilityAttributes;
import com.ixbevan.zqdnd.engine.PlayerRuleState;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.fml.host.IntegratedHost;

import org.junit.jupiter.api.Test;

/** J1: the mod starts through the loader, the server starts and a player logs in. */
class ModStartTest {
    @Test
    void modStartsAndAbilityCommandWorks() {
        IntegratedHost host = TestGame.start();
        Path game = host.gameDir();
        ServerPlayer player = TestGame.player();
        assertNotNull(player);

        assertTrue(BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation("zq_dnd:test_accessory"))); // ITEM containsKey
        assertEquals(6, BuiltInRegistries.f_256951_.m_6566_().stream() // ATTRIBUTE keySet
                .filter(id -> id.m_135827_().equals("zqdnd")).count()); // getNamespace
        // One of the expected effects is registered under another mod's namespace, so that mod
        // must be loaded alongside.
        for (String effect : new String[]{"abyssalcraft:antimatter", "zq_dnd:wanwu_guiji", "zq_dnd:destruction_immunity"}) {
            assertTrue(BuiltInRegistries.f_256974_.m_7804_(new ResourceLocation(effect)), effect); // MOB_EFFECT
        }
        assertTrue(Files.isRegularFile(game.resolve("config/zq_dnd-common.toml")));
        assertTrue(player.getCapability(PlayerRuleState.CAPABILITY).isPresent());
        assertEquals(18, Network.CHANNEL.messageTypes().size());
        // These folders in the game directory must exist after startup, before any rule files are
        // written to them.
        for (String dir : new String[]{"kubejs/zqd", "kubejs/server_scripts/zq_dnd_ext", "kubejs/client_scripts/zq_dnd_ext"}) {
            assertTrue(Files.isDirectory(game.resolve(dir)), dir);
        }
        assertNotNull(host.server().m_129892_().m_82094_().getRoot().getChild("zq_dnd")); // getCommands, getDispatcher

        AttributeInstance liLiang = player.m_21051_(DndAbilityAttributes.LI_LIANG.get()); // getAttribute
        // The command runs as if typed by a player, and its effect is read back from the
        // attribute's base value.
        host.sendCommand("/zq_dnd ability set li_liang 12");
        assertEquals(12.0, liLiang.m_22115_()); // getBaseValue
        // 300 is rejected rather than clamped, so the base value stays 12.
        host.sendCommand("/zq_dnd ability set li_liang 300");
        assertEquals(12.0, liLiang.m_22115_());
    }
}
