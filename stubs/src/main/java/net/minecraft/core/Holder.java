// Stand-in for net.minecraft.core.Holder: only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_(); // value

    Optional<ResourceKey<T>> m_203543_(); // unwrapKey

    default boolean m_203656_(TagKey<T> tag) { // is(TagKey): answered from TagKey's host table
        return tag.contains(this.m_203334_());
    }

    /** A registry entry: key plus value (vanilla Holder.Reference). */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        // Host constructor: key may be null for a value that is not (yet) registered.
        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> m_205785_() { // key
            if (key == null) throw new IllegalStateException("Trying to access unbound value: " + value);
            return key;
        }

        @Override public T m_203334_() { return value; }

        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.ofNullable(key); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
