// Stand-in for Minecraft's registry: entries by location in registration order, with their holders and tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Registration is never closed in this stub, while Minecraft freezes its built-in registries and
 * throws on any later registration.
 */
public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public synchronized Holder.Reference<T> register(ResourceLocation location, T value) {
        if (byLocation.containsKey(location) || byValue.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration of " + location + " in " + key.location());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, location), value);
        byLocation.put(location, holder);
        byValue.put(value, holder);
        return holder;
    }

    /**
     * An unknown location always gives null here. In Minecraft, the item and entity type
     * registries are defaulted registries and return their default entry instead.
     */
    public T get(ResourceLocation location) {
        Holder.Reference<T> holder = byLocation.get(location);
        return holder == null ? null : holder.value();
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    public boolean containsKey(ResourceLocation location) {
        return byLocation.containsKey(location);
    }

    public Set<ResourceLocation> keySet() {
        return byLocation.keySet();
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation location) {
        return Optional.ofNullable(byLocation.get(location));
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return getHolder(entryKey.location());
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return List.copyOf(byLocation.values()).stream();
    }

    @Override
    public Iterator<T> iterator() {
        return listElements().map(Holder::value).iterator();
    }

    /** Host side: binds the tag's members, replacing what it held. */
    public synchronized void bindTag(TagKey<T> tag, Collection<Holder.Reference<T>> members) {
        tags.put(tag, List.copyOf(members));
        for (Holder.Reference<T> holder : byLocation.values()) {
            List<TagKey<T>> holderTags = new ArrayList<>(holder.tags);
            holderTags.remove(tag);
            if (members.contains(holder)) {
                holderTags.add(tag);
            }
            holder.tags = Set.copyOf(holderTags);
        }
    }

}
