// Stand-in for net.minecraft.world.item.enchantment.EnchantmentHelper: reads and writes the vanilla
// "Enchantments" (or, for enchanted books, "StoredEnchantments") list of a stack.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class EnchantmentHelper {
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) { // getEnchantments
        ListTag list = stack.m_150930_(Items.f_42690_) ? storedEnchantments(stack) : stack.m_41785_();
        return m_44882_(list);
    }

    public static Map<Enchantment, Integer> m_44882_(ListTag list) { // deserializeEnchantments
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            Enchantment enchantment = id == null ? null : BuiltInRegistries.f_256876_.m_7745_(id);
            if (enchantment != null) result.put(enchantment, Math.max(0, Math.min(255, entry.m_128451_("lvl"))));
        }
        return result;
    }

    private static ListTag storedEnchantments(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128437_("StoredEnchantments", Tag.TAG_COMPOUND) : new ListTag();
    }
}
