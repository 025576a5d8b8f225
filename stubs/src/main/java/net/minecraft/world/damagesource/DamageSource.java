// Stand-in for net.minecraft.world.damagesource.DamageSource: only what zq_dnd calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/**
 * Describes one hit: a damage-type holder plus the direct and causing entities, with tag and key
 * checks answered by the holder.
 */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    // getDirectEntity
    public Entity m_7640_() {
        return directEntity;
    }

    // getEntity
    public Entity m_7639_() {
        return causingEntity;
    }

    // getMsgId
    public String m_19385_() {
        return type().msgId();
    }

    // is(TagKey): through the TagKey table
    public boolean m_269533_(TagKey<DamageType> tag) {
        return type.m_203656_(tag);
    }

    // is(ResourceKey)
    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.m_203543_().map(key::equals).orElse(false);
    }

    private DamageType type() {
        return type.m_203334_();
    }

    // typeHolder
    public Holder<DamageType> m_269150_() {
        return type;
    }

    @Override
    public String toString() {
        return "DamageSource (" + type().msgId() + ")";
    }
}
