// Stand-in for Minecraft's block state (the stand-in world has no blocks; models are asked for quads without one).
package net.minecraft.world.level.block.state;

public class BlockState {
}
