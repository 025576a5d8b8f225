// Stand-in for top.theillusivec4.curios.mixin.CuriosImplMixinHooks: the slot validity check (mixin target).
package top.theillusivec4.curios.mixin;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

public class CuriosImplMixinHooks {
    private CuriosImplMixinHooks() {
    }

    /**
     * As Curios: valid when the item is in the item tag curios:<slot> or curios:curio, and in the
     * generic "curio" slot whenever it fits any slot type.
     */
    public static boolean isStackValid(SlotContext slotContext, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false; // isEmpty
        String id = slotContext.identifier();
        if (inSlotTag(stack, id) || inSlotTag(stack, "curio")) return true;
        if ("curio".equals(id)) {
            for (String other : CuriosApi.getSlots(false).keySet()) {
                if (inSlotTag(stack, other)) return true;
            }
        }
        return false;
    }

    private static boolean inSlotTag(ItemStack stack, String slotId) {
        ResourceLocation tag = ResourceLocation.m_135820_(CuriosApi.MODID + ":" + slotId); // tryParse
        // TagKey.m_203882_ create, Registries.f_256913_ ITEM, ItemStack.m_204117_ is(TagKey)
        return tag != null && stack.m_204117_(TagKey.<Item>m_203882_(Registries.f_256913_, tag));
    }
}
