// Stand-in for net.minecraft.world.item.Item: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Item {
    private final int maxStackSize;
    private final int maxDamage;
    private String descriptionId;

    /**
     * Only stack size and durability are kept; vanilla's rarity, food, fire resistance and
     * crafting remainder have no place here.
     */
    public Item(Item.Properties properties) {
        this.maxStackSize = properties.f_41478_;
        this.maxDamage = properties.f_41479_;
    }

    public int m_41459_() { return maxStackSize; } // getMaxStackSize

    public int m_41462_() { return maxDamage; } // getMaxDamage

    public String m_5524_() { // getDescriptionId: "item.<namespace>.<path>" from the registry key
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
            if (key == null) return "item.unregistered_sadface";
            descriptionId = "item." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public String m_5671_(ItemStack stack) { return m_5524_(); } // getDescriptionId(ItemStack)

    public Component m_7626_(ItemStack stack) { // getName
        return Component.m_237115_(m_5671_(stack));
    }

    @Override public String toString() {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
        return key == null ? super.toString() : key.m_135815_();
    }

    public static class Properties {
        int f_41478_ = 64; // maxStackSize
        int f_41479_; // maxDamage

        public Properties m_41487_(int size) { // stacksTo
            if (f_41479_ > 0) throw new RuntimeException("Unable to have damage AND stack.");
            f_41478_ = size;
            return this;
        }

        public Properties m_41503_(int damage) { // durability
            f_41479_ = damage;
            f_41478_ = 1;
            return this;
        }
    }
}
