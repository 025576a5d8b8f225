// Stand-in for net.minecraft.world.level.Level: keeps entities, block states and block entities,
// time and weather, and answers entity queries by box.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld")); // OVERWORLD
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether")); // NETHER
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end")); // END

    /** Lowest and highest (exclusive) block y of a level, as the overworld's. */
    public static final int MIN_Y = -64, MAX_Y = 320;

    public final boolean f_46443_; // isClientSide
    private final ResourceKey<Level> dimension;
    private final Map<Entity, Boolean> entities = new LinkedHashMap<>();
    private final Map<Pos, BlockState> blockStates = new HashMap<>();
    private final Map<Pos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Pos, Integer> blockLight = new HashMap<>();
    private final List<PlayedSound> playedSounds = new ArrayList<>();
    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;

    private record Pos(int x, int y, int z) {
        static Pos of(BlockPos pos) { return new Pos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }
    }

    /** What m_5594_ playSound was asked to play (host: tests read it through playedSounds()). */
    public record PlayedSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    // Host constructor for ServerLevel and ClientLevel.
    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    public boolean m_5776_() { return f_46443_; } // isClientSide

    public ResourceKey<Level> m_46472_() { return dimension; } // dimension

    public RegistryAccess m_9598_() { return RegistryAccess.BUILTIN; } // registryAccess

    public MinecraftServer m_7654_() { return null; } // getServer (ServerLevel answers it)

    // ---- time ----

    public long m_46467_() { return gameTime; } // getGameTime

    public long m_46468_() { return dayTime; } // getDayTime

    /** Host: one tick of time: game time and day time each advance by one. */
    protected void advanceTime(boolean daylightCycle) {
        gameTime++;
        if (daylightCycle) dayTime++;
    }

    public float m_46942_(float partialTick) { // getTimeOfDay (celestial angle 0..1, 0 = noon)
        // Every dimension follows this curve, while vanilla fixes the time of day for the nether
        // and the end.
        double d0 = frac(dayTime / 24000.0D - 0.25D);
        double d1 = 0.5D - Math.cos(d0 * Math.PI) / 2.0D;
        return (float) (d0 * 2.0D + d1) / 3.0F;
    }

    public int m_7445_() { // getSkyDarken
        // Recomputed at each call, whereas vanilla caches the value once per tick.
        double d0 = 1.0D - m_46722_(1.0F) * 5.0F / 16.0D;
        double d1 = 1.0D - m_46661_(1.0F) * 5.0F / 16.0D;
        double d2 = 0.5D + 2.0D * Math.max(-0.25D, Math.min(0.25D, Math.cos(m_46942_(1.0F) * Math.PI * 2.0D)));
        return (int) ((1.0D - d2 * d0 * d1) * 11.0D);
    }

    private static double frac(double value) { return value - Math.floor(value); }

    private boolean dimensionHasSkyLight() { return !f_46429_.equals(dimension) && !f_46430_.equals(dimension); }

    // ---- weather ----

    public float m_46722_(float partialTick) { return rainLevel; } // getRainLevel

    /**
     * Neither level is blended by partialTick here, unlike vanilla, which interpolates from the
     * previous tick's value.
     */
    public float m_46661_(float partialTick) { return thunderLevel * rainLevel; } // getThunderLevel

    public void m_46734_(float level) { this.rainLevel = Math.max(0.0F, Math.min(1.0F, level)); } // setRainLevel

    public void m_46707_(float level) { this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level)); } // setThunderLevel

    public boolean m_46471_() { return m_46722_(1.0F) > 0.2F; } // isRaining

    public boolean m_46470_() { return dimensionHasSkyLight() && m_46661_(1.0F) > 0.9F; } // isThundering

    /** Host: clear, rain, or thunderstorm at once. */
    public void setWeather(boolean raining, boolean thundering) {
        m_46734_(raining || thundering ? 1.0F : 0.0F);
        m_46707_(thundering ? 1.0F : 0.0F);
    }

    // ---- light ----

    public int m_46803_(BlockPos pos) { // getMaxLocalRawBrightness: open sky less sky darkening, or block light
        // Every position counts as open sky, unlike vanilla, which reads the chunk's sky light:
        // clear noon gives sky darken 0 and brightness 15, and clear midnight gives darken 11 and
        // brightness 4.
        int sky = dimensionHasSkyLight() ? 15 - m_7445_() : 0;
        return Math.max(blockLight.getOrDefault(Pos.of(pos), 0), sky);
    }

    // ---- blocks ----

    public boolean m_46749_(BlockPos pos) { return pos.m_123342_() >= MIN_Y && pos.m_123342_() < MAX_Y; } // isLoaded

    public BlockState m_8055_(BlockPos pos) { // getBlockState (air where nothing was set)
        BlockState state = blockStates.get(Pos.of(pos));
        // Outside the height range this gives plain air, where vanilla answers void air.
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); } // isEmptyBlock

    /**
     * The flags are ignored: no neighbor updates, client sync or placement and removal callbacks
     * run here.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        if (!m_46749_(pos)) return false;
        Pos key = Pos.of(pos);
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        if (state.m_60795_()) blockStates.remove(key); else blockStates.put(key, state);
        if (old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(key);
            if (state.m_60734_() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.m_142194_(pos, state);
                if (blockEntity != null) m_151523_(blockEntity);
            }
        }
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); } // setBlockAndUpdate

    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(Pos.of(pos)); } // getBlockEntity

    /**
     * Stored whatever block stands there, and a replaced block entity is not marked removed,
     * unlike vanilla.
     */
    public void m_151523_(BlockEntity blockEntity) { // setBlockEntity
        blockEntity.m_142339_(this);
        blockEntities.put(Pos.of(blockEntity.m_58899_()), blockEntity);
    }

    // ---- sound ----

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { // playSound
        playedSounds.add(new PlayedSound(except, pos, sound, source, volume, pitch));
    }

    /** Host: the sounds played so far, oldest first. */
    public List<PlayedSound> playedSounds() { return Collections.unmodifiableList(playedSounds); }

    // ---- entities ----

    public boolean m_7967_(Entity entity) { // addFreshEntity
        // Only the same object is refused; vanilla's server level also turns away a second entity
        // with an existing UUID.
        if (entity == null || entities.containsKey(entity)) return false;
        entities.put(entity, Boolean.TRUE);
        return true;
    }

    /** Host: takes entity out of the level (what discard/kill/logout do in the game). */
    public void removeEntity(Entity entity) { entities.remove(entity); }

    /** Host: whether entity is in the level. */
    public boolean containsEntity(Entity entity) { return entities.containsKey(entity); }

    /** Host: every entity in the level, in the order they were added. */
    public List<Entity> entities() { return new ArrayList<>(entities.keySet()); }

    public Entity m_6815_(int id) { // getEntity(int)
        for (Entity entity : entities.keySet()) {
            if (entity.m_19879_() == id) return entity;
        }
        return null;
    }

    /** Host helper for ServerLevel.m_8791_ getEntity(UUID). */
    protected Entity entityByUuid(UUID uuid) {
        if (uuid == null) return null;
        for (Entity entity : entities.keySet()) {
            if (uuid.equals(entity.m_20148_())) return entity;
        }
        return null;
    }

    public List<? extends Player> m_6907_() { // players
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities.keySet()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { // getEntitiesOfClass
        return m_6443_(type, box, entity -> true);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { // getEntitiesOfClass
        List<T> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities.keySet())) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]"; }
}
