// Stand-in for net.minecraft.tags.TagKey: a tag id plus a host table of which values it holds.
package net.minecraft.tags;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private static final Map<TagKey<?>, Set<Object>> TABLE = new ConcurrentHashMap<>();

    public final ResourceKey<? extends Registry<T>> f_203867_; // registry
    public final ResourceLocation f_203868_; // location

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.f_203867_ = Objects.requireNonNull(registry);
        this.f_203868_ = Objects.requireNonNull(location);
    }

    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { // create
        return new TagKey<>(registry, location);
    }

    /** Host: puts value into tag (what a data pack's tag file does in the game). */
    public static <T> void addToTag(TagKey<T> tag, T value) {
        TABLE.computeIfAbsent(tag, k -> Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()))).add(value);
    }

    /** Host: takes value out of tag. */
    public static <T> void removeFromTag(TagKey<T> tag, T value) {
        Set<Object> members = TABLE.get(tag);
        if (members != null) members.remove(value);
    }

    /** Host: whether value is in this tag. */
    public boolean contains(T value) {
        Set<Object> members = TABLE.get(this);
        return members != null && value != null && members.contains(value);
    }

    @Override public boolean equals(Object o) {
        return o instanceof TagKey<?> other && f_203867_.equals(other.f_203867_) && f_203868_.equals(other.f_203868_);
    }

    @Override public int hashCode() { return 31 * f_203867_.hashCode() + f_203868_.hashCode(); }

    @Override public String toString() { return "TagKey[" + f_203867_.m_135782_() + " / " + f_203868_ + "]"; }
}
