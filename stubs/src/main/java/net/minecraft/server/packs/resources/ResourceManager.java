// Stand-in for Minecraft's resource manager: the resources a reload reads, over the packs in order (a later pack's file
// replaces an earlier one's of the same id).
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** The files under assets/<ns>/<path>/ (at any depth) whose ids ("ns:path/...") pass the filter. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
