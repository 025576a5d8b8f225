// Stand-in for io.github.apace100.origins.component.OriginComponent: a player's origin per layer
// (layers named by their id here), each starting as Origin.EMPTY.
package io.github.apace100.origins.component;

import java.util.LinkedHashMap;
import java.util.Map;

import io.github.apace100.origins.origin.Origin;
import net.minecraft.resources.ResourceLocation;

public class OriginComponent {
    private final Map<ResourceLocation, Origin> origins = new LinkedHashMap<>();

    /** Host: a component for the given layers, none chosen yet. */
    public OriginComponent(ResourceLocation... layers) {
        for (ResourceLocation layer : layers) {
            origins.put(layer, Origin.EMPTY);
        }
    }

    /** True when every layer has an origin other than the empty one. */
    public boolean hasAllOrigins() { // hasAllOrigins
        return origins.values().stream().noneMatch(origin -> origin == Origin.EMPTY);
    }

    public Map<ResourceLocation, Origin> getOrigins() { // getOrigins
        return origins;
    }

    /** Host: the origin chosen on a layer, as the server stores it after the choice. */
    public void setOrigin(ResourceLocation layer, Origin origin) {
        origins.put(layer, origin);
    }
}
