// Stand-in for net.minecraft.world.effect.MobEffect: only what zq_dnd calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * An effect kind with a category and attribute modifiers it scales by amplifier; per-tick
 * behaviour is chosen by identity against the shared MobEffects constants.
 */
public class MobEffect {
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    // applyEffectTick: the vanilla effects that act per tick (identity checks as in vanilla 1.20.1)
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (this == MobEffects.f_19605_) { // REGENERATION
            if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F);
        } else if (this == MobEffects.f_19614_) { // POISON
            if (entity.m_21223_() > 1.0F) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F);
        } else if (this == MobEffects.f_19615_) { // WITHER
            entity.m_6469_(entity.m_269291_().m_269251_(), 1.0F);
        } else if (this == MobEffects.f_19601_) { // HEAL
            // Heal and harm are never swapped for undead entities here, unlike vanilla, which
            // inverts them for undead targets.
            entity.m_5634_((float) Math.max(4 << amplifier, 0));
        } else if (this == MobEffects.f_19602_) { // HARM
            entity.m_6469_(entity.m_269291_().m_269425_(), (float) (6 << amplifier));
        }
    }

    // isDurationEffectTick: whether m_6742_ runs at this remaining duration
    public boolean m_6584_(int duration, int amplifier) {
        if (this == MobEffects.f_19605_) { // REGENERATION
            int interval = 50 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        } else if (this == MobEffects.f_19614_) { // POISON
            int interval = 25 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        } else if (this == MobEffects.f_19615_) { // WITHER
            int interval = 40 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        }
        // Hunger gets false here, unlike vanilla, where it ticks on every call.
        return m_8093_();
    }

    // isInstantenous
    public boolean m_8093_() {
        return this == MobEffects.f_19601_ || this == MobEffects.f_19602_;
    }

    // getOrCreateDescriptionId: "effect.<ns>.<path>" of the registry key
    protected String m_19480_() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.f_256974_.m_7981_(this);
            // An unregistered effect gets "effect.unregistered" here, while vanilla's
            // description-id helper gives "effect.unregistered_sadface".
            descriptionId = key == null ? "effect.unregistered" : "effect." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    // getDescriptionId
    public String m_19481_() {
        return m_19480_();
    }

    // getDisplayName
    public net.minecraft.network.chat.Component m_19482_() {
        return net.minecraft.network.chat.Component.m_237115_(m_19481_());
    }

    // getCategory
    public MobEffectCategory m_19483_() {
        return category;
    }

    // addAttributeModifier
    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), "effect modifier", amount, operation));
        return this;
    }

    // removeAttributeModifiers
    public void m_6386_(LivingEntity entity, AttributeMap map, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> entry : attributeModifiers.entrySet()) {
            AttributeInstance instance = map.m_22146_(entry.getKey());
            if (instance != null) instance.m_22130_(entry.getValue());
        }
    }

    // addAttributeModifiers: amount scaled by (amplifier + 1), replacing the previous one
    public void m_6385_(LivingEntity entity, AttributeMap map, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> entry : attributeModifiers.entrySet()) {
            AttributeInstance instance = map.m_22146_(entry.getKey());
            if (instance != null) {
                AttributeModifier modifier = entry.getValue();
                instance.m_22130_(modifier);
                instance.m_22125_(new AttributeModifier(modifier.m_22209_(), m_19481_() + " " + amplifier,
                        modifier.m_22218_() * (amplifier + 1), modifier.m_22217_()));
            }
        }
    }
}
