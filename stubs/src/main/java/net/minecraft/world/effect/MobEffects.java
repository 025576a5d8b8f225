// Stand-in for net.minecraft.world.effect.MobEffects: only what zq_dnd calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Shared effect constants that MobEffect's tick code matches by identity.
 */
public class MobEffects {
    public static final MobEffect f_19596_ = new MobEffect(MobEffectCategory.BENEFICIAL, 3402751) // MOVEMENT_SPEED
            .m_19472_(Attributes.f_22279_, "91AEAA56-376B-4498-935B-2F7F68070635", 0.2, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19597_ = new MobEffect(MobEffectCategory.HARMFUL, 9154528) // MOVEMENT_SLOWDOWN
            .m_19472_(Attributes.f_22279_, "7107DE5E-7CE8-4030-940E-514C1F160890", -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19600_ = new MobEffect(MobEffectCategory.BENEFICIAL, 16762624) // DAMAGE_BOOST
            .m_19472_(Attributes.f_22281_, "648D7064-6A60-4F59-8ABE-C2C23A6DD7A9", 3.0, AttributeModifier.Operation.ADDITION);
    public static final MobEffect f_19601_ = new MobEffect(MobEffectCategory.BENEFICIAL, 16262179); // HEAL
    public static final MobEffect f_19602_ = new MobEffect(MobEffectCategory.HARMFUL, 11101546); // HARM
    public static final MobEffect f_19603_ = new MobEffect(MobEffectCategory.BENEFICIAL, 16646020); // JUMP
    public static final MobEffect f_19605_ = new MobEffect(MobEffectCategory.BENEFICIAL, 13458603); // REGENERATION
    public static final MobEffect f_19606_ = new MobEffect(MobEffectCategory.BENEFICIAL, 9520880); // DAMAGE_RESISTANCE
    public static final MobEffect f_19607_ = new MobEffect(MobEffectCategory.BENEFICIAL, 16750848); // FIRE_RESISTANCE
    public static final MobEffect f_19609_ = new MobEffect(MobEffectCategory.BENEFICIAL, 16185078); // INVISIBILITY
    public static final MobEffect f_19610_ = new MobEffect(MobEffectCategory.HARMFUL, 2039587); // BLINDNESS
    public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 12779366); // NIGHT_VISION
    public static final MobEffect f_19613_ = new MobEffect(MobEffectCategory.HARMFUL, 4738376) // WEAKNESS
            .m_19472_(Attributes.f_22281_, "22653B89-116E-49DC-9B6B-9971489B5BE5", -4.0, AttributeModifier.Operation.ADDITION);
    public static final MobEffect f_19614_ = new MobEffect(MobEffectCategory.HARMFUL, 8889187); // POISON
    public static final MobEffect f_19615_ = new MobEffect(MobEffectCategory.HARMFUL, 7561558); // WITHER
    /**
     * Absorption is a plain effect here with no behaviour, unlike vanilla's absorption class,
     * which adds absorption health to the entity while it lasts.
     */
    public static final MobEffect f_19617_ = new MobEffect(MobEffectCategory.BENEFICIAL, 2445989); // ABSORPTION
    public static final MobEffect f_19619_ = new MobEffect(MobEffectCategory.NEUTRAL, 9740385); // GLOWING
    public static final MobEffect f_19621_ = new MobEffect(MobEffectCategory.BENEFICIAL, 5882118) // LUCK
            .m_19472_(Attributes.f_22286_, "03C3C89D-7037-4B42-869F-B146BCB64D2E", 1.0, AttributeModifier.Operation.ADDITION);

    // host: registry path (under "minecraft") → effect, for B2's BuiltInRegistries.MOB_EFFECT
    public static Map<String, MobEffect> vanilla() {
        Map<String, MobEffect> map = new LinkedHashMap<>();
        map.put("speed", f_19596_);
        map.put("slowness", f_19597_);
        map.put("strength", f_19600_);
        map.put("instant_health", f_19601_);
        map.put("instant_damage", f_19602_);
        map.put("jump_boost", f_19603_);
        map.put("regeneration", f_19605_);
        map.put("resistance", f_19606_);
        map.put("fire_resistance", f_19607_);
        map.put("invisibility", f_19609_);
        map.put("blindness", f_19610_);
        map.put("night_vision", f_19611_);
        map.put("weakness", f_19613_);
        map.put("poison", f_19614_);
        map.put("wither", f_19615_);
        map.put("absorption", f_19617_);
        map.put("glowing", f_19619_);
        map.put("luck", f_19621_);
        return map;
    }
}
