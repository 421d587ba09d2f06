// Stand-in for Minecraft's mob effect type.
package net.minecraft.world.effect;

public class MobEffect {
}
