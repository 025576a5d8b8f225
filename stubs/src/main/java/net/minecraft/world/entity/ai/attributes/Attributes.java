// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes: only what zq_dnd and the stand-in call.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class Attributes {
    /**
     * Vanilla registers each attribute as it builds it; these fields meet registry paths only
     * through the map that vanilla() returns.
     */
    public static final Attribute f_22276_ = new RangedAttribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0).m_22084_(true); // MAX_HEALTH
    public static final Attribute f_22277_ = new RangedAttribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0); // FOLLOW_RANGE
    public static final Attribute f_22278_ = new RangedAttribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0); // KNOCKBACK_RESISTANCE
    public static final Attribute f_22279_ = new RangedAttribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0).m_22084_(true); // MOVEMENT_SPEED
    public static final Attribute f_22280_ = new RangedAttribute("attribute.name.generic.flying_speed", 0.4, 0.0, 1024.0).m_22084_(true); // FLYING_SPEED
    public static final Attribute f_22281_ = new RangedAttribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0); // ATTACK_DAMAGE
    public static final Attribute f_22282_ = new RangedAttribute("attribute.name.generic.attack_knockback", 0.0, 0.0, 5.0); // ATTACK_KNOCKBACK
    public static final Attribute f_22283_ = new RangedAttribute("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0).m_22084_(true); // ATTACK_SPEED
    public static final Attribute f_22284_ = new RangedAttribute("attribute.name.generic.armor", 0.0, 0.0, 30.0).m_22084_(true); // ARMOR
    public static final Attribute f_22285_ = new RangedAttribute("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0).m_22084_(true); // ARMOR_TOUGHNESS
    public static final Attribute f_22286_ = new RangedAttribute("attribute.name.generic.luck", 0.0, -1024.0, 1024.0).m_22084_(true); // LUCK

    // host: registry path (under "minecraft") → attribute, for B2's BuiltInRegistries.ATTRIBUTE
    public static Map<String, Attribute> vanilla() {
        Map<String, Attribute> map = new LinkedHashMap<>();
        // Vanilla also has the zombie reinforcement chance and horse jump strength attributes;
        // neither has an entry or field here.
        map.put("generic.max_health", f_22276_);
        map.put("generic.follow_range", f_22277_);
        map.put("generic.knockback_resistance", f_22278_);
        map.put("generic.movement_speed", f_22279_);
        map.put("generic.flying_speed", f_22280_);
        map.put("generic.attack_damage", f_22281_);
        map.put("generic.attack_knockback", f_22282_);
        map.put("generic.attack_speed", f_22283_);
        map.put("generic.armor", f_22284_);
        map.put("generic.armor_toughness", f_22285_);
        map.put("generic.luck", f_22286_);
        return map;
    }
}
