/*
 * Decodes NBT from serverbound rule and visual-settings payloads and checks it against fixed
 * limits. readBoundedCompound first bounds the raw readable byte count. It then decodes with an
 * NbtAccounter byte cap, requires a compound root and walks the tree depth-first with visit. The
 * walk charges nodes and collection elements to one TagCounter and compares them with a TagBudget.
 * Any breach throws DecoderException. The public validate methods run only the walk, for tags
 * already decoded. The other constants are size caps exposed to other code.
 */
package net.solvolin.phantomequipment.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class PhantomEquipmentNetworkLimits {
    public static final int MAX_RULE_UPDATE_PAYLOAD_BYTES = 30 * 1024;
    public static final long MAX_RULE_NBT_BYTES = 64L * 1024L;
    public static final int MAX_VISUAL_UPDATE_PAYLOAD_BYTES = 30 * 1024;
    public static final long MAX_VISUAL_NBT_BYTES = 128L * 1024L;
    public static final int MAX_CLIENTBOUND_PAYLOAD_BYTES = 900 * 1024;
    /**
     * 64 bytes below MAX_CLIENTBOUND_PAYLOAD_BYTES, which is 921,600 bytes, giving 921,536.
     */
    public static final int MAX_STACK_PACKET_CONTENT_BYTES = 900 * 1024 - 64;
    public static final int MAX_STACKS_PER_STORAGE_PACKET = 64;
    public static final int MAX_CONFIG_LOCK_MANAGER_LENGTH = 96;
    public static final int MAX_CONFIG_LOCK_NOTICE_LENGTH = 512;
    public static final int MAX_FRAGMENTED_STACK_BYTES = 3 * 1024 * 1024;
    public static final int MAX_PRIVATE_STORAGE_WIRE_BYTES = 16 * 1024 * 1024;
    public static final int MAX_PUBLIC_APPEARANCE_WIRE_BYTES = 4 * 1024 * 1024;
    public static final int MAX_PUBLIC_APPEARANCE_ENTRIES = 64;
    public static final long MAX_CLIENT_APPEARANCE_CACHE_WIRE_BYTES = 64L * 1024L * 1024L;
    public static final int STACK_ENTRY_WIRE_OVERHEAD_BYTES = 128;

    /**
     * Positional, in TagBudget order: depth 8, nodes 512, compound entries 128, list entries 128,
     * collection entries 128, string length 192, key length 64, array entries 1024. Because the
     * collection total is 128, a single array can never actually use its 1024 allowance.
     */
    private static final TagBudget RULE_TAG_BUDGET = new TagBudget(
            8, 512, 128, 128, 128, 192, 64, 1024);
    /**
     * Depth 6, nodes 2048, compound entries 32, list entries 256, collection entries 1024, string
     * length 8192, key length 64, array entries 64.
     */
    private static final TagBudget VISUAL_TAG_BUDGET = new TagBudget(
            6, 2048, 32, 256, 1024, 8192, 64, 64);

    private PhantomEquipmentNetworkLimits() {
    }

    public static CompoundTag readRulesTag(RegistryFriendlyByteBuf buffer) {
        return readBoundedCompound(buffer, MAX_RULE_UPDATE_PAYLOAD_BYTES,
                MAX_RULE_NBT_BYTES, RULE_TAG_BUDGET, "rule update");
    }

    public static CompoundTag readVisualSettingsTag(RegistryFriendlyByteBuf buffer) {
        return readBoundedCompound(buffer, MAX_VISUAL_UPDATE_PAYLOAD_BYTES,
                MAX_VISUAL_NBT_BYTES, VISUAL_TAG_BUDGET, "visual settings");
    }

    public static void validateRulesTag(CompoundTag tag) {
        validateTag(tag, RULE_TAG_BUDGET, "rule update");
    }

    public static void validateVisualSettingsTag(CompoundTag tag) {
        validateTag(tag, VISUAL_TAG_BUDGET, "visual settings");
    }

    private static CompoundTag readBoundedCompound(
            RegistryFriendlyByteBuf buffer,
            int maximumPacketBytes,
            long maximumNbtBytes,
            TagBudget budget,
            String description
    ) {
        int readableBytes = buffer.readableBytes();
        // An empty buffer and anything above 30 KiB are rejected before decoding starts. The count
        // covers every readable byte, not just the tag.
        if (readableBytes < 1 || readableBytes > maximumPacketBytes) {
            throw new DecoderException("Invalid Phantom Equipment " + description
                    + " payload size: " + readableBytes);
        }

        Tag decoded = buffer.readNbt(NbtAccounter.create(maximumNbtBytes));
        // instanceof is false for null, so a missing or non-compound root gets the same error.
        if (!(decoded instanceof CompoundTag compoundTag)) {
            throw new DecoderException("Phantom Equipment " + description + " requires a compound tag");
        }
        validateTag(compoundTag, budget, description);
        return compoundTag;
    }

    private static void validateTag(Tag root, TagBudget budget, String description) {
        // A fresh counter per call keeps totals from leaking between packets.
        TagCounter counter = new TagCounter();
        if (!visit(root, 0, budget, counter)) {
            throw new DecoderException("Phantom Equipment " + description
                    + " exceeds its structural budget");
        }
    }

    private static boolean visit(Tag tag, int depth, TagBudget budget, TagCounter counter) {
        // The root is depth 0, so with the rule depth of 8 a tag eight levels down passes and one
        // nine levels down fails. The node count is incremented before the comparison, so the
        // 513th rule node fails.
        if (tag == null || depth > budget.maximumDepth || ++counter.nodes > budget.maximumNodes) {
            return false;
        }
        if (tag instanceof CompoundTag compound) {
            if (compound.size() > budget.maximumCompoundEntries) return false;
            // Each key's length is checked before its value is visited, and the first failure ends
            // the whole walk.
            for (String key : compound.getAllKeys()) {
                if (key.length() > budget.maximumKeyLength) {
                    return false;
                }
                if (!visit(compound.get(key), depth + 1, budget, counter)) return false;
            }
            return true;
        }
        if (tag instanceof ListTag list) {
            if (list.size() > budget.maximumListEntries) return false;
            // A list's size is added to the shared collection total before its elements are
            // visited, and each element is also counted as a node.
            if ((counter.collectionEntries += list.size()) > budget.maximumCollectionEntries) return false;
            for (Tag entry : list) {
                if (!visit(entry, depth + 1, budget, counter)) return false;
            }
            return true;
        }
        if (tag instanceof StringTag string) {
            // Length is counted in UTF-16 chars, not encoded bytes.
            return string.getAsString().length() <= budget.maximumStringLength;
        }
        if (tag instanceof ByteArrayTag bytes) {
            return addArrayEntries(bytes.getAsByteArray().length, budget, counter);
        }
        if (tag instanceof IntArrayTag ints) {
            return addArrayEntries(ints.getAsIntArray().length, budget, counter);
        }
        if (tag instanceof LongArrayTag longs) {
            return addArrayEntries(longs.getAsLongArray().length, budget, counter);
        }
        // Numeric and other leaf tags cost only the node they were counted as.
        return true;
    }

    /**
     * Array elements are not nodes, but they share the collection total with list entries. With
     * the rule budget, a 200-long int array passes the 1024 array limit but pushes the total past
     * 128 and fails.
     */
    private static boolean addArrayEntries(int length, TagBudget budget, TagCounter counter) {
        return length <= budget.maximumArrayEntries
                && (counter.collectionEntries += length) <= budget.maximumCollectionEntries;
    }

    /**
     * Mutable totals shared down the whole recursion of one validation.
     */
    private static final class TagCounter {
        private int nodes;
        private int collectionEntries;
    }

    /** Structural work limits for packet payloads, including all NBT-array element types. */
    private record TagBudget(
            int maximumDepth,
            int maximumNodes,
            int maximumCompoundEntries,
            int maximumListEntries,
            int maximumCollectionEntries,
            int maximumStringLength,
            int maximumKeyLength,
            int maximumArrayEntries
    ) {
    }
}
