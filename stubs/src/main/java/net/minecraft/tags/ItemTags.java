// Stand-in for Minecraft's item tags: only the vanilla tags that the code and the mixins' target bodies name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> SWORDS = create(ResourceLocation.withDefaultNamespace("swords"));
    public static final TagKey<Item> FREEZE_IMMUNE_WEARABLES = create(ResourceLocation.withDefaultNamespace("freeze_immune_wearables"));

    private ItemTags() {}

    public static TagKey<Item> create(ResourceLocation location) {
        return TagKey.create(Registries.ITEM, location);
    }
}
