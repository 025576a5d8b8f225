package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.host.IntegratedHost;

import org.junit.jupiter.api.Test;

/**
 * J18: an attack with a #zqtcmagic:base/scguns item on the client → ScgunClickPacket; after a
 * silent wait the next scgun:bullet hits are multiplied by effect.scgun_silent_aim for its window.
 */
class RuntimeScgunTest {
    private static final TagKey<Item> SCGUNS = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("zqtcmagic", "base/scguns")); // create, ITEM
    private static final ResourceLocation BULLET = new ResourceLocation("scgun", "bullet");

    private static Holder<DamageType> bullet() {
        if (!BuiltInRegistries.DAMAGE_TYPE.m_7804_(BULLET)) { // containsKey: the gun mod's damage type
            BuiltInRegistries.DAMAGE_TYPE.register(BULLET, new DamageType("scgun.bullet", 0.1F));
        }
        return BuiltInRegistries.DAMAGE_TYPE.m_203636_(ResourceKey.m_135785_(Registries.f_268580_, BULLET)).orElseThrow(); // getHolder
    }

    /** Hurts the wolf by 0.5 scgun:bullet damage from the player; returns the damage it took. */
    private static float shoot(IntegratedHost host, ServerPlayer player, Wolf wolf) {
        host.tick();
        wolf.f_19802_ = 0; // invulnerableTime
        float before = wolf.m_21223_(); // getHealth
        wolf.m_6469_(new DamageSource(bullet(), player), 0.5F); // hurt
        return before - wolf.m_21223_();
    }

    @Test
    void clickAfterSilenceArmsTheBulletWindow() throws Exception {
        IntegratedHost host = TestGame.start();
        ServerPlayer player = TestGame.player();
        Wolf wolf = EntityType.f_20499_.m_20615_(player.m_9236_()); // WOLF create, level
        TagKey.addToTag(SCGUNS, Items.f_42398_); // STICK
        try {
            RuntimeRules.write("i6b_scgun", "{\"名字\":\"静默瞄准\",\"物品\":\"minecraft:stick\","
                    + "\"模块顺序\":[\"trigger.scgun_silent_aim\",\"effect.scgun_silent_aim\"],"
                    + "\"模块参数索引\":{\"1\":[\"4\",\"3t\"]}}");
            ItemStack gun = new ItemStack(Items.f_42398_);
            ZqDnd.tag(gun, "i6b_scgun");
            player.m_8061_(EquipmentSlot.MAINHAND, gun); // setItemSlot: the host syncs it to the client's hand
            player.m_9236_().m_7967_(wolf); // addFreshEntity

            assertEquals(0.5F, shoot(host, player, wolf)); // held only: not armed
            host.tick(60);
            MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, null)); // attack key
            assertEquals(2.0F, shoot(host, player, wolf)); // armed: window of 3 ticks opens
            assertEquals(2.0F, shoot(host, player, wolf));
            host.tick(2);
            assertEquals(0.5F, shoot(host, player, wolf)); // window over
            MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, null));
            assertEquals(0.5F, shoot(host, player, wolf)); // no silence before this click
        } finally {
            TagKey.removeFromTag(SCGUNS, Items.f_42398_);
            wolf.m_146870_(); // discard
            RuntimeRules.clean(player, "i6b_scgun");
        }
    }
}
