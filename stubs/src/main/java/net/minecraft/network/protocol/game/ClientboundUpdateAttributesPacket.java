// Stand-in for net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket: a snapshot of an
// entity's attribute instances (base value and modifiers) sent to the client.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ClientboundUpdateAttributesPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final List<AttributeSnapshot> attributes = new ArrayList<>();

    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> instances) {
        this.entityId = entityId;
        for (AttributeInstance instance : instances) {
            // m_22099_ getAttribute, m_22115_ getBaseValue, m_22122_ getModifiers
            attributes.add(new AttributeSnapshot(instance.m_22099_(), instance.m_22115_(), new ArrayList<>(instance.m_22122_())));
        }
    }

    /** One attribute's base value and modifiers at the time the packet was made. */
    public record AttributeSnapshot(Attribute attribute, double base, Collection<AttributeModifier> modifiers) {
    }
}
