// Stand-in for io.github.apace100.origins.registry.ModComponents: the origin component key.
package io.github.apace100.origins.registry;

import dev.onyxstudios.cca.api.v3.component.ComponentKey;
import io.github.apace100.origins.component.OriginComponent;
import net.minecraft.resources.ResourceLocation;

public final class ModComponents {
    /**
     * Built directly, not through the Cardinal Components registry as Origins does.
     */
    public static final ComponentKey<OriginComponent> ORIGIN = new ComponentKey<>(new ResourceLocation("origins", "origin"));

    private ModComponents() {
    }
}
