// Stand-in for Minecraft's NBT tag: the type ids, copy, text form and the binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    byte getId();

    Tag copy();

    String getAsString();

    void write(DataOutput out) throws IOException;

    /** Reads the payload of a tag of this type id, charging the accounter for its size. */
    static Tag read(byte id, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        // Minecraft checks this depth in NbtAccounter and throws its unchecked
        // NbtAccounterException; this stub throws IOException.
        if (depth > 512) {
            throw new IOException("NBT tag is nested too deeply");
        }
        // Handles no short tag (id 2), which Minecraft reads; id 2 reaches the unknown-type error
        // here.
        return switch (id) {
            case TAG_BYTE -> { accounter.accountBytes(9); yield ByteTag.valueOf(in.readByte()); }
            case TAG_INT -> { accounter.accountBytes(12); yield IntTag.valueOf(in.readInt()); }
            case TAG_LONG -> { accounter.accountBytes(16); yield LongTag.valueOf(in.readLong()); }
            case TAG_FLOAT -> { accounter.accountBytes(12); yield FloatTag.valueOf(in.readFloat()); }
            case TAG_DOUBLE -> { accounter.accountBytes(16); yield DoubleTag.valueOf(in.readDouble()); }
            case TAG_BYTE_ARRAY -> {
                int length = in.readInt();
                accounter.accountBytes(24L + length);
                byte[] data = new byte[length];
                in.readFully(data);
                yield new ByteArrayTag(data);
            }
            case TAG_STRING -> {
                String value = in.readUTF();
                accounter.accountBytes(36L + 2L * value.length());
                yield StringTag.valueOf(value);
            }
            case TAG_LIST -> ListTag.read(in, accounter, depth);
            case TAG_COMPOUND -> CompoundTag.read(in, accounter, depth);
            case TAG_INT_ARRAY -> {
                int length = in.readInt();
                accounter.accountBytes(24L + 4L * length);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) data[i] = in.readInt();
                yield new IntArrayTag(data);
            }
            case TAG_LONG_ARRAY -> {
                int length = in.readInt();
                accounter.accountBytes(24L + 8L * length);
                long[] data = new long[length];
                for (int i = 0; i < length; i++) data[i] = in.readLong();
                yield new LongArrayTag(data);
            }
            default -> throw new IOException("Unknown NBT tag type " + id);
        };
    }
}
