// Stand-in for Minecraft's projectile deflection: what a hit does to the projectile's flight.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, deflector) -> {};

    void deflect(Projectile projectile, Entity deflector);
}
