/*
 * Checks that rule effects change the world, that enchantment queries add rule-granted levels to
 * those on worn gear, and that the antimatter status holds a mob at a health floor. Each test
 * writes auto rules, reloads, spawns zombies beside the player and lands a small player hit
 * through attack, which ticks the game first. Assertions then read health, effects, entity counts,
 * played sounds, position and an ability attribute.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbevan.zqdnd.attribute.DndAbilityAttributes;
import com.ixbevan.zqdnd.engine.EnchantmentQuery;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J11 effects, J23 enchantment queries and J22 the antimatter floor, through hurt events. */
class EngineEffectsTest {
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        player = TestGame.player();
        player.m_150109_().f_35974_.set(8, new ItemStack(EngineRules.item("minecraft:book")));
    }

    @AfterEach
    void tearDown() {
        EngineRules.clear();
    }

    /**
     * Ticks before each hit so that two calls in a row land on different ticks; the hit is 1 point
     * of player attack damage.
     */
    private void attack(Zombie zombie) {
        TestGame.start().tick();
        EngineRules.hurt(zombie, player.m_269291_().m_269075_(player), 1); // playerAttack
    }

    @Test
    void effectsChangeTheWorld() {
        // One rule chains seven effects on the hit zombie: extra damage, glowing at level 2
        // (amplifier 1), two wolves, three diamonds, one sound, a teleport to 40,70,40 and a
        // command run with the player as executor.
        EngineRules.auto("i6_fx", "trigger.attack", "target.current_attack",
                "effect.damage|5|minecraft:generic|", "effect.status|minecraft:glowing|2|5s",
                "effect.summon|minecraft:wolf|2|", "effect.drop|minecraft:diamond|3|",
                "effect.sound|minecraft:entity.player.levelup|1|1", "effect.teleport|40|70|40|",
                "effect.enemy_command|zq_dnd ability set li_liang 11|player|2");
        // On the attacker: heal 4 takes the player from 10 to 14, and ethereal cancels the
        // player's next hit on another zombie.
        EngineRules.auto("i6_self", "trigger.attack", "target.self", "effect.heal|4", "effect.ethereal|1|5s");
        // The area runs its nested ignite on enemies within 5 blocks; the bystander at -2 is in
        // range, and the player is left unlit.
        EngineRules.auto("i6_area", "trigger.attack", "target.current_attack", "effect.area|5|enemy|effect.ignite|0",
                "effect.ignite|2s");
        EngineRules.reload();
        AttributeInstance liLiang = player.m_21051_(DndAbilityAttributes.LI_LIANG.get());
        // Saved so the finally block can restore li_liang by command, because the enemy command
        // sets it to 11.
        double liLiangBefore = liLiang.m_22115_();
        // Starting at 10 keeps the heal of 4 visible as 14, under the cap of 20.
        player.m_21153_(10.0F);
        Zombie zombie = EngineRules.zombie(1);
        Zombie bystander = EngineRules.zombie(-2);
        // Counted here so that exactly one new sound is expected from the hit.
        int sounds = player.m_9236_().playedSounds().size();
        try {
            attack(zombie);
            assertTrue(zombie.m_21223_() < 16.0F, "the hit's 1 and effect.damage's 5 (4 inside the invulnerability window), less armour");
            assertEquals(1, zombie.m_21124_(MobEffects.f_19619_).m_19564_()); // GLOWING amplifier
            assertEquals(2, EngineRules.count(Wolf.class));
            assertTrue(player.m_9236_().entities().stream().anyMatch(e -> e instanceof ItemEntity drop
                    && drop.m_32055_().m_41613_() == 3)); // getItem, getCount
            assertEquals(sounds + 1, player.m_9236_().playedSounds().size());
            assertEquals(40.0, zombie.m_20185_()); // getX
            assertEquals(11.0, liLiang.m_22115_(), "enemy_command ran as the player");
            assertEquals(14.0F, player.m_21223_());
            assertTrue(bystander.m_6060_(), "area ignites the enemies around");
            assertFalse(player.m_6060_(), "the area effect spares its wearer");

            Zombie next = EngineRules.zombie(1);
            attack(next);
            assertEquals(20.0F, next.m_21223_(), "ethereal cancels the wearer's next hit");
        } finally {
            TestGame.start().sendCommand("/zq_dnd ability set li_liang " + (int) liLiangBefore);
        }
    }

    @Test
    void enchantmentQueriesSumWornAndVirtualLevels() {
        // In file order the check runs before the grant. On the first hit the check sees only the
        // worn level 1 and fails, then the grant adds 2. On the second hit it sees 3 and adds
        // glowing.
        EngineRules.auto("i6_b_grant", "trigger.attack", "target.current_attack", "effect.enchantment|minecraft:sharpness|2|");
        EngineRules.auto("i6_a_sharp", "trigger.attack", "condition.has_enchantment|minecraft:sharpness|3",
                "target.current_attack", "effect.status|minecraft:glowing|1|5s");
        EngineRules.reload();
        Zombie zombie = EngineRules.zombie(1);
        // The sword sits in the head slot and still counts as worn, giving level 1 before any rule
        // runs.
        ItemStack helmet = new ItemStack(EngineRules.item("minecraft:diamond_sword"));
        helmet.m_41663_(Enchantments.f_44977_, 1); // enchant(SHARPNESS)
        zombie.m_8061_(EquipmentSlot.HEAD, helmet);
        ResourceLocation sharpness = new ResourceLocation("minecraft:sharpness");
        assertEquals(1, EnchantmentQuery.level(zombie, sharpness));
        attack(zombie);
        assertEquals(3, EnchantmentQuery.level(zombie, sharpness), "1 worn + 2 granted");
        assertFalse(zombie.m_21023_(MobEffects.f_19619_), "rules ran in file order: 1 when checked");
        attack(zombie);
        assertTrue(zombie.m_21023_(MobEffects.f_19619_));
        // The second grant adds no third source: only the worn item and one grant are listed.
        assertEquals(2, EnchantmentQuery.sources(zombie, sharpness).size());
    }

    @Test
    void antimatterKeepsTwoPercentOfMaxHealth() {
        // With both statuses on the zombie, 100 damage leaves 0.4, which is 2% of its 20 maximum
        // health, and a second 100 leaves it there.
        EngineRules.auto("i6_anti", "trigger.attack", "target.current_attack",
                "effect.status|abyssalcraft:antimatter|1|10s", "effect.status|zq_dnd:wanwu_guiji|1|10s");
        EngineRules.reload();
        Zombie zombie = EngineRules.zombie(1);
        attack(zombie);
        EngineRules.hurt(zombie, zombie.m_269291_().m_269264_(), 100);
        assertEquals(0.4F, zombie.m_21223_(), 1e-5F);
        EngineRules.hurt(zombie, zombie.m_269291_().m_269264_(), 100);
        assertEquals(0.4F, zombie.m_21223_(), 1e-5F);
        // Once the destruction_immunity effect is added by registry id, the same 100 damage is no
        // longer clamped.
        zombie.m_7292_(new MobEffectInstance(BuiltInRegistries.f_256974_
                .m_7745_(new ResourceLocation("zq_dnd:destruction_immunity")), 100, 0));
        EngineRules.hurt(zombie, zombie.m_269291_().m_269264_(), 100);
        assertTrue(zombie.m_21224_(), "immunity lifts the floor");
    }
}
