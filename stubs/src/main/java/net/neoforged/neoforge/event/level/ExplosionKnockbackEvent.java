// Stand-in for NeoForge's event posted for each entity an explosion pushes; listeners may change the push.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

public class ExplosionKnockbackEvent extends Event {
    private final Explosion explosion;
    private final Entity entity;
    private Vec3 knockbackVelocity;

    public ExplosionKnockbackEvent(Explosion explosion, Entity entity, Vec3 knockbackVelocity) {
        this.explosion = explosion;
        this.entity = entity;
        this.knockbackVelocity = knockbackVelocity;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    public Entity getAffectedEntity() {
        return entity;
    }

    public Vec3 getKnockbackVelocity() {
        return knockbackVelocity;
    }

    public void setKnockbackVelocity(Vec3 velocity) {
        this.knockbackVelocity = velocity;
    }
}
