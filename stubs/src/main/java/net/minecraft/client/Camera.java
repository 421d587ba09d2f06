// Stand-in for Minecraft's camera: it sits at the eyes of the client's camera entity.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 getPosition() {
        Entity entity = Minecraft.getInstance().getCameraEntity();
        return entity == null ? Vec3.ZERO : new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
    }
}
