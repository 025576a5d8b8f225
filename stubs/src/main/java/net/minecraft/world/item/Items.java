// Stand-in for net.minecraft.world.item.Items: a few vanilla items (registered by BuiltInRegistries).
package net.minecraft.world.item;

public final class Items {
    public static final Item f_41852_ = new Item(new Item.Properties()); // AIR
    public static final Item f_42516_ = new Item(new Item.Properties()); // PAPER
    public static final Item f_42517_ = new Item(new Item.Properties()); // BOOK
    public static final Item f_42690_ = new Item(new Item.Properties().m_41487_(1)); // ENCHANTED_BOOK
    public static final Item f_42398_ = new Item(new Item.Properties()); // STICK
    public static final Item f_42410_ = new Item(new Item.Properties()); // APPLE
    public static final Item f_42415_ = new Item(new Item.Properties()); // DIAMOND
    public static final Item f_42388_ = new Item(new Item.Properties().m_41503_(1561)); // DIAMOND_SWORD
    public static final Item f_42411_ = new Item(new Item.Properties().m_41503_(384)); // BOW
    public static final Item f_42412_ = new Item(new Item.Properties()); // ARROW

    private Items() {}
}
