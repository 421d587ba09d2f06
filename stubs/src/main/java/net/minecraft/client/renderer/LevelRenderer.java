// Stand-in for Minecraft's level renderer: the light at a position (the stand-in world is fully lit).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    public static final int FULL_BRIGHT = 0xF000F0;

    public static int getLightColor(Level level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
