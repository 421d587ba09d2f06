// Stand-in for Minecraft's NBT int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    /**
     * Minecraft caches -128 to 1024; this always allocates.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public String getAsString() {
        return value + "";
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }
}
