// Stand-in for dev.onyxstudios.cca.api.v3.component.ComponentKey: one component type and the
// component each entity holds. Kept per entity UUID, so the server player and the client player
// of one game read the same component, as a synced component does.
package dev.onyxstudios.cca.api.v3.component;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class ComponentKey<C> {
    private final ResourceLocation id;
    private final Map<UUID, C> components = new ConcurrentHashMap<>();

    public ComponentKey(ResourceLocation id) {
        this.id = id;
    }

    /** The provider's component; NoSuchElementException when it has none. */
    public C get(Object provider) { // get
        C component = provider instanceof Entity entity ? components.get(entity.m_20148_()) : null; // getUUID
        if (component == null) {
            throw new NoSuchElementException(provider + " does not provide " + id);
        }
        return component;
    }

    /** Host: give the entity this component (null takes it away). */
    public void attach(Entity entity, C component) {
        if (component == null) {
            components.remove(entity.m_20148_());
        } else {
            components.put(entity.m_20148_(), component);
        }
    }
}
