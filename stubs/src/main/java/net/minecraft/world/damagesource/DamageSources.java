// Stand-in for Minecraft's damage sources of a level: only the types the code deals.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Direct holders, not registry entries: these types have only a message id.
     */
    private final Holder<DamageType> playerAttack = Holder.direct(new DamageType("player"));
    private final Holder<DamageType> arrow = Holder.direct(new DamageType("arrow"));
    private final Holder<DamageType> mobProjectile = Holder.direct(new DamageType("mob_projectile"));

    public DamageSource playerAttack(Player player) {
        return new DamageSource(playerAttack, player);
    }

    public DamageSource mobProjectile(Entity projectile, Entity owner) {
        return new DamageSource(mobProjectile, projectile, owner);
    }

    public DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource(this.arrow, arrow, owner);
    }
}
