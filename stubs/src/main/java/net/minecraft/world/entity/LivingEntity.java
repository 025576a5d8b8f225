// Stand-in for net.minecraft.world.entity.LivingEntity: only what zq_dnd calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    // DamageTypeTags.BYPASSES_ARMOR
    private static final TagKey<DamageType> BYPASSES_ARMOR = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", "bypasses_armor"));

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    protected boolean f_20890_; // dead
    public int f_20919_; // deathTime
    protected float f_20898_; // lastHurt
    private LivingEntity lastHurtByMob;
    private boolean blocking;
    private boolean onClimbable;
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(type.defaultAttributes());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.f_41583_);
            lastEquipment.put(slot, ItemStack.f_41583_);
        }
        this.health = m_21233_();
    }

    // ---- health ----

    // getHealth
    public float m_21223_() {
        return health;
    }

    // setHealth: clamped to [0, max health]
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    // getMaxHealth
    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    // heal
    public void m_5634_(float amount) {
        float current = m_21223_();
        // Forge's heal first posts LivingHealEvent, which can cancel the heal or change the
        // amount; this stub applies the amount as given.
        if (current > 0.0F) m_21153_(current + amount);
    }

    // getAbsorptionAmount
    public float m_6103_() {
        return absorptionAmount;
    }

    // setAbsorptionAmount
    public void m_7911_(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    // isDeadOrDying
    public boolean m_21224_() {
        return m_21223_() <= 0.0F;
    }

    // isAlive
    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0F;
    }

    // getMobType
    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    // ---- damage ----

    // hurt: vanilla invulnerability window, then LivingHurtEvent, armor and resistance, absorption,
    // LivingDamageEvent, health; death (LivingDeathEvent) at 0
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike Forge, no LivingAttackEvent is posted first, and there is no shield blocking or
        // knockback.
        if (m_213877_() || f_20890_ || m_21224_()) return false;
        if (m_9236_() != null && m_9236_().m_5776_()) return false;
        if (source.m_276093_(DamageTypes.f_268468_) && m_21023_(MobEffects.f_19607_)) return false;
        float dealt;
        if ((float) f_19802_ > 10.0F) {
            if (amount <= f_20898_) return false;
            dealt = amount - f_20898_;
            f_20898_ = amount;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            dealt = amount;
        }
        LivingHurtEvent hurtEvent = new LivingHurtEvent(this, source, dealt);
        if (MinecraftForge.EVENT_BUS.post(hurtEvent)) return false;
        actuallyHurt(source, hurtEvent.getAmount());
        if (source.m_7639_() instanceof LivingEntity attacker && attacker != this) lastHurtByMob = attacker;
        if (m_21224_()) m_6667_(source);
        return true;
    }

    private void actuallyHurt(DamageSource source, float amount) {
        if (amount <= 0.0F) return;
        amount = damageAfterArmor(source, amount);
        amount = damageAfterResistance(source, amount);
        float afterAbsorption = Math.max(amount - m_6103_(), 0.0F);
        m_7911_(m_6103_() - (amount - afterAbsorption));
        LivingDamageEvent damageEvent = new LivingDamageEvent(this, source, afterAbsorption);
        if (MinecraftForge.EVENT_BUS.post(damageEvent)) return;
        float damage = damageEvent.getAmount();
        if (damage != 0.0F) m_21153_(m_21223_() - damage);
    }

    // CombatRules.getDamageAfterAbsorb with the armor and toughness attributes
    private float damageAfterArmor(DamageSource source, float amount) {
        if (source.m_269533_(BYPASSES_ARMOR)) return amount;
        AttributeInstance armorInstance = m_21051_(Attributes.f_22284_);
        AttributeInstance toughnessInstance = m_21051_(Attributes.f_22285_);
        // Vanilla floors the armor value and calls hurtArmor first; here the raw attribute value
        // is used and hurtArmor is never called.
        float armor = armorInstance == null ? 0.0F : (float) armorInstance.m_22135_();
        float toughness = toughnessInstance == null ? 0.0F : (float) toughnessInstance.m_22135_();
        if (armor <= 0.0F) return amount;
        float f = 2.0F + toughness / 4.0F;
        float f1 = Math.max(armor * 0.2F, Math.min(armor - amount / f, 20.0F));
        return amount * (1.0F - f1 / 25.0F);
    }

    // Resistance: 20% less per level (not for falling out of the world)
    private float damageAfterResistance(DamageSource source, float amount) {
        MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
        // Vanilla tests the bypasses-resistance tag rather than one damage type, and then applies
        // protection enchantments, which this stub ignores.
        if (resistance == null || source.m_276093_(DamageTypes.f_268724_)) return amount;
        int level = (resistance.m_19564_() + 1) * 5;
        return Math.max(amount * (25 - level) / 25.0F, 0.0F);
    }

    // die: LivingDeathEvent (canceled: the entity lives on), then marked dead
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        // Vanilla also drops loot and credits the killer here; this stub only sets the flag.
        if (!m_213877_() && !f_20890_) f_20890_ = true;
    }

    // ---- effects ----

    // addEffect
    public boolean m_7292_(MobEffectInstance instance) {
        return m_147207_(instance, null);
    }

    // addEffect(instance, source)
    public boolean m_147207_(MobEffectInstance instance, Entity source) {
        if (!m_7301_(instance)) return false;
        MobEffectInstance existing = activeEffects.get(instance.m_19544_());
        if (existing == null) {
            activeEffects.put(instance.m_19544_(), instance);
            onEffectAdded(instance);
            return true;
        }
        if (existing.m_19558_(instance)) {
            onEffectUpdated(existing);
            return true;
        }
        return false;
    }

    // canBeAffected
    public boolean m_7301_(MobEffectInstance instance) {
        // This always returns true here; vanilla refuses regeneration and poison to undead mobs
        // and posts Forge's MobEffectEvent.Applicable.
        return true;
    }

    // hasEffect
    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    // getEffect
    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    // getActiveEffects
    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    // removeEffectNoUpdate
    public MobEffectInstance m_6234_(MobEffect effect) {
        return activeEffects.remove(effect);
    }

    // removeEffect
    public boolean m_21195_(MobEffect effect) {
        // Forge first posts MobEffectEvent.Remove and returns false when that event is canceled;
        // this stub removes the effect directly.
        MobEffectInstance removed = m_6234_(effect);
        if (removed == null) return false;
        onEffectRemoved(removed);
        return true;
    }

    // removeAllEffects
    public boolean m_21219_() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            activeEffects.remove(instance.m_19544_());
            onEffectRemoved(instance);
        }
        return true;
    }

    private void onEffectAdded(MobEffectInstance instance) {
        instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
        if (instance.m_19544_() == MobEffects.f_19617_) m_7911_(Math.max(m_6103_(), 4 * (instance.m_19564_() + 1)));
    }

    private void onEffectUpdated(MobEffectInstance instance) {
        instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
        instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
    }

    private void onEffectRemoved(MobEffectInstance instance) {
        instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
        if (instance.m_19544_() == MobEffects.f_19617_) m_7911_(m_6103_() - 4 * (instance.m_19564_() + 1));
    }

    // tickEffects: counts each effect down, applying it when due; expired ones are removed
    protected void m_21217_() {
        Iterator<MobEffect> it = new ArrayList<>(activeEffects.keySet()).iterator();
        while (it.hasNext()) {
            MobEffect effect = it.next();
            MobEffectInstance instance = activeEffects.get(effect);
            if (instance == null) continue;
            // In vanilla the callback refreshes the effect's modifiers, and expiry posts
            // MobEffectEvent.Expired; neither happens here.
            if (!instance.m_19552_(this, () -> { })) {
                if (activeEffects.get(effect) == instance) {
                    activeEffects.remove(effect);
                    onEffectRemoved(instance);
                }
            }
        }
    }

    // ---- equipment ----

    // getItemBySlot
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    // setItemSlot
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    // getMainHandItem
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    // getOffhandItem
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    // getHandSlots
    @Override
    public Iterable<ItemStack> m_6167_() {
        return List.of(m_6844_(EquipmentSlot.MAINHAND), m_6844_(EquipmentSlot.OFFHAND));
    }

    // getArmorSlots
    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    // detectEquipmentUpdates: LivingEquipmentChangeEvent for every slot whose stack changed since the last tick
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.get(slot);
            ItemStack now = m_6844_(slot);
            // Stacks are compared by reference, not by their contents as in vanilla, and the
            // items' attribute modifiers are never applied.
            if (before != now && !(before.m_41619_() && now.m_41619_())) {
                MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
            }
            lastEquipment.put(slot, now);
        }
    }

    // ---- attributes ----

    // getAttribute: an instance for every registered attribute, null for an unregistered one
    public AttributeInstance m_21051_(Attribute attribute) {
        // Vanilla returns null for any attribute that is not in the entity type's supplier.
        if (attribute == null || BuiltInRegistries.f_256951_.m_7981_(attribute) == null) return null;
        return attributes.m_22146_(attribute);
    }

    // getAttributeValue
    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = m_21051_(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.m_22135_();
    }

    // ---- states ----

    // isBlocking
    public boolean m_21254_() {
        // blocking, onClimbable and sleepingPos are never set in this class, so these three checks
        // always report false, unlike vanilla.
        return blocking;
    }

    // onClimbable
    public boolean m_6147_() {
        return onClimbable;
    }

    // isSleeping
    public boolean m_5803_() {
        return sleepingPos != null;
    }

    // ---- ticking and saving ----

    // tick: base tick, invulnerability countdown, effects, equipment changes, death
    @Override
    public void m_8119_() {
        // Unlike vanilla, no Forge LivingTickEvent is posted and there is no AI step.
        super.m_8119_();
        if (f_19802_ > 0) f_19802_--;
        if (m_21223_() > m_21233_()) m_21153_(m_21233_());
        m_21217_();
        detectEquipmentUpdates();
        if (m_21224_()) {
            f_20919_++;
            if (f_20919_ >= 20 && !m_213877_() && !(this instanceof net.minecraft.world.entity.player.Player)) {
                m_142687_(RemovalReason.KILLED);
            }
        }
    }

    // readAdditionalSaveData: Health and AbsorptionAmount
    @Override
    protected void m_7378_(CompoundTag tag) {
        // Vanilla also restores attributes, active effects and timers from the tag; this stub
        // reads only these two values.
        if (tag.m_128425_("AbsorptionAmount", 99)) m_7911_((float) tag.m_128459_("AbsorptionAmount"));
        if (tag.m_128425_("Health", 99)) m_21153_((float) tag.m_128459_("Health"));
    }
}
