// Stand-in for io.github.apace100.origins.origin.Origin: an origin's id and impact.
package io.github.apace100.origins.origin;

import net.minecraft.resources.ResourceLocation;

/**
 * Only an id and impact here; an Origins origin also carries powers, icon and order.
 */
public class Origin {
    public static final Origin EMPTY = new Origin(new ResourceLocation("origins", "empty"), Impact.NONE);

    private final ResourceLocation identifier;
    private final Impact impact;

    public Origin(ResourceLocation identifier, Impact impact) {
        this.identifier = identifier;
        this.impact = impact;
    }

    public ResourceLocation getIdentifier() { // getIdentifier
        return identifier;
    }

    public Impact getImpact() { // getImpact
        return impact;
    }
}
