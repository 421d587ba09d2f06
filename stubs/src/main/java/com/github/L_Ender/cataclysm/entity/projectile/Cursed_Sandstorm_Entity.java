// Stand-in for another mod's projectile (Cataclysm's cursed sandstorm), which can't be had here: each tick its power
// pushes it (it does not fall), turned toward its final target (found again by id when only the id is known), and it hurts the first
// entity it hits, then is gone.
package com.github.L_Ender.cataclysm.entity.projectile;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Cursed_Sandstorm_Entity extends Projectile {
    public double xPower;
    public double yPower;
    public double zPower;
    private Entity finalTarget;
    private UUID targetId;

    public Cursed_Sandstorm_Entity(EntityType<? extends Cursed_Sandstorm_Entity> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        if (finalTarget == null && targetId != null && level() instanceof ServerLevel serverLevel) {
            finalTarget = serverLevel.getEntity(targetId);
        }
        if (finalTarget != null && finalTarget.isAlive()) {
            double power = Math.sqrt(xPower * xPower + yPower * yPower + zPower * zPower);
            Vec3 toward = finalTarget.position().add(0.0, finalTarget.getBbHeight() / 2.0, 0.0).subtract(position()).normalize().scale(power);
            xPower = toward.x;
            yPower = toward.y;
            zPower = toward.z;
        }
        setDeltaMovement(getDeltaMovement().add(xPower, yPower, zPower).scale(0.95));
        super.tick();
    }

    /** Its power carries it; it does not fall. */
    @Override
    protected double getDefaultGravity() {
        return 0.0;
    }

    @Override
    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult entityHit) {
            Entity owner = getOwner();
            entityHit.getEntity().hurt(damageSources().mobProjectile(this, owner == null ? this : owner), 6.0F);
        }
        discard();
    }
}
