// Stand-in for net.minecraftforge.common.capabilities.CapabilityDispatcher: asks each attached
// provider in turn; entities and item stacks may use it for getCapability.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.util.LazyOptional;

public final class CapabilityDispatcher implements ICapabilityProvider {
    private final List<ICapabilityProvider> providers;

    public CapabilityDispatcher(Map<ResourceLocation, ICapabilityProvider> list) {
        this.providers = new ArrayList<>(list.values());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        for (ICapabilityProvider provider : providers) {
            LazyOptional<T> result = provider.getCapability(cap, side);
            // A provider that returns null is skipped here, while Forge's dispatcher throws on it.
            if (result != null && result.isPresent()) {
                return result;
            }
        }
        return LazyOptional.empty();
    }
}
