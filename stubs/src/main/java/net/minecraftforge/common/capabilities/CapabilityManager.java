// Stand-in for net.minecraftforge.common.capabilities.CapabilityManager: one Capability per type.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> PROVIDERS = new ConcurrentHashMap<>();

    private CapabilityManager() {
    }

    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return get(type.getType(), false);
    }

    @SuppressWarnings("unchecked")
    static <T> Capability<T> get(String realName, boolean registering) {
        Capability<T> cap = (Capability<T>) PROVIDERS.computeIfAbsent(realName, Capability::new);
        // A repeated registration only sets the flag again in this stub, whereas Forge throws an
        // IllegalArgumentException.
        if (registering) {
            cap.registered = true;
        }
        return cap;
    }

    /** Marks the capability of this type as registered (used by RegisterCapabilitiesEvent). */
    static <T> Capability<T> register(Class<T> type) {
        return get(type.getName().replace('.', '/'), true);
    }
}
