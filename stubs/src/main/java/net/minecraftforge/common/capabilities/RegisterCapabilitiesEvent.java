// Stand-in for net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent (mod bus).
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public final class RegisterCapabilitiesEvent extends Event {
    public RegisterCapabilitiesEvent() {
    }

    public <T> void register(Class<T> type) {
        CapabilityManager.register(type);
    }
}
