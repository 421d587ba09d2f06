// Stand-in for Minecraft's resource manager: the resources a reload reads.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
