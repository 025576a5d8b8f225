// Stand-in for net.minecraft.world.item.enchantment.Enchantments: a few vanilla enchantments
// (registered by BuiltInRegistries under their vanilla ids).
package net.minecraft.world.item.enchantment;

public class Enchantments {
    public static final Enchantment f_44965_ = new Enchantment(4, false); // PROTECTION (ALL_DAMAGE_PROTECTION)
    public static final Enchantment f_44972_ = new Enchantment(3, false); // THORNS
    public static final Enchantment f_44975_ = new Enchantment(1, true); // BINDING_CURSE
    public static final Enchantment f_44977_ = new Enchantment(5, false); // SHARPNESS
    public static final Enchantment f_44978_ = new Enchantment(5, false); // SMITE
    public static final Enchantment f_44980_ = new Enchantment(2, false); // KNOCKBACK
    public static final Enchantment f_44981_ = new Enchantment(2, false); // FIRE_ASPECT
    public static final Enchantment f_44982_ = new Enchantment(3, false); // MOB_LOOTING
    public static final Enchantment f_44984_ = new Enchantment(5, false); // BLOCK_EFFICIENCY
    public static final Enchantment f_44986_ = new Enchantment(3, false); // UNBREAKING
    public static final Enchantment f_44987_ = new Enchantment(3, false); // BLOCK_FORTUNE
    public static final Enchantment f_44988_ = new Enchantment(5, false); // POWER_ARROWS
    public static final Enchantment f_44952_ = new Enchantment(1, false); // INFINITY_ARROWS
    public static final Enchantment f_44962_ = new Enchantment(1, false); // MENDING
    public static final Enchantment f_44963_ = new Enchantment(1, true); // VANISHING_CURSE
}
