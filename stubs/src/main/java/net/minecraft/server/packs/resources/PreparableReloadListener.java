// Stand-in for Minecraft's reload listener: something that reloads its data from the resources.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
