// Stand-in for net.minecraftforge.common.capabilities.ForgeCapabilities: Forge's own capabilities.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public final class ForgeCapabilities {
    public static final Capability<IItemHandler> ITEM_HANDLER = CapabilityManager.get(new CapabilityToken<>() {});

    static {
        // Forge registers its own capabilities itself
        CapabilityManager.register(IItemHandler.class);
    }

    private ForgeCapabilities() {
    }
}
