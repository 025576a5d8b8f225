// Stand-in for net.minecraft.core.Registry: only what the mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_(); // key (of the registry itself)

    ResourceLocation m_7981_(T value); // getKey (null when not registered)

    Optional<ResourceKey<T>> m_7854_(T value); // getResourceKey

    T m_7745_(ResourceLocation id); // get (null when absent)

    T m_6246_(ResourceKey<T> key); // get by ResourceKey (null when absent)

    Optional<T> m_6612_(ResourceLocation id); // getOptional

    boolean m_7804_(ResourceLocation id); // containsKey

    Set<ResourceLocation> m_6566_(); // keySet

    Set<Map.Entry<ResourceKey<T>, T>> m_6579_(); // entrySet

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key); // getHolder

    Holder<T> m_263177_(T value); // wrapAsHolder

    int m_7447_(T value); // getId (-1 when absent)

    T m_7942_(int id); // byId

    default Stream<T> m_123024_() { // stream
        java.util.List<T> values = new java.util.ArrayList<>();
        for (T value : this) values.add(value);
        return values.stream();
    }

    static <V, T extends V> T m_122961_(Registry<V> registry, String id, T value) { // register (by "ns:path" string)
        return m_122965_(registry, new ResourceLocation(id), value);
    }

    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) { // register
        if (registry instanceof MappedRegistry<V> mapped) {
            mapped.register(id, value);
            return value;
        }
        throw new IllegalArgumentException("cannot register into " + registry);
    }
}
