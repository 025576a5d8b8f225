// Stand-in for net.minecraft.core.registries.BuiltInRegistries: registries holding a few vanilla
// entries each, plus what the mod registers (Forge's RegisterEvent/DeferredRegister write into byKey()).
package net.minecraft.core.registries;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> BY_KEY = new LinkedHashMap<>();

    /**
     * ITEM and BLOCK are plain registries here, so get of an unknown id gives null and getKey of
     * an unregistered value gives null; in vanilla both are defaulted to air and give air and
     * minecraft:air instead.
     */
    public static final MappedRegistry<Item> f_257033_ = create(Registries.f_256913_); // ITEM
    public static final MappedRegistry<Block> f_256975_ = create(Registries.f_256747_); // BLOCK
    public static final MappedRegistry<Attribute> f_256951_ = create(Registries.f_256728_); // ATTRIBUTE
    public static final MappedRegistry<MobEffect> f_256974_ = create(Registries.f_256929_); // MOB_EFFECT
    public static final MappedRegistry<Enchantment> f_256876_ = create(Registries.f_256762_); // ENCHANTMENT
    public static final MappedRegistry<EntityType<?>> f_256780_ = create(Registries.f_256939_); // ENTITY_TYPE
    public static final MappedRegistry<SoundEvent> f_256894_ = create(Registries.f_256840_); // SOUND_EVENT
    /** Host: damage types (a data-pack registry in vanilla, reached through Level.m_9598_()). */
    public static final MappedRegistry<DamageType> DAMAGE_TYPE = create(Registries.f_268580_);

    static {
        bootstrapItemsAndBlocks();
        bootstrapEnchantments();
        bootstrapSounds();
        bootstrapDamageTypes();
        // The entity stand-in's vanilla constants, under their vanilla ids.
        Attributes.vanilla().forEach((path, value) -> vanilla(f_256951_, path, value));
        MobEffects.vanilla().forEach((path, value) -> vanilla(f_256974_, path, value));
        EntityType.vanilla().forEach((path, value) -> vanilla(f_256780_, path, value));
    }

    private static <T> MappedRegistry<T> create(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        BY_KEY.put(key, registry);
        return registry;
    }

    /** Host: registry key → registry, for Forge's RegisterEvent / DeferredRegister and RegistryAccess. */
    public static Map<ResourceKey<?>, MappedRegistry<?>> byKey() {
        return Collections.unmodifiableMap(BY_KEY);
    }

    /** Host: the holder of a vanilla damage type ("magic", "generic", ...), as DamageSources needs. */
    public static Holder.Reference<DamageType> damageType(String path) {
        return DAMAGE_TYPE.m_203636_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", path)))
            .orElseThrow(() -> new IllegalArgumentException("unknown damage type " + path));
    }

    /** Registers value under minecraft:path unless the id or the value is registered already. */
    private static <T> void vanilla(MappedRegistry<T> registry, String path, T value) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        if (value == null || registry.m_7804_(id) || registry.m_7981_(value) != null) return;
        registry.register(id, value);
    }

    private static void bootstrapItemsAndBlocks() {
        // Only these ten items and five blocks are registered, while the game registers every
        // vanilla item and block, so any other vanilla id is absent here.
        vanilla(f_257033_, "air", Items.f_41852_);
        vanilla(f_257033_, "paper", Items.f_42516_);
        vanilla(f_257033_, "book", Items.f_42517_);
        vanilla(f_257033_, "enchanted_book", Items.f_42690_);
        vanilla(f_257033_, "stick", Items.f_42398_);
        vanilla(f_257033_, "apple", Items.f_42410_);
        vanilla(f_257033_, "diamond", Items.f_42415_);
        vanilla(f_257033_, "diamond_sword", Items.f_42388_);
        vanilla(f_257033_, "bow", Items.f_42411_);
        vanilla(f_257033_, "arrow", Items.f_42412_);
        vanilla(f_256975_, "air", Blocks.f_50016_);
        vanilla(f_256975_, "stone", Blocks.f_50069_);
        vanilla(f_256975_, "grass_block", Blocks.f_50440_);
        vanilla(f_256975_, "dirt", Blocks.f_50493_);
        vanilla(f_256975_, "chest", Blocks.f_50087_);
    }

    private static void bootstrapEnchantments() {
        // Fifteen enchantments only; the other vanilla enchantments are absent.
        vanilla(f_256876_, "protection", Enchantments.f_44965_);
        vanilla(f_256876_, "thorns", Enchantments.f_44972_);
        vanilla(f_256876_, "binding_curse", Enchantments.f_44975_);
        vanilla(f_256876_, "sharpness", Enchantments.f_44977_);
        vanilla(f_256876_, "smite", Enchantments.f_44978_);
        vanilla(f_256876_, "knockback", Enchantments.f_44980_);
        vanilla(f_256876_, "fire_aspect", Enchantments.f_44981_);
        vanilla(f_256876_, "looting", Enchantments.f_44982_);
        vanilla(f_256876_, "efficiency", Enchantments.f_44984_);
        vanilla(f_256876_, "unbreaking", Enchantments.f_44986_);
        vanilla(f_256876_, "fortune", Enchantments.f_44987_);
        vanilla(f_256876_, "power", Enchantments.f_44988_);
        vanilla(f_256876_, "infinity", Enchantments.f_44952_);
        vanilla(f_256876_, "mending", Enchantments.f_44962_);
        vanilla(f_256876_, "vanishing_curse", Enchantments.f_44963_);
    }

    private static void bootstrapSounds() {
        // Eleven sound events only; any other vanilla sound id is absent.
        for (String path : new String[] {"entity.experience_orb.pickup", "entity.player.levelup",
                "entity.player.attack.crit", "entity.arrow.hit_player", "entity.generic.explode",
                "block.note_block.bell", "block.anvil.use", "block.chest.open", "block.enchantment_table.use",
                "item.totem.use", "ui.button.click"}) {
            vanilla(f_256894_, path, SoundEvent.m_262824_(new ResourceLocation("minecraft", path)));
        }
    }

    private static void bootstrapDamageTypes() {
        DamageTypes.vanilla().forEach((key, value) -> vanilla(DAMAGE_TYPE, key.m_135782_().m_135815_(), value));
        // the other vanilla damage types (skipped where the entity stand-in already gave one)
        String[] types = {
            // id, msgId, exhaustion
            "in_fire", "inFire", "0.1", "lightning_bolt", "lightningBolt", "0.1", "on_fire", "onFire", "0",
            "lava", "lava", "0.1", "hot_floor", "hotFloor", "0.1", "in_wall", "inWall", "0",
            "cramming", "cramming", "0", "drown", "drown", "0", "starve", "starve", "0",
            "cactus", "cactus", "0.1", "fall", "fall", "0", "fly_into_wall", "flyIntoWall", "0",
            "out_of_world", "outOfWorld", "0", "generic", "generic", "0", "magic", "magic", "0",
            "wither", "wither", "0", "dragon_breath", "dragonBreath", "0", "freeze", "freeze", "0",
            "falling_block", "fallingBlock", "0.1", "falling_anvil", "anvil", "0.1", "sting", "sting", "0.1",
            "mob_attack", "mob", "0.1", "mob_attack_no_aggro", "mob", "0.1", "player_attack", "player", "0.1",
            "arrow", "arrow", "0.1", "trident", "trident", "0.1", "mob_projectile", "mob", "0.1",
            "fireworks", "fireworks", "0.1", "fireball", "fireball", "0.1",
            "unattributed_fireball", "onFire", "0.1", "wither_skull", "witherSkull", "0.1",
            "thrown", "thrown", "0.1", "indirect_magic", "indirectMagic", "0", "thorns", "thorns", "0.1",
            "explosion", "explosion", "0.1", "player_explosion", "explosion.player", "0.1",
            "sonic_boom", "sonic_boom", "0", "outside_border", "outsideBorder", "0",
            "generic_kill", "genericKill", "0"};
        for (int i = 0; i < types.length; i += 3) {
            vanilla(DAMAGE_TYPE, types[i], new DamageType(types[i + 1], Float.parseFloat(types[i + 2])));
        }
        // The vanilla damage type tags the code asks about (data-driven in the game; a host table here).
        tag("is_projectile", "arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball", "wither_skull", "thrown");
        tag("is_fire", "in_fire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball");
        tag("is_explosion", "fireworks", "explosion", "player_explosion");
        tag("is_fall", "fall");
        tag("bypasses_armor", "on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither",
            "dragon_breath", "starve", "fall", "freeze", "magic", "indirect_magic", "out_of_world", "generic_kill",
            "sonic_boom", "outside_border");
    }

    private static void tag(String tagPath, String... typePaths) {
        TagKey<DamageType> tag = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", tagPath));
        for (String path : typePaths) {
            DamageType type = DAMAGE_TYPE.m_7745_(new ResourceLocation("minecraft", path));
            if (type != null) TagKey.addToTag(tag, type);
        }
    }

    private BuiltInRegistries() {}
}
