/*
 * Tests that rules react to attacks dealt, hits taken, deaths and critical hits, and that their
 * effects land on the intended entity. Each test writes rules through EngineRules, reloads them,
 * then drives the game directly: it hurts spawned zombies or the player, posts death and
 * critical-hit events on the Forge bus, and reads health, fire and status effects back. setUp puts
 * a book in inventory slot 8 because that is the item every auto rule names. tearDown deletes the
 * rule files and resets the player so one test's rules and state do not reach the next.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.fml.host.IntegratedHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J11: combat rules run from the hurt, death and critical-hit events and change the world. */
class EngineCombatTest {
    /**
     * Kept so the second test can advance the game a tick between hits.
     */
    private IntegratedHost host;
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        host = TestGame.start();
        player = TestGame.player();
        player.m_150109_().f_35974_.set(8, new ItemStack(EngineRules.item("minecraft:book")));
    }

    @AfterEach
    void tearDown() {
        EngineRules.clear();
    }

    /**
     * Builds a source from a registered damage type, with the entity that dealt it directly and
     * the one that caused it; the projectile case passes an item entity as the direct one and the
     * player as the cause.
     */
    private static DamageSource source(String type, Entity direct, Entity causing) {
        return new DamageSource(BuiltInRegistries.damageType(type), direct, causing);
    }

    @Test
    void attackRulesFireByAttackKindAndDamageTag() {
        // The attack kind is the trigger's first parameter; because write splits with a -1 limit,
        // the trailing "|" adds a second, empty parameter.
        EngineRules.auto("i6_melee", "trigger.attack|melee|", "target.current_attack", "effect.ignite|2s");
        EngineRules.auto("i6_proj", "trigger.attack|projectile|", "target.current_attack", "effect.debuff|minecraft:slowness|1|5s");
        EngineRules.auto("i6_magic", "trigger.attack|magic|", "target.current_attack", "effect.status|minecraft:glowing|1|5s");
        // Matches by damage-type tag; the in_fire type is only bound to this tag below, after the
        // reload.
        EngineRules.auto("i6_hot", "trigger.attack_tag|#i6:hot", "target.current_attack", "effect.debuff|minecraft:weakness|1|5s");
        EngineRules.reload();
        TagKey<DamageType> hot = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("i6", "hot"));
        DamageType inFire = BuiltInRegistries.damageType("in_fire").m_203334_();
        // Tags are changed for the whole game, so the finally block removes the binding again even
        // when an assertion fails.
        TagKey.addToTag(hot, inFire);
        try {
            Zombie melee = EngineRules.zombie(1);
            // A player's melee hit must set the zombie alight and add neither the projectile
            // rule's slowdown nor the magic rule's glowing, so each rule fires only for its own
            // kind.
            assertTrue(EngineRules.hurt(melee, player.m_269291_().m_269075_(player), 2)); // playerAttack
            assertTrue(melee.m_6060_()); // isOnFire
            assertFalse(melee.m_21023_(MobEffects.f_19597_) || melee.m_21023_(MobEffects.f_19619_));

            // Each case uses a fresh zombie at its own offset, so effects from an earlier hit
            // cannot be read as this one's.
            Zombie shot = EngineRules.zombie(2);
            ItemEntity arrow = new ItemEntity(player.m_9236_(), 0, 0, 0, new ItemStack(EngineRules.item("minecraft:arrow")));
            // An arrow item entity is the direct source and the player the cause; the test expects
            // that to count as a projectile attack.
            EngineRules.hurt(shot, source("arrow", arrow, player), 2);
            assertTrue(shot.m_21023_(MobEffects.f_19597_)); // MOVEMENT_SLOWDOWN
            assertFalse(shot.m_6060_() || shot.m_21023_(MobEffects.f_19619_));

            Zombie spell = EngineRules.zombie(3);
            EngineRules.hurt(spell, source("magic", player, player), 2);
            assertTrue(spell.m_21023_(MobEffects.f_19619_)); // GLOWING
            assertFalse(spell.m_6060_() || spell.m_21023_(MobEffects.f_19597_) || spell.m_21023_(MobEffects.f_19613_));

            Zombie burnt = EngineRules.zombie(4);
            // in_fire now carries the test tag, so the weakness rule fires.
            EngineRules.hurt(burnt, source("in_fire", player, player), 2);
            assertTrue(burnt.m_21023_(MobEffects.f_19613_)); // WEAKNESS
        } finally {
            TagKey.removeFromTag(hot, inFire);
        }
    }

    @Test
    void victimRulesHurtCounterattackSolidDeathMinionAndCritical() {
        // With the hurt threshold at 15, the first hit (20 to 16) leaves health above it and heals
        // nothing. The second (16 to 12) falls under it, and the heal of 3 gives 15.
        EngineRules.auto("i6_hurt", "trigger.hurt|<=15|<=|", "effect.heal|3");
        EngineRules.auto("i6_counter", "trigger.counterattack", "target.attacker", "effect.black_flame|2s");
        // Conditioned on the attacker being a zombie, so the zombie that hits the player also gets
        // glowing next to the black flame.
        EngineRules.auto("i6_by_zombie", "trigger.counterattack", "condition.attack_source|minecraft:zombie", "target.attacker",
                "effect.status|minecraft:glowing|1|5s");
        EngineRules.reload();
        Zombie zombie = EngineRules.zombie(1);
        EngineRules.hurt(player, player.m_269291_().m_269333_(zombie), 4); // 20 -> 16: above the threshold
        assertEquals(16.0F, player.m_21223_());
        assertTrue(zombie.m_6060_());
        assertTrue(zombie.m_21223_() < 20.0F, "black flame also hurts");
        assertTrue(zombie.m_21023_(MobEffects.f_19619_), "the attack source matches the zombie's entity id");
        host.tick();
        EngineRules.hurt(player, player.m_269291_().m_269264_(), 4); // 16 -> 12, healed 3
        assertEquals(15.0F, player.m_21223_());

        // clear also empties the inventory, so the book is put back before the second set of
        // rules.
        EngineRules.clear();
        player.m_150109_().f_35974_.set(8, new ItemStack(EngineRules.item("minecraft:book")));
        // Solid runs when the player is hit and cancels the next hit: the first hit takes 20 to
        // 18, and the one after a tick returns false and leaves 18.
        EngineRules.auto("i6_solid", "trigger.counterattack", "effect.solid|1|5s");
        EngineRules.auto("i6_death", "trigger.death", "effect.drop|minecraft:apple|1|");
        EngineRules.auto("i6_minion", "trigger.minion_death", "effect.drop|minecraft:diamond|2|");
        EngineRules.auto("i6_crit", "trigger.critical_hit", "target.current_attack", "effect.status|minecraft:glowing|1|5s");
        EngineRules.reload();
        zombie = EngineRules.zombie(1);
        EngineRules.hurt(player, player.m_269291_().m_269333_(zombie), 2);
        assertEquals(18.0F, player.m_21223_());
        host.tick();
        assertFalse(EngineRules.hurt(player, player.m_269291_().m_269333_(zombie), 2), "solid cancels the next hit");
        assertEquals(18.0F, player.m_21223_());

        // Health is 0 only while the death event is posted, so the death rule sees a dying player;
        // it is restored right after so the player stays usable.
        player.m_21153_(0.0F); // setHealth: the player is dying
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, player.m_269291_().m_269333_(zombie)));
        player.m_21153_(20.0F);
        assertEquals(1, dropped("minecraft:apple"));

        // A wolf given the player's UUID as owner acts as the minion; 100 damage kills it, and the
        // minion_death rule drops 2 diamonds.
        Wolf wolf = new Wolf(EntityType.f_20499_, player.m_9236_());
        wolf.m_21816_(player.m_20148_()); // setOwnerUUID
        player.m_9236_().m_7967_(wolf);
        EngineRules.hurt(wolf, wolf.m_269291_().m_269333_(zombie), 100);
        assertEquals(2, dropped("minecraft:diamond"));

        // Only the crit rule can add glowing to this second-phase zombie, so glowing here comes
        // from the posted critical hit.
        MinecraftForge.EVENT_BUS.post(new CriticalHitEvent(player, zombie, 1.5F, true));
        assertTrue(zombie.m_21023_(MobEffects.f_19619_));
    }

    /**
     * Sums stack counts rather than entities, so one drop of 2 and two drops of 1 both give 2; it
     * matches by item alone across every item entity in the player's level.
     */
    private static long dropped(String item) {
        return TestGame.player().m_9236_().entities().stream()
                .filter(e -> e instanceof ItemEntity drop && drop.m_32055_().m_150930_(EngineRules.item(item)))
                .mapToLong(e -> ((ItemEntity) e).m_32055_().m_41613_()).sum();
    }
}
