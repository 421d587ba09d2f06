// Stand-in for Minecraft's explosion: the entity that caused it directly (a TNT block, a fireball...).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public class Explosion {
    private final Entity source;

    public Explosion(Entity source) {
        this.source = source;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }
}
