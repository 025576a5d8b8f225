// Stand-in for net.minecraft.world.item.ItemStack: item, count and a CompoundTag; enchantments live
// in the tag's vanilla "Enchantments" list; capabilities come from AttachCapabilitiesEvent providers.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityDispatcher;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null); // EMPTY

    private final Item item;
    private int count;
    private CompoundTag tag;
    private CapabilityDispatcher capabilities;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() { // isEmpty
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() { // getItem
        return m_41619_() ? Items.f_41852_ : item;
    }

    public int m_41613_() { return m_41619_() ? 0 : count; } // getCount

    public void m_41764_(int count) { this.count = count; } // setCount

    public void m_41769_(int amount) { m_41764_(count + amount); } // grow

    public void m_41774_(int amount) { m_41769_(-amount); } // shrink

    public int m_41741_() { return m_41720_().m_41459_(); } // getMaxStackSize

    public boolean m_150930_(Item other) { return m_41720_() == other; } // is(Item)

    public boolean m_204117_(TagKey<Item> itemTag) { return itemTag.contains(m_41720_()); } // is(TagKey<Item>)

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); } // hasTag

    public CompoundTag m_41783_() { return tag; } // getTag

    public CompoundTag m_41784_() { // getOrCreateTag
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41751_(CompoundTag newTag) { this.tag = newTag; } // setTag

    public ItemStack m_41777_() { // copy
        if (m_41619_()) return f_41583_;
        // Unlike Forge's copy, capability data is not carried over; the copy gathers fresh
        // providers on its first getCapability call.
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) { // isSameItemSameTags
        if (!a.m_150930_(b.m_41720_())) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        // Capabilities are not compared here, unlike Forge's version, which also requires
        // compatible capabilities.
        return java.util.Objects.equals(a.tag, b.tag);
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) { // matches (item, count and tag)
        if (a.m_41619_() && b.m_41619_()) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    // ---- damage ----

    public boolean m_41763_() { // isDamageableItem
        return !m_41619_() && m_41720_().m_41462_() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); } // getDamageValue

    public int m_41776_() { return m_41720_().m_41462_(); } // getMaxDamage

    // ---- names ----

    public Component m_41786_() { // getHoverName: the display name in the tag, else the item's name
        CompoundTag display = tag != null && tag.m_128425_("display", Tag.TAG_COMPOUND) ? tag.m_128469_("display") : null;
        if (display != null && display.m_128425_("Name", Tag.TAG_STRING)) {
            Component custom = parseName(display.m_128461_("Name"));
            if (custom != null) return custom;
        }
        return m_41720_().m_7626_(this);
    }

    private static Component parseName(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            // Only a plain JSON string, or an object's text or translate key, is read, without
            // style, extra parts or arguments; vanilla parses the full component JSON.
            if (element.isJsonPrimitive()) return Component.m_237113_(element.getAsString());
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("text")) return Component.m_237113_(object.get("text").getAsString());
                if (object.has("translate")) return Component.m_237115_(object.get("translate").getAsString());
            }
        } catch (RuntimeException e) {
            // Vanilla removes an unparsable Name from the display tag; here it stays.
            return null;
        }
        return null;
    }

    // ---- enchantments (vanilla "Enchantments" list of {id, lvl}) ----

    public ListTag m_41785_() { // getEnchantmentTags
        return tag != null ? tag.m_128437_("Enchantments", Tag.TAG_COMPOUND) : new ListTag();
    }

    public void m_41663_(Enchantment enchantment, int level) { // enchant
        CompoundTag root = m_41784_();
        ListTag list = root.m_128425_("Enchantments", Tag.TAG_LIST) ? root.m_128437_("Enchantments", Tag.TAG_COMPOUND) : new ListTag();
        ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(enchantment);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", String.valueOf(id));
        entry.m_128376_("lvl", (short) level);
        list.add(entry);
        root.m_128365_("Enchantments", list);
    }

    // ---- capabilities (Forge) ----

    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (m_41619_()) return LazyOptional.empty();
        // Providers are gathered on the first request, not at construction as in Forge, so attach
        // handlers see the stack as it is at that moment.
        if (capabilities == null) {
            AttachCapabilitiesEvent<ItemStack> event = new AttachCapabilitiesEvent<>(ItemStack.class, this);
            MinecraftForge.EVENT_BUS.post(event);
            capabilities = new CapabilityDispatcher(event.getCapabilities());
        }
        return capabilities.getCapability(cap, side);
    }

    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        return getCapability(cap, null);
    }

    @Override public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
