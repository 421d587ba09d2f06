// Stand-in for Minecraft's data component type; saved ones carry an NBT codec, transient ones none.
package net.minecraft.core.component;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final NbtCodec<T> codec;

    public DataComponentType(NbtCodec<T> codec) {
        this.codec = codec;
    }

    public boolean isTransient() {
        return codec == null;
    }

    public NbtCodec<T> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }

    /**
     * Minecraft's component types carry a Mojang serialization Codec instead of this NBT-only
     * interface.
     */
    public interface NbtCodec<T> {
        Tag encode(T value, HolderLookup.Provider registries);

        T decode(Tag tag, HolderLookup.Provider registries);
    }
}
