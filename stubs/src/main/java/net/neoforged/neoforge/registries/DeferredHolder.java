// Stand-in for NeoForge's deferred holder: names an entry before it is registered and finds it in its registry afterwards.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public boolean isBound() {
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
        return registry != null && registry.containsKey(key.location());
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        if (!isBound()) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return (T) BuiltInRegistries.REGISTRY.get(key.registry()).get(key.location());
    }
}
