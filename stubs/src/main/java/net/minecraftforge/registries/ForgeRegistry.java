// Stand-in for net.minecraftforge.registries.ForgeRegistry: an IForgeRegistry backed by the game's
// MappedRegistry of the same key (found through BuiltInRegistries.byKey()).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Forge's ForgeRegistry keeps its own maps of names and values; this stub holds only the key and
 * reads and writes the game's MappedRegistry on every call.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;

    public ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    /** The game registry for a registry key; fails when the game has none. */
    @SuppressWarnings("unchecked")
    static <T> MappedRegistry<T> vanilla(ResourceKey<? extends Registry<?>> registryKey) {
        MappedRegistry<?> registry = BuiltInRegistries.byKey().get(registryKey);
        if (registry == null) {
            throw new IllegalStateException("No registry for key " + registryKey);
        }
        return (MappedRegistry<T>) registry;
    }

    private MappedRegistry<V> delegate() {
        return vanilla(key);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    // m_135782_ location
    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(String name, V value) {
        register(new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), name), value);
    }

    @Override
    public void register(ResourceLocation name, V value) {
        delegate().register(name, value);
    }

    // m_7804_ containsKey
    @Override
    public boolean containsKey(ResourceLocation name) {
        return delegate().m_7804_(name);
    }

    // m_7745_ get
    @Override
    public V getValue(ResourceLocation name) {
        return delegate().m_7745_(name);
    }

    @Override
    public Collection<V> getValues() {
        Collection<V> values = new ArrayList<>();
        for (V value : delegate()) {
            values.add(value);
        }
        return values;
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + key.m_135782_() + "]";
    }
}
