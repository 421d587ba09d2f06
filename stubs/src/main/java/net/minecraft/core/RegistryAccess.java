// Stand-in for Minecraft's registry access: every registry of a running game, by its key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's RegistryAccess, which is an interface with frozen and immutable
 * implementations, this is a concrete class built from the built-in registries plus those passed
 * in.
 */
public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();

    /** The built-in registries plus the given data-driven ones (e.g. enchantments). */
    public RegistryAccess(Registry<?>... dataRegistries) {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            registries.put(registry.key().location(), registry);
        }
        for (Registry<?> registry : dataRegistries) {
            registries.put(registry.key().location(), registry);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key.location());
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key.location());
        }
        return (Registry<T>) registry;
    }

    @Override
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return registryOrThrow(key);
    }
}
