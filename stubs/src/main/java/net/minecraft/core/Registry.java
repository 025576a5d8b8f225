// Stand-in for net.minecraft.core.Registry: only what the mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation m_7981_(T value); // getKey (null when not registered)

    Optional<ResourceKey<T>> m_7854_(T value); // getResourceKey

    T m_7745_(ResourceLocation id); // get (null when absent)

    boolean m_7804_(ResourceLocation id); // containsKey

    Set<ResourceLocation> m_6566_(); // keySet

    Set<Map.Entry<ResourceKey<T>, T>> m_6579_(); // entrySet

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key); // getHolder
}
