// Stand-in for Minecraft's NBT byte tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    /**
     * Unlike Minecraft, which caches all 256 values, this always allocates.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public String getAsString() {
        return value + "b";
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }
}
