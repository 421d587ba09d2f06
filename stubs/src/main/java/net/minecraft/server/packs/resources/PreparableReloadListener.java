// Stand-in for Minecraft's reload listener: something that reloads its data from the resources. The game prepares off
// the main thread and then applies; the stand-in does both at once, on the caller's thread.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager resourceManager);
}
