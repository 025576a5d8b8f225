// Stand-in for net.minecraft.world.entity.Entity: only what zq_dnd calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * A bare entity holding position, rotation, flags, tags, riding and removal state plus Forge
 * capabilities gathered at construction; most game logic that vanilla runs on these fields is
 * absent.
 */
public abstract class Entity implements ICapabilityProvider {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID(); // uuid
    protected final RandomSource f_19796_ = RandomSource.m_216327_(); // random
    public int f_19797_; // tickCount
    public float f_19789_; // fallDistance
    public int f_19802_; // invulnerableTime
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private double motionX;
    private double motionY;
    private double motionZ;
    private boolean onGround;
    private boolean inWater;
    private boolean sprinting;
    private boolean swimming;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    private int ticksFrozen;
    private Entity vehicle;
    private RemovalReason removalReason;
    private final Set<String> tags = new LinkedHashSet<>();
    private Team team;
    private Component customName;
    private CompoundTag persistentData;
    private DamageSources damageSources;

    // Forge capability providers gathered from AttachCapabilitiesEvent
    private final List<ICapabilityProvider> capabilityProviders = new ArrayList<>();
    private final List<Runnable> capabilityListeners = new ArrayList<>();
    private boolean capabilitiesValid = true;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(Entity.class, this);
        MinecraftForge.EVENT_BUS.post(event);
        capabilityProviders.addAll(event.getCapabilities().values());
        capabilityListeners.addAll(event.getListeners());
    }

    // ---- identity ----

    // getType
    public EntityType<?> m_6095_() {
        return type;
    }

    // getId
    public int m_19879_() {
        return id;
    }

    // getUUID
    public UUID m_20148_() {
        return f_19820_;
    }

    // setUUID
    public void m_20084_(UUID uuid) {
        this.f_19820_ = uuid;
    }

    // level
    public Level m_9236_() {
        return level;
    }

    // setLevel
    public void m_284535_(Level level) {
        this.level = level;
    }

    // getServer
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    // getRandom
    public RandomSource m_217043_() {
        return f_19796_;
    }

    // damageSources
    public DamageSources m_269291_() {
        // Each entity builds its own DamageSources, unlike vanilla, which returns the level's
        // shared one.
        if (damageSources == null) damageSources = new DamageSources(level.m_9598_());
        return damageSources;
    }

    // getName: custom name, else the type's name
    public Component m_7755_() {
        return customName != null ? customName : Component.m_237115_(type.m_20675_());
    }

    // ---- position and movement ----

    // getX
    public double m_20185_() {
        return x;
    }

    // getY
    public double m_20186_() {
        return y;
    }

    // getZ
    public double m_20189_() {
        return z;
    }

    // setPos
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // moveTo
    public void m_6027_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    // moveTo(x, y, z, yRot, xRot)
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    // teleportTo
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    // blockPosition
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    // getBoundingBox: the type's width and height around the position
    public AABB m_20191_() {
        double half = type.m_20678_() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.m_20679_(), z + half);
    }

    // getYRot
    public float m_146908_() {
        return yRot;
    }

    // setYRot
    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    // getXRot
    public float m_146909_() {
        return xRot;
    }

    // setXRot
    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    // setDeltaMovement
    public void m_20334_(double x, double y, double z) {
        this.motionX = x;
        this.motionY = y;
        this.motionZ = z;
    }

    // distanceTo
    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    // distanceToSqr(entity)
    public double m_20280_(Entity other) {
        return m_20275_(other.m_20185_(), other.m_20186_(), other.m_20189_());
    }

    // distanceToSqr(x, y, z)
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- state flags ----

    // onGround
    public boolean m_20096_() {
        return onGround;
    }

    // setOnGround
    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    // isInWater
    public boolean m_20069_() {
        return inWater;
    }

    // isSprinting
    public boolean m_20142_() {
        return sprinting;
    }

    // isSwimming
    public boolean m_6069_() {
        return swimming;
    }

    // isShiftKeyDown
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    // isOnFire
    public boolean m_6060_() {
        // Fire immunity is not checked, unlike vanilla, where a fire-immune entity never counts as
        // on fire.
        return remainingFireTicks > 0;
    }

    // setSecondsOnFire
    public void m_20254_(int seconds) {
        int ticks = seconds * 20;
        // No fire-protection reduction is applied, unlike vanilla, which shortens burning for
        // living entities wearing it.
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    // clearFire
    public void m_20095_() {
        this.remainingFireTicks = 0;
    }

    // getTicksFrozen
    public int m_146888_() {
        return ticksFrozen;
    }

    // ---- riding ----

    // isPassenger
    public boolean m_20159_() {
        return vehicle != null;
    }

    // getVehicle
    public Entity m_20202_() {
        return vehicle;
    }

    // startRiding
    public boolean m_20329_(Entity vehicle) {
        if (vehicle == this || vehicle == null) return false;
        // Only this field changes: the vehicle never lists this passenger and no riding checks
        // run, unlike vanilla.
        this.vehicle = vehicle;
        return true;
    }

    // stopRiding
    public void m_8127_() {
        this.vehicle = null;
    }

    // ---- removal ----

    // isRemoved
    public boolean m_213877_() {
        return removalReason != null;
    }

    // remove
    public void m_142687_(RemovalReason reason) {
        // A removed entity keeps its vehicle, whereas vanilla stops riding when the reason
        // destroys the entity.
        if (removalReason == null) removalReason = reason;
        if (level != null) level.removeEntity(this);
        invalidateCaps();
    }

    // discard
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    // isAlive
    public boolean m_6084_() {
        return !m_213877_();
    }

    // ---- tags and teams ----

    // getTags
    public Set<String> m_19880_() {
        return tags;
    }

    // getTeam
    public Team m_5647_() {
        return team;
    }

    // isAlliedTo(entity)
    public boolean m_7307_(Entity other) {
        return m_20031_(other.m_5647_());
    }

    // isAlliedTo(team)
    public boolean m_20031_(Team other) {
        return m_5647_() != null && m_5647_().m_83536_(other);
    }

    // ---- commands ----

    // getPermissionLevel
    protected int m_8088_() {
        return 0;
    }

    // hasPermissions
    public boolean m_20310_(int level) {
        return m_8088_() >= level;
    }

    // createCommandSourceStack
    public CommandSourceStack m_20203_() {
        ServerLevel serverLevel = level instanceof ServerLevel sl ? sl : null;
        return new CommandSourceStack(this, serverLevel, m_20194_(), m_8088_());
    }

    // ---- equipment seen by every entity ----

    // getHandSlots
    public Iterable<ItemStack> m_6167_() {
        return Collections.emptyList();
    }

    // getArmorSlots
    public Iterable<ItemStack> m_6168_() {
        return Collections.emptyList();
    }

    // getAllSlots: hands then armor
    public Iterable<ItemStack> m_20158_() {
        List<ItemStack> all = new ArrayList<>();
        m_6167_().forEach(all::add);
        m_6168_().forEach(all::add);
        return all;
    }

    // ---- ticking ----

    // tick
    public void m_8119_() {
        m_6075_();
    }

    // baseTick
    public void m_6075_() {
        f_19797_++;
        // Burning only counts down here; vanilla's baseTick also deals on-fire damage once a
        // second.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (onGround) f_19789_ = 0.0F;
    }

    // ---- saving ----

    // load: UUID, Tags, CustomName-free, ForgeData, then the subclass data
    public void m_20258_(CompoundTag tag) {
        // Pos, Motion and Rotation are not read, unlike vanilla's load, so a loaded entity keeps
        // its current position.
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        if (tag.m_128425_("FallDistance", 99)) f_19789_ = (float) tag.m_128459_("FallDistance");
        if (tag.m_128425_("Fire", 99)) remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128425_("OnGround", 99)) onGround = tag.m_128471_("OnGround");
        if (tag.m_128425_("Tags", 9)) {
            tags.clear();
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < Math.min(list.size(), 1024); i++) tags.add(list.m_128778_(i));
        }
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData");
        m_7378_(tag);
    }

    // readAdditionalSaveData
    protected void m_7378_(CompoundTag tag) {
    }

    // ---- Forge ----

    // Forge: per-entity data kept with the entity ("ForgeData")
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // Forge: asks the attached providers in order; empty when none answers or caps are invalidated
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!capabilitiesValid) return LazyOptional.empty();
        for (ICapabilityProvider provider : capabilityProviders) {
            LazyOptional<T> answer = provider.getCapability(cap, side);
            if (answer != null && answer.isPresent()) return answer;
        }
        return LazyOptional.empty();
    }

    // Forge: capabilities stop answering (entity removed, or the old player on clone)
    public void invalidateCaps() {
        if (!capabilitiesValid) return;
        capabilitiesValid = false;
        for (Runnable listener : capabilityListeners) listener.run();
    }

    // Forge: capabilities answer again
    public void reviveCaps() {
        capabilitiesValid = true;
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean save;

        /**
         * The destroy flag is ignored and neither flag is exposed, unlike vanilla's shouldDestroy
         * and shouldSave.
         */
        RemovalReason(boolean destroy, boolean save) {
            this.save = save;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
