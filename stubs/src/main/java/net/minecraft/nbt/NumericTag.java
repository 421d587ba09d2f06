// Stand-in for Minecraft's numeric NBT tags: read as any number type.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();

    /** Numeric tags are immutable, so a copy is the tag itself. */
    @Override
    default Tag copy() {
        return this;
    }
}
