package com.ixbevan.zqdnd;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Rule files of the issue-6b tests (ids "i6b_…") in the shared game, and their cleanup. */
final class RuntimeRules {
    private RuntimeRules() {
    }

    /** Writes kubejs/zqd/<id>.zqd and reloads the rules. */
    static void write(String id, String json) throws Exception {
        Files.createDirectories(ZqDnd.getRuleDir());
        Files.writeString(ZqDnd.getRuleDir().resolve(id + ".zqd"), json, StandardCharsets.UTF_8);
        ZqDnd.reloadRules();
    }

    /** A paper stack carrying the rule's accessory tag. */
    static ItemStack accessory(String id) {
        ItemStack stack = new ItemStack(Items.f_42516_); // PAPER
        ZqDnd.tag(stack, id);
        return stack;
    }

    /**
     * Deletes the rules with their generated scripts, reloads, clears the inventory, heals, and
     * ticks past the next attribute maintenance (72 ticks) so attribute modifiers of the rules are taken off.
     */
    static void clean(ServerPlayer player, String... ids) throws Exception {
        for (String id : ids) {
            Files.deleteIfExists(ZqDnd.getRuleDir().resolve(id + ".zqd"));
            ZqDnd.deleteGeneratedArtifacts(id);
        }
        ZqDnd.reloadRules();
        player.m_150109_().m_6211_(); // getInventory, clearContent
        player.m_21153_(player.m_21233_()); // setHealth, getMaxHealth
        TestGame.start().tick(73);
    }
}
