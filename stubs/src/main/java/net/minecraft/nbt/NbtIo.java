// Stand-in for Minecraft's NBT reader/writer: an unnamed root compound, gzip-compressed on disk.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        // Writes no root name; Minecraft puts an empty name string after the type byte.
        out.writeByte(Tag.TAG_COMPOUND);
        tag.write(out);
    }

    /** Reads a root compound, or returns null for an empty (TAG_END) root. */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // An end-tag root gives null here; Minecraft's read throws IOException.
        if (type == Tag.TAG_END) {
            return null;
        }
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a compound tag");
        }
        return (CompoundTag) Tag.read(type, in, accounter, 0);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            CompoundTag tag = read(in, accounter);
            return tag == null ? new CompoundTag() : tag;
        }
    }
}
