/*
 * Checks which rules AccessoryChecker reports as active for a player. Rules are written and
 * reloaded through EngineRules, and tagged stacks are placed in inventory slots, the hands,
 * armour, Curios slots and an item handler inside another stack. The game is then ticked so the
 * periodic check runs. tearDown clears the written rules after each test. attachBags registers,
 * only once, a capability listener that gives paper stacks flagged "i6_bag" their own one-slot Bag
 * handler. Other tests cover auto mode, the Curios tag mapping, and refreshing one rule without
 * leaving stale results for another.
 */
package com.ixbevan.zqdnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbevan.zqdnd.engine.AccessoryChecker;
import com.ixbevan.zqdnd.engine.RuleRegistry;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.fml.host.IntegratedHost;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/** J10: a rule is active while its accessory is carried, wherever the game keeps it. */
class EngineAccessoryTest {
    /** Paper stacks with a "i6_bag" tag hold one slot of items, as a backpack item would. */
    private static boolean bagsAttached;

    @AfterEach
    void tearDown() {
        EngineRules.clear();
    }

    private static ICuriosItemHandler curios(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player).orElse(null);
    }

    /** The rules active after the player tick's periodic accessory check has run. */
    private static Set<String> activeAfterTicks(ServerPlayer player) {
        // Starts the game if needed and ticks seven times, which the tests rely on to include at
        // least one periodic check.
        TestGame.start().tick(7);
        return AccessoryChecker.activeRuleIds(player);
    }

    @Test
    void carriedCuriosAccessoryRunsItsCarryRule() {
        IntegratedHost host = TestGame.start();
        ServerPlayer player = TestGame.player();
        // A carry rule with a speed buff and a Curios module on the ring slot. The extra fields
        // turn Curios on and name that slot.
        EngineRules.write("i6_ring", "minecraft:diamond", "\"Curios启用\":true,\"Curios槽位\":\"ring\"",
                "trigger.carry", "effect.buff|minecraft:speed|1|5s", "special.curios|ring|");
        EngineRules.reload();
        ItemStack ring = EngineRules.tagged("minecraft:stick");
        // Tagging binds the rule to a stick, even though the rule names a different item.
        ZqDnd.tag(ring, RuleRegistry.get("i6_ring"));

        // The ring is not carried anywhere yet, so the player has no speed effect.
        host.tick(8);
        assertFalse(player.m_21023_(MobEffects.f_19596_)); // hasEffect(MOVEMENT_SPEED)
        // Puts the ring into slot 1 of the Curios ring handler.
        curios(player).getStacksHandler("ring").get().getStacks().setStackInSlot(1, ring);
        host.tick(8);
        assertTrue(player.m_21023_(MobEffects.f_19596_));
    }

    @Test
    void explicitTagCountsInInventoryHandsArmourCuriosAndNestedHandlers() {
        ServerPlayer player = TestGame.player();
        EngineRules.write("i6_tagged", "minecraft:stick", "", "trigger.carry");
        // i6_tagged needs an explicitly tagged stack, while i6_auto uses auto mode on apples.
        EngineRules.write("i6_auto", "minecraft:apple", "\"获得方式\":\"auto\"", "trigger.carry");
        EngineRules.write("i6_slot", "minecraft:diamond", "\"Curios启用\":true,\"Curios槽位\":\"ring\",\"CuriosTag\":\"i6_ring_tag\"",
                "trigger.carry", "special.curios|ring|i6_ring_tag");
        EngineRules.reload();
        // Registers the bag listener before any bag stack is made.
        attachBags();

        assertFalse(activeAfterTicks(player).contains("i6_tagged"));
        // Each placement is undone before the next one, so each assertion checks a single
        // location.
        player.m_150109_().f_35974_.set(5, EngineRules.tagged("minecraft:stick", "i6_tagged"));
        assertTrue(activeAfterTicks(player).contains("i6_tagged"), "inventory");
        player.m_150109_().f_35974_.set(5, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.OFFHAND, EngineRules.tagged("minecraft:stick", "i6_tagged"));
        assertTrue(activeAfterTicks(player).contains("i6_tagged"), "offhand");
        player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.HEAD, EngineRules.tagged("minecraft:stick", "i6_tagged"));
        assertTrue(activeAfterTicks(player).contains("i6_tagged"), "armour");
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        curios(player).getStacksHandler("charm").get().getStacks()
                .setStackInSlot(0, EngineRules.tagged("minecraft:stick", "i6_tagged"));
        assertTrue(activeAfterTicks(player).contains("i6_tagged"), "curios slot");
        curios(player).getStacksHandler("charm").get().getStacks().setStackInSlot(0, ItemStack.f_41583_);
        ItemStack bag = new ItemStack(EngineRules.item("minecraft:paper"));
        bag.m_41784_().m_128379_("i6_bag", true); // getOrCreateTag, putBoolean
        bag.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null)
                .insertItem(0, EngineRules.tagged("minecraft:stick", "i6_tagged"), false);
        player.m_150109_().f_35974_.set(9, bag);
        assertTrue(activeAfterTicks(player).contains("i6_tagged"), "inside a bag");
        player.m_150109_().f_35974_.set(9, ItemStack.f_41583_);

        // auto mode: the bound item counts untagged; a stack flagged for another rule does not
        player.m_150109_().f_35974_.set(3, new ItemStack(EngineRules.item("minecraft:apple")));
        assertTrue(activeAfterTicks(player).contains("i6_auto"));
        // An apple tagged for i6_tagged no longer counts for i6_auto.
        player.m_150109_().f_35974_.set(3, EngineRules.tagged("minecraft:apple", "i6_tagged"));
        assertFalse(activeAfterTicks(player).contains("i6_auto"));

        // Curios slot mapping: the rule's Curios tag counts in a curio slot, not in the inventory
        ItemStack ring = new ItemStack(EngineRules.item("minecraft:stick"));
        ZqDnd.tag(ring, RuleRegistry.get("i6_slot"));
        // Tagging stores, under "zq_dnd_curios", the rule's Curios tag mapped to the slot "ring".
        assertEquals("ring", ring.m_41783_().m_128469_("zq_dnd_curios").m_128461_("i6_ring_tag"));
        player.m_150109_().f_35974_.set(4, ring);
        // The same ring in the main inventory does not count for this rule.
        assertFalse(activeAfterTicks(player).contains("i6_slot"));
        player.m_150109_().f_35974_.set(4, ItemStack.f_41583_);
        curios(player).getStacksHandler("ring").get().getStacks().setStackInSlot(0, ring);
        assertTrue(activeAfterTicks(player).contains("i6_slot"));
        // find returns exactly one stack, the ring in the Curios slot.
        assertEquals(1, AccessoryChecker.find(player, RuleRegistry.get("i6_slot")).size());
    }

    @Test
    void refreshingOneRuleAfterAChangeLeavesNoStaleValuesForTheOthers() {
        ServerPlayer player = TestGame.player();
        EngineRules.write("i6_one", "minecraft:stick", "", "trigger.carry");
        EngineRules.write("i6_two", "minecraft:stick", "", "trigger.carry");
        EngineRules.reload();
        // Both rules first get results from an empty inventory. After the stick for i6_two is
        // placed, only i6_one is refreshed, and the final refreshAll must still pick up i6_two.
        AccessoryChecker.refreshAll(player, RuleRegistry.all());
        player.m_150109_().f_35974_.set(2, EngineRules.tagged("minecraft:stick", "i6_two"));
        AccessoryChecker.refresh(player, RuleRegistry.get("i6_one"));
        AccessoryChecker.refreshAll(player, RuleRegistry.all());
        assertTrue(AccessoryChecker.has(player, RuleRegistry.get("i6_two")));
    }

    private static synchronized void attachBags() {
        // The static flag makes later calls return at once, so the listener is added only once.
        if (bagsAttached) return;
        bagsAttached = true;
        MinecraftForge.EVENT_BUS.<AttachCapabilitiesEvent<ItemStack>, ItemStack>addGenericListener(ItemStack.class, event -> {
            ItemStack stack = event.getObject();
            // Only stacks that carry the "i6_bag" flag get the capability.
            if (!stack.m_41782_() || !stack.m_41783_().m_128441_("i6_bag")) return; // hasTag, contains
            // Each flagged stack gets its own Bag, so the contents of different bags stay
            // separate.
            Bag bag = new Bag();
            event.addCapability(new ResourceLocation("zq_dnd", "i6_bag"), new ICapabilityProvider() {
                @Override
                public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
                    // Answers only the item handler capability and is empty for every other.
                    return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> bag).cast() : LazyOptional.empty();
                }
            });
        });
    }

    /**
     * A one-slot handler. Inserting replaces the content and returns an empty stack, meaning all
     * of it was taken. Extracting never yields anything.
     */
    private static final class Bag implements IItemHandler {
        private ItemStack content = ItemStack.f_41583_;

        public int getSlots() { return 1; }
        public ItemStack getStackInSlot(int slot) { return content; }
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // A simulated insert leaves the content untouched.
            if (!simulate) content = stack;
            return ItemStack.f_41583_;
        }
        public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.f_41583_; }
        public int getSlotLimit(int slot) { return 64; }
        public boolean isItemValid(int slot, ItemStack stack) { return true; }
    }
}
