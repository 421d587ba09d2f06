// Stand-in for Minecraft's entity: a type (its size), a level, ids, position, motion, rotation, team, NeoForge's persistent
// data and data attachments. The stand-in world has no blocks, fluids or vehicles: nothing stands on ground, swims or rides.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public int tickCount;
    /** The position and yaw at the start of the current tick (what a frame interpolates from). */
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public int invulnerableTime;
    public float fallDistance;
    public float walkDist;
    public float walkDistO;
    public boolean hasImpulse;
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private final RandomSource random = RandomSource.create();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private CompoundTag persistentData;
    private boolean addedToLevel;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    /** The client's copy of an entity takes the id the server gave it. */
    public void setId(int id) {
        this.id = id;
    }

    public Level level() {
        return level;
    }

    /** Puts the entity in another level (a dimension change); the levels' entity lists are the caller's. */
    protected void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 position() {
        return position;
    }

    /** Moves the entity; before its first tick that is also where it was (nothing to interpolate from). */
    public void setPos(Vec3 position) {
        this.position = position;
        if (tickCount == 0) {
            xOld = position.x;
            yOld = position.y;
            zOld = position.z;
        }
    }

    public void setPos(double x, double y, double z) {
        setPos(new Vec3(x, y, z));
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return position.y + getBbHeight() * 0.85;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    /** The box around the entity: its width centred on its position, its height upward from it. */
    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + getBbHeight(), position.z + half);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public double distanceToSqr(Vec3 point) {
        return position.distanceToSqr(point);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    /** Yaw in degrees; 0 faces +Z, 90 faces -X. */
    public float getYRot() {
        return yRot;
    }

    /** The unit vector the entity looks along, from its yaw and pitch. */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    public boolean onGround() {
        return false;
    }

    public boolean isInWater() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    public boolean isSprinting() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    /** Entities that are not alive take no damage. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /** Called each tick for an entity a living player touches; most entities do nothing. */
    public void playerTouch(Player player) {
    }

    /** The item this entity attacks with; null for entities that have none. */
    public ItemStack getWeaponItem() {
        return null;
    }

    /** The name the scoreboard knows this entity by. */
    public String getScoreboardName() {
        return uuid.toString();
    }

    public Team getTeam() {
        MinecraftServer server = getServer();
        return server == null ? null : server.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    public boolean isAlliedTo(Entity other) {
        return isAlliedTo(other.getTeam());
    }

    public boolean isAlliedTo(Team team) {
        return getTeam() != null && getTeam().isAlliedTo(team);
    }

    /** NeoForge: free-form data other mods keep on the entity; saved with it. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** NeoForge: whether the entity has joined its level. */
    public boolean isAddedToLevel() {
        return addedToLevel;
    }

    public void onAddedToLevel() {
        addedToLevel = true;
    }

    public void discard() {
        removed = true;
    }

    public void tick() {
        xOld = getX();
        yOld = getY();
        zOld = getZ();
        yRotO = yRot;
        tickCount++;
    }

    /** The position a frame partway through the tick shows. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xOld + (getX() - xOld) * partialTick, yOld + (getY() - yOld) * partialTick, zOld + (getZ() - zOld) * partialTick);
    }

    public float getXRot() {
        return xRot;
    }

    /** Whether the entity was given a name (the stand-in's entities have none). */
    public boolean hasCustomName() {
        return false;
    }

    public boolean shouldShowName() {
        return false;
    }

    /** Saves the UUID, the persistent data and the serializable attachments. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putUUID("UUID", uuid);
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        CompoundTag attachments = serializeAttachments(registryAccess());
        if (attachments != null) {
            tag.put(ATTACHMENTS_NBT_KEY, attachments);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.hasUUID("UUID")) {
            uuid = tag.getUUID("UUID");
        }
        if (tag.contains("NeoForgeData")) {
            persistentData = tag.getCompound("NeoForgeData");
        }
        deserializeAttachments(registryAccess(), tag.getCompound(ATTACHMENTS_NBT_KEY));
    }
}
