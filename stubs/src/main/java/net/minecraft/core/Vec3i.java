// Stand-in for Minecraft's integer vector.
package net.minecraft.core;

/**
 * This stub has no equals or hashCode, so equal coordinates still compare unequal, unlike
 * Minecraft.
 */
public class Vec3i {
    private final int x;
    private final int y;
    private final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
