/*
 * Drives a running test game tick by tick to check that the rule engine's edge and state triggers
 * fire when they should, and that temporary grants run out. Each test registers rules through
 * EngineRules and calls reload. It then changes the player or the world, advances host ticks, and
 * checks dropped item counts, active effects or attribute values. setUp takes the shared host and
 * player from TestGame. tearDown resets base armor, dismounts the player and clears the rules, so
 * the armor, riding and rule state set by one test do not leak into the next.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbevan.zqdnd.engine.EnchantmentQuery;
import com.ixbevan.zqdnd.engine.RuleEngineAccess;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.host.IntegratedHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J12: tick and state triggers fire on their edges; temporary attributes and enchantments expire. */
class EngineTickTest {
    private IntegratedHost host;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        host = TestGame.start();
        player = TestGame.player();
    }

    @AfterEach
    void tearDown() {
        // The state test raises base armor to 5. Without this reset the armor >= 5 attribute
        // trigger would already be true in later tests.
        player.m_21051_(Attributes.f_22284_).m_22100_(0.0); // ARMOR setBaseValue
        // Leaves the wolf mounted in stateTriggersFollowThePlayer, so the riding trigger starts
        // off in the next test.
        player.m_8127_(); // stopRiding
        EngineRules.clear();
    }

    /**
     * Counts item entities in the player's level whose stack is the given item. Nothing here
     * removes drops, so the count is cumulative within a test: after two equip rounds it reads 2
     * apples.
     */
    private static long drops(String item) {
        return TestGame.player().m_9236_().entities().stream()
                .filter(e -> e instanceof ItemEntity drop && drop.m_32055_().m_150930_(EngineRules.item(item))).count();
    }

    @Test
    void equipAndUnequipFireOnEachEdge() {
        // The stick carries both rules. Equip drops one apple and unequip drops one arrow per
        // firing, so each count equals the number of edges the engine saw.
        EngineRules.write("i6_equip", "minecraft:stick", "", "trigger.equip", "effect.drop|minecraft:apple|1|");
        EngineRules.write("i6_unequip", "minecraft:stick", "", "trigger.unequip", "effect.drop|minecraft:arrow|1|");
        EngineRules.reload();
        ItemStack charm = EngineRules.tagged("minecraft:stick", "i6_equip", "i6_unequip");
        // Two rounds prove both triggers re-arm. In round 2 the world starts with 1 apple and 1
        // arrow. Re-equipping brings apples to 2 while arrows stay at round - 1 = 1, and removing
        // the charm brings arrows to 2.
        for (int round = 1; round <= 2; round++) {
            // Placing the charm in inventory slot 2 is the equip edge.
            player.m_150109_().f_35974_.set(2, charm);
            host.tick(8);
            assertEquals(round, drops("minecraft:apple"), "equip, round " + round);
            assertEquals(round - 1, drops("minecraft:arrow"));
            // Eight more ticks with the charm still in place must not add an apple, because equip
            // fires on the change, not on the state.
            host.tick(8);
            assertEquals(round, drops("minecraft:apple"), "equip fires once while worn");
            // Replacing the charm with the empty stack is the unequip edge.
            player.m_150109_().f_35974_.set(2, ItemStack.f_41583_);
            host.tick(8);
            assertEquals(round, drops("minecraft:arrow"), "unequip, round " + round);
        }
    }

    @Test
    void stateTriggersFollowThePlayer() {
        player.m_150109_().f_35974_.set(8, new ItemStack(EngineRules.item("minecraft:book")));
        EngineRules.auto("i6_carry", "trigger.carry", "effect.buff|minecraft:speed|1|5s");
        // A 40 tick cooldown. The first diamond drops within the first 2 ticks and none drops by
        // tick 22. After 2 + 20 + 21 = 43 ticks, more than 40 have passed since the first drop, so
        // a second diamond appears.
        EngineRules.auto("i6_cool", "trigger.cooldown|40t", "effect.drop|minecraft:diamond|1|");
        // Base armor is 0 here, so this rule cannot fire until armor is set to 5 further down.
        EngineRules.auto("i6_attr", "trigger.attribute|minecraft:generic.armor|>=|5", "effect.buff|minecraft:strength|1|5s");
        EngineRules.auto("i6_air", "trigger.airborne", "effect.buff|minecraft:jump_boost|1|5s");
        EngineRules.auto("i6_ride", "trigger.riding|minecraft:wolf", "effect.buff|minecraft:night_vision|1|5s");
        // Group proximity with parameters 4 and 2. The checks below show one nearby zombie is not
        // enough and two are.
        EngineRules.auto("i6_group", "trigger.group_proximity|4|2", "effect.buff|minecraft:resistance|1|5s");
        EngineRules.reload();
        host.tick(2);
        assertTrue(player.m_21023_(MobEffects.f_19596_), "carry");
        assertEquals(1, drops("minecraft:diamond"));
        host.tick(20);
        assertEquals(1, drops("minecraft:diamond"), "cooling down");
        host.tick(21);
        assertEquals(2, drops("minecraft:diamond"), "cooled down");
        // Neither strength nor jump boost is active yet, so the attribute and airborne triggers
        // stay off until the player's state changes below.
        assertFalse(player.m_21023_(MobEffects.f_19600_) || player.m_21023_(MobEffects.f_19603_));

        // Armor 5 meets the >= 5 threshold exactly, so strength should appear on the next tick.
        player.m_21051_(Attributes.f_22284_).m_22100_(5.0);
        player.m_6853_(false); // setOnGround
        Wolf wolf = new Wolf(EntityType.f_20499_, player.m_9236_());
        wolf.m_6034_(100, 0, 100); // setPos: out of the proximity range
        player.m_9236_().m_7967_(wolf);
        player.m_20329_(wolf); // startRiding
        // With only this zombie near, resistance must stay off on the next tick.
        Zombie near = EngineRules.zombie(1);
        host.tick();
        assertTrue(player.m_21023_(MobEffects.f_19600_), "attribute");
        assertTrue(player.m_21023_(MobEffects.f_19603_), "airborne");
        assertTrue(player.m_21023_(MobEffects.f_19611_), "riding a wolf");
        assertFalse(player.m_21023_(MobEffects.f_19606_), "one enemy of two");
        // A second zombie raises the count to two, so the group trigger fires on the following
        // tick.
        EngineRules.zombie(-1);
        host.tick();
        assertTrue(player.m_21023_(MobEffects.f_19606_), "two enemies near");
        near.m_146870_();
    }

    @Test
    void counterAndReactionGrantsFireTheirRules() {
        player.m_150109_().f_35974_.set(8, new ItemStack(EngineRules.item("minecraft:book")));
        // The checks below show how this counter rule responds: a grant of 1 drops nothing, and a
        // later grant of 3 drops one apple.
        EngineRules.auto("i6_gain", "trigger.gain_counter|2|2", "effect.drop|minecraft:apple|1|");
        EngineRules.auto("i6_react", "trigger.reaction", "effect.drop|minecraft:arrow|1|");
        EngineRules.auto("i6_wild_react", "trigger.reaction", "effect.drop|minecraft:diamond|1|", "trigger.wild|all");
        EngineRules.reload();
        // These ticks let the freshly loaded rules settle before any grant is made.
        host.tick(2);
        RuleEngineAccess.grantCounter(player, "i6_gain", 1);
        host.tick(2);
        assertEquals(0, drops("minecraft:apple"), "a gain of 1 is below the minimum");
        RuleEngineAccess.grantCounter(player, "i6_gain", 3);
        host.tick(2);
        assertEquals(1, drops("minecraft:apple"));
        // Grants a single reaction. The 3 ticks that follow give the rule several chances to fire,
        // yet only one arrow drops, because the first firing uses the reaction up.
        RuleEngineAccess.grantReaction(player, "i6_react", 1);
        host.tick(3);
        assertEquals(1, drops("minecraft:arrow"), "the reaction is spent");
        // i6_wild_react also has a wild trigger. Firing it directly with no reaction granted to
        // that rule drops nothing, even with no tick in between, so reaction rules stay gated
        // whatever fires them.
        RuleEngineAccess.triggerWild(player, "all");
        assertEquals(0, drops("minecraft:diamond"), "a reaction rule fired another way still needs a reaction");
    }

    @Test
    void temporaryAttributesAndVirtualEnchantmentsExpire() {
        player.m_150109_().f_35974_.set(8, new ItemStack(EngineRules.item("minecraft:book")));
        // On the player's attack, grants the attacker 3 armor for 20 ticks.
        EngineRules.auto("i6_temp", "trigger.attack", "target.self", "effect.temporary_attribute|minecraft:generic.armor|3|20t");
        // On the same attack, grants the attacked entity Looting 2 for 30 ticks, as a virtual
        // enchantment.
        EngineRules.auto("i6_ench", "trigger.attack", "target.current_attack", "effect.enchantment|minecraft:looting|2|30t");
        EngineRules.reload();
        Zombie zombie = EngineRules.zombie(1);
        // One player attack on the zombie fires both attack rules at once.
        EngineRules.hurt(zombie, player.m_269291_().m_269075_(player), 1);
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        ResourceLocation looting = new ResourceLocation("minecraft:looting");
        // Base armor is 0 after tearDown, so the full value of 3 comes from the temporary grant.
        assertEquals(3.0, armor.m_22135_()); // getValue
        assertEquals(2, EnchantmentQuery.level(zombie, looting));
        assertEquals(0, EnchantmentQuery.level(player, looting), "the wearer gets no virtual grant");
        // Moves the player to the nether to check that expiry still runs after a dimension change.
        // The finally block returns the player to the overworld even if the assertion fails, so
        // later tests start there.
        host.changeDimension(player, Level.f_46429_); // NETHER
        try {
            // 21 ticks pass the 20 tick armor duration.
            host.tick(21);
            assertEquals(0.0, armor.m_22135_(), "expires in another dimension too");
        } finally {
            host.changeDimension(player, Level.f_46428_); // OVERWORLD
        }
        // With the 21 ticks above, 31 ticks have now passed, beyond the 30 tick looting duration.
        host.tick(10);
        assertEquals(0, EnchantmentQuery.level(zombie, looting));
    }
}
