/*
 * Registers six ranged player attributes under the zqdnd namespace through a Forge deferred
 * register, and adds each one to EntityType.f_20532_ with a base of 10 when the attribute
 * modification event fires. The RegistryObjects hold a value only after the deferred register's
 * entries have been registered. The get() calls in addPlayerAttributes, and in
 * DndAbilityAllocation's ENTRIES, depend on that having happened first.
 */
package com.ixbevan.zqdnd.attribute;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DndAbilityAttributes {
    public static final String NAMESPACE = "zqdnd";

    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, NAMESPACE);

    public static final RegistryObject<Attribute> LI_LIANG = register("li_liang");
    public static final RegistryObject<Attribute> TI_ZHI = register("ti_zhi");
    public static final RegistryObject<Attribute> ZHI_LI = register("zhi_li");
    public static final RegistryObject<Attribute> MIN_JIE = register("min_jie");
    public static final RegistryObject<Attribute> MEI_LI = register("mei_li");
    public static final RegistryObject<Attribute> GAN_ZHI = register("gan_zhi");

    private DndAbilityAttributes() {
    }

    public static void addPlayerAttributes(EntityAttributeModificationEvent event) {
        // The base of 10 matches each attribute's own default and the value at which
        // DndAbilityAllocation counts no points spent.
        event.add(EntityType.f_20532_, LI_LIANG.get(), 10.0D);
        event.add(EntityType.f_20532_, TI_ZHI.get(), 10.0D);
        event.add(EntityType.f_20532_, ZHI_LI.get(), 10.0D);
        event.add(EntityType.f_20532_, MIN_JIE.get(), 10.0D);
        event.add(EntityType.f_20532_, MEI_LI.get(), 10.0D);
        event.add(EntityType.f_20532_, GAN_ZHI.get(), 10.0D);
    }

    // Each ability defaults to 10, ranges over 0..200 and is synced to the client.
    private static RegistryObject<Attribute> register(String id) {
        // The translation key takes the form attribute.zqdnd.<id>, such as
        // attribute.zqdnd.li_liang.
        return ATTRIBUTES.register(id, () -> new RangedAttribute("attribute." + NAMESPACE + "." + id, 10.0D, 0.0D, 200.0D).m_22084_(true));
    }
}
