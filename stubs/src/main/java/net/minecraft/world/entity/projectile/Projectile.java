// Stand-in for Minecraft's projectile: an entity with an owner that flies each tick and hits the first living entity in its path
// (projectiles and items can't be hit).
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.ownerUUID = owner == null ? null : owner.getUUID();
        this.cachedOwner = owner;
    }

    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) {
            return cachedOwner;
        }
        if (ownerUUID != null && level() instanceof ServerLevel serverLevel) {
            cachedOwner = serverLevel.getEntity(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    /** Sets the motion toward (x, y, z) at the given speed, spread by the inaccuracy. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).normalize();
        Vec3 spread = new Vec3(getRandom().nextGaussian(), getRandom().nextGaussian(), getRandom().nextGaussian()).scale(0.0075 * inaccuracy);
        setDeltaMovement(direction.add(spread).scale(velocity));
    }

    /** Moves along its motion, hitting the nearest living entity on the way (never its owner), then slows and falls. */
    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        Entity hit = null;
        double nearest = Double.MAX_VALUE;
        AABB path = getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0);
        for (Entity candidate : level().getEntitiesOfClass(Entity.class, path, e -> e instanceof LivingEntity && e != getOwner() && e.isAlive())) {
            var point = candidate.getBoundingBox().inflate(0.3).clip(from, to);
            if (point.isPresent() && point.get().distanceToSqr(from) < nearest) {
                nearest = point.get().distanceToSqr(from);
                hit = candidate;
            }
        }
        if (hit != null) {
            hitTargetOrDeflectSelf(new EntityHitResult(hit));
            if (isRemoved()) {
                return;
            }
        }
        setPos(to.x, to.y, to.z);
        setDeltaMovement(getDeltaMovement().scale(0.99).add(0.0, -getDefaultGravity(), 0.0));
        if (getY() < -128.0) {
            discard();
        }
    }

    /** How fast the projectile falls; arrows and thrown items fall, projectiles that fly by their own power don't. */
    protected double getDefaultGravity() {
        return 0.05;
    }

    public ProjectileDeflection hitTargetOrDeflectSelf(HitResult result) {
        onHit(result);
        return ProjectileDeflection.NONE;
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
    }
}
