// Stand-in for Minecraft's NBT long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
    /**
     * Minecraft caches -128 to 1024; this always allocates.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public String getAsString() {
        return value + "L";
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }
}
