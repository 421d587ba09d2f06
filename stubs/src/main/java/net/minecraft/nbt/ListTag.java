// Stand-in for Minecraft's NBT list tag: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte type = TAG_END;

    static ListTag read(DataInput in, NbtAccounter accounter, int depth) throws IOException {
        accounter.accountBytes(37);
        byte elementType = in.readByte();
        int length = in.readInt();
        ListTag list = new ListTag();
        for (int i = 0; i < length; i++) {
            accounter.accountBytes(4);
            list.add(Tag.read(elementType, in, accounter, depth + 1));
        }
        return list;
    }

    public byte getElementType() {
        return type;
    }

    @Override
    public Tag get(int index) {
        return items.get(index);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        checkType(tag);
        return items.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag);
        items.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = items.remove(index);
        if (items.isEmpty()) {
            type = TAG_END;
        }
        return removed;
    }

    private void checkType(Tag tag) {
        // Accepts an end tag (id 0) as an element; Minecraft refuses to add one.
        if (type != TAG_END && tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
        type = tag.getId();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : items) {
            copy.add(tag.copy());
        }
        return copy;
    }

    @Override
    public String getAsString() {
        // Gives Java's list text, "[a, b]"; Minecraft's SNBT has no spaces and quotes string
        // elements.
        return items.stream().map(Tag::getAsString).toList().toString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(type);
        out.writeInt(items.size());
        for (Tag tag : items) {
            tag.write(out);
        }
    }
}
