// Stand-in for net.minecraft.world.item.enchantment.Enchantment: only what the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public class Enchantment {
    private final int maxLevel;
    private final boolean curse;
    private String descriptionId;

    // Host constructor (vanilla takes a rarity, a category and equipment slots).
    public Enchantment(int maxLevel, boolean curse) {
        this.maxLevel = maxLevel;
        this.curse = curse;
    }

    public boolean m_6589_() { return curse; } // isCurse

    public int m_6586_() { return maxLevel; } // getMaxLevel

    public String m_44704_() { // getDescriptionId: "enchantment.<namespace>.<path>"
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.f_256876_.m_7981_(this);
            descriptionId = key == null ? "enchantment.unregistered_sadface" : "enchantment." + key.m_135827_() + "." + key.m_135815_();
        }
        return descriptionId;
    }

    public Component m_44700_(int level) { // getFullname: the name, red for a curse, with the level numeral
        MutableComponent name = Component.m_237115_(m_44704_());
        name.m_130940_(m_6589_() ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || m_6586_() != 1) {
            name.m_7220_(Component.m_237113_(" ")).m_7220_(Component.m_237115_("enchantment.level." + level));
        }
        return name;
    }

    @Override public String toString() {
        ResourceLocation key = BuiltInRegistries.f_256876_.m_7981_(this);
        return key == null ? super.toString() : key.toString();
    }
}
