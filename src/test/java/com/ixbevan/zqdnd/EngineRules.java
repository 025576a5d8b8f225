/*
 * Helpers shared by the engine tests. They write rule files as JSON under kubejs/zqd in the test
 * game directory, reload the rules, and reset the world and the player between tests. They also
 * spawn zombies beside the player, hurt entities with invulnerability cleared, look up items by id
 * and count entities. Tests that write rules call clear afterwards, which deletes the files whose
 * names start with i6_ and reloads.
 */
package com.ixbevan.zqdnd;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** Issue 6 test helpers: i6_ rule files, the player's things, and mobs next to the player. */
final class EngineRules {
    private EngineRules() {
    }

    /** Writes kubejs/zqd/id.zqd; modules as "module.id|param|param", extra JSON may be "". */
    static void write(String id, String item, String extra, String... modules) {
        // Module ids go into a JSON array in the given order, and parameters into an object keyed
        // by each module's position, so the third module's parameters appear under "2".
        StringBuilder order = new StringBuilder();
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < modules.length; i++) {
            // The -1 limit keeps trailing empty fields, so "a|b|" yields the parameters "b" and
            // ""; a module with no "|" gets no entry in the parameter object.
            String[] parts = modules[i].split("\\|", -1);
            order.append(i == 0 ? "" : ",").append('"').append(parts[0]).append('"');
            if (parts.length > 1) {
                params.append(params.length() == 0 ? "" : ",").append("\"").append(i).append("\":[");
                for (int p = 1; p < parts.length; p++) {
                    // Double quotes inside a parameter are escaped so the JSON string stays
                    // closed.
                    params.append(p == 1 ? "" : ",").append('"').append(parts[p].replace("\"", "\\\"")).append('"');
                }
                params.append(']');
            }
        }
        // extra is inserted as written, with a comma after it when not empty, so it must be one or
        // more complete JSON members.
        String json = "{\"名字\":\"" + id + "\",\"物品\":\"" + item + "\"," + (extra.isEmpty() ? "" : extra + ",")
                + "\"模块顺序\":[" + order + "],\"模块参数索引\":{" + params + "}}";
        try {
            Path dir = TestGame.gameDir().resolve("kubejs").resolve("zqd");
            Files.createDirectories(dir);
            // A file already written for the same id is replaced.
            Files.writeString(dir.resolve(id + ".zqd"), json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void auto(String id, String... modules) {
        // Auto rules name minecraft:book and carry the auto value in their extra JSON; tests put a
        // book in the inventory for them.
        write(id, "minecraft:book", "\"获得方式\":\"auto\"", modules);
    }

    static void reload() {
        ZqDnd.reloadRules();
    }

    /** Deletes every i6_ rule file (and its script), reloads, and clears the player. */
    static void clear() {
        Path game = TestGame.gameDir().resolve("kubejs");
        // Both the rule folder and the zq_dnd_ext script folder are swept; a folder that does not
        // exist makes Files.list throw, and that is ignored.
        for (Path dir : new Path[]{game.resolve("zqd"), game.resolve("server_scripts").resolve("zq_dnd_ext")}) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.filter(f -> f.getFileName().toString().startsWith("i6_")).toList()) {
                    Files.deleteIfExists(file);
                }
            } catch (IOException ignored) {
                // nothing written there
            }
        }
        // Reloads after deleting so the removed rules are gone before the player is reset.
        reload();
        ServerPlayer player = TestGame.player();
        player.m_150109_().f_35974_.replaceAll(s -> ItemStack.f_41583_);
        for (EquipmentSlot slot : EquipmentSlot.values()) player.m_8061_(slot, ItemStack.f_41583_); // setItemSlot
        // The player must have a curios inventory; every slot of each curio handler is emptied.
        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).orElse(null);
        curios.getCurios().values().forEach(h -> {
            for (int i = 0; i < h.getSlots(); i++) h.getStacks().setStackInSlot(i, ItemStack.f_41583_);
        });
        player.m_21219_(); // removeAllEffects
        player.m_20095_(); // clearFire
        player.m_21153_(player.m_21233_()); // setHealth(getMaxHealth)
        player.m_6853_(true); // setOnGround
        // Cleared so the next test's first hit is not ignored.
        player.f_19802_ = 0; // invulnerableTime
        // Every entity other than a server player is discarded, then the game ticks once.
        for (Entity e : player.m_9236_().entities()) if (!(e instanceof ServerPlayer)) e.m_146870_(); // discard
        TestGame.start().tick();
    }

    static Item item(String id) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id)); // ITEM get
    }

    static ItemStack tagged(String id, String... rules) {
        ItemStack stack = new ItemStack(item(id));
        // Each rule id is applied to the stack in turn.
        for (String rule : rules) ZqDnd.tag(stack, rule);
        return stack;
    }

    /**
     * Spawns dx blocks along x from the player at the same y and z; tests use distinct dx values
     * to keep mobs apart.
     */
    static Zombie zombie(double dx) {
        ServerPlayer player = TestGame.player();
        Zombie zombie = new Zombie(EntityType.f_20501_, player.m_9236_());
        zombie.m_6034_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_()); // setPos
        player.m_9236_().m_7967_(zombie); // addFreshEntity
        return zombie;
    }

    static boolean hurt(LivingEntity target, net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Clearing invulnerability first lets back-to-back hits in one tick all land; the result
        // is whether the hurt call took the damage, and false when a rule cancelled it.
        target.f_19802_ = 0;
        return target.m_6469_(source, amount);
    }

    static long count(Class<? extends Entity> type) {
        // Counts instances of the class, subclasses included, among the entities in the player's
        // level.
        return TestGame.player().m_9236_().entities().stream().filter(type::isInstance).count();
    }
}
