// Stand-in for net.minecraft.core.MappedRegistry: a registry kept in insertion order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    // Host constructor (vanilla also takes a Lifecycle).
    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Host: registers value under id and returns it; a second value under the same id is refused. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // Nothing freezes this registry, so registration stays open for the whole run, where
        // vanilla refuses writes once the registry is frozen; it also returns the value, not the
        // holder vanilla returns.
        if (byLocation.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value already registered as " + byValue.get(value).m_205785_() + ": " + id);
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        ResourceKey<T> entryKey = (ResourceKey<T>) ResourceKey.m_135785_((ResourceKey) key, id);
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byLocation.put(id, holder);
        byValue.put(value, holder);
        byId.add(value);
        return value;
    }

    @Override public ResourceLocation m_7981_(T value) { // getKey
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.m_205785_().m_135782_();
    }

    @Override public Optional<ResourceKey<T>> m_7854_(T value) { // getResourceKey
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Optional.empty() : Optional.of(holder.m_205785_());
    }

    @Override public T m_7745_(ResourceLocation id) { // get
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder == null ? null : holder.m_203334_();
    }

    @Override public boolean m_7804_(ResourceLocation id) { // containsKey
        return id != null && byLocation.containsKey(id);
    }

    @Override public Set<ResourceLocation> m_6566_() { // keySet
        return Collections.unmodifiableSet(new LinkedHashSet<>(byLocation.keySet()));
    }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() { // entrySet
        Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byLocation.values()) {
            entries.add(Map.entry(holder.m_205785_(), holder.m_203334_()));
        }
        return Collections.unmodifiableSet(entries);
    }

    @Override public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entryKey) { // getHolder
        if (entryKey == null || !entryKey.m_135783_(key)) return Optional.empty(); // isFor this registry
        return Optional.ofNullable(byLocation.get(entryKey.m_135782_()));
    }

    @Override public Iterator<T> iterator() {
        // Iterates a copy made now, so later registrations are not seen; vanilla iterates the live
        // list.
        return Collections.unmodifiableList(new ArrayList<>(byId)).iterator();
    }

    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
