// Stand-in for net.minecraftforge.registries.RegistryObject: a handle to an entry registered later;
// get() looks the entry up in the game registry once registration has happened.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<?>> registryKey;
    private T value;

    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey, String modid) {
        return new RegistryObject<>(name, registryKey);
    }

    /** The registered value; throws NullPointerException before it is registered, as Forge. */
    @Override
    public T get() {
        T ret = resolve();
        Objects.requireNonNull(ret, () -> "Registry Object not present: " + name);
        return ret;
    }

    // m_7804_ containsKey, m_7745_ get
    @SuppressWarnings("unchecked")
    private T resolve() {
        if (value == null) {
            MappedRegistry<Object> registry = ForgeRegistry.vanilla(registryKey);
            if (registry.m_7804_(name)) {
                value = (T) registry.m_7745_(name);
            }
        }
        return value;
    }

    public ResourceLocation getId() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RegistryObject<?> other && other.name.equals(name) && other.registryKey.equals(registryKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, registryKey);
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
