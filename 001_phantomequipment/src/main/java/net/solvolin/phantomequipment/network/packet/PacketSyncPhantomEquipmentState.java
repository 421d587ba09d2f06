/*
 * Carries a sectioned snapshot of Phantom Equipment state: player flags and active-slot words,
 * effective and admin rules, visual and combat settings, config-lock status, and stored item
 * stacks. The sections bitmask picks which groups are encoded, and write and read walk the same
 * fixed sequence of blocks so the two sides stay aligned. Every instance, including each one built
 * by read, passes through the canonical constructor. That constructor validates sizes, copies
 * mutable inputs and strips admin-only data when canViewRules is false. On receipt, handle queues
 * the payload for PhantomEquipmentClientPacketBridge, and toStorage rebuilds a
 * PhantomEquipmentStorage from the stacks.
 */
package net.solvolin.phantomequipment.network.packet;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.config.PhantomEquipmentCombatSettings;
import net.solvolin.phantomequipment.config.PhantomEquipmentConfigLockState;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.PhantomEquipmentClientPacketBridge;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A component whose section is not set is not encoded, so after decoding it holds its default:
 * zero, false, null, an empty array or list, or the unlocked lock state. replaceStorage and stacks
 * travel only with the storage section.
 */
public record PacketSyncPhantomEquipmentState(int sections,
                                              int flags,
                                              long[] activeSlotWords,
                                              PhantomEquipmentRules rules,
                                              PhantomEquipmentRules globalRules,
                                              PhantomEquipmentRules worldRules,
                                              PhantomEquipmentConfig.ManagementSettings management,
                                              PhantomEquipmentVisualSettings visualSettings,
                                              PhantomEquipmentCombatSettings combatSettings,
                                              boolean hasWorldOverride,
                                              long worldRevision,
                                              long globalRevision,
                                              boolean canViewRules,
                                              boolean canEditWorldRules,
                                              boolean canEditGlobalRules,
                                              PhantomEquipmentConfigLockState configLockState,
                                              boolean replaceStorage,
                                              List<SlotStack> stacks) implements CustomPacketPayload {
    /**
     * Each section is one bit, tested by write and read. Any bit outside ALL_SECTIONS is rejected
     * both by the constructor and by read. For example, SECTION_STATE | SECTION_STORAGE = 1 | 32 =
     * 33 sends only the state fields and the stacks.
     */
    public static final int SECTION_STATE = 1;
    public static final int SECTION_EFFECTIVE_RULES = 1 << 1;
    public static final int SECTION_ADMIN_RULES = 1 << 2;
    public static final int SECTION_VISUAL_SETTINGS = 1 << 3;
    public static final int SECTION_COMBAT_SETTINGS = 1 << 4;
    public static final int SECTION_STORAGE = 1 << 5;
    public static final int SECTION_CONFIG_LOCK = 1 << 6;
    /**
     * The seven bits combine to 127.
     */
    public static final int ALL_SECTIONS = SECTION_STATE
            | SECTION_EFFECTIVE_RULES
            | SECTION_ADMIN_RULES
            | SECTION_VISUAL_SETTINGS
            | SECTION_COMBAT_SETTINGS
            | SECTION_STORAGE
            | SECTION_CONFIG_LOCK;
    /**
     * Upper bound on the length of activeSlotWords, enforced in the constructor and in read.
     * Fifteen longs hold up to 960 bits.
     */
    public static final int ACTIVE_SLOT_WORD_COUNT = 15;

    public static final Type<PacketSyncPhantomEquipmentState> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("phantom_equipment", "sync_phantom_equipment_state")
    );
    /**
     * Cap on the number of stack entries. write throws above it, and read rejects a larger count
     * before allocating the list.
     */
    private static final int MAX_STACK_COUNT = 64;
    /**
     * 900 × 1024 = 921,600 bytes. write measures only the bytes it appended for this payload,
     * while read checks the readable bytes before decoding anything.
     */
    private static final int MAX_PAYLOAD_BYTES = 900 * 1024;
    /**
     * Both directions delegate to write and read, which must keep the same field order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PacketSyncPhantomEquipmentState> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> write(buffer, payload),
                    PacketSyncPhantomEquipmentState::read
            );

    /**
     * Full-sync shortcut: it sets every section bit, sends fifteen zeroed active-slot words and
     * the unlocked lock state, and sets replaceStorage to true.
     */
    public PacketSyncPhantomEquipmentState(int flags,
                                           PhantomEquipmentRules rules,
                                           PhantomEquipmentRules globalRules,
                                           PhantomEquipmentRules worldRules,
                                           PhantomEquipmentConfig.ManagementSettings management,
                                           PhantomEquipmentVisualSettings visualSettings,
                                           PhantomEquipmentCombatSettings combatSettings,
                                           boolean hasWorldOverride,
                                           long worldRevision,
                                           long globalRevision,
                                           boolean canViewRules,
                                           boolean canEditWorldRules,
                                           boolean canEditGlobalRules,
                                           List<SlotStack> stacks) {
        this(ALL_SECTIONS, flags, new long[ACTIVE_SLOT_WORD_COUNT], rules, globalRules, worldRules, management,
                visualSettings, combatSettings, hasWorldOverride, worldRevision, globalRevision,
                canViewRules, canEditWorldRules, canEditGlobalRules,
                PhantomEquipmentConfigLockState.unlocked(), true, stacks);
    }

    /**
     * Same as the canonical form, but the lock state is fixed to unlocked.
     */
    public PacketSyncPhantomEquipmentState(int sections,
                                           int flags,
                                           long[] activeSlotWords,
                                           PhantomEquipmentRules rules,
                                           PhantomEquipmentRules globalRules,
                                           PhantomEquipmentRules worldRules,
                                           PhantomEquipmentConfig.ManagementSettings management,
                                           PhantomEquipmentVisualSettings visualSettings,
                                           PhantomEquipmentCombatSettings combatSettings,
                                           boolean hasWorldOverride,
                                           long worldRevision,
                                           long globalRevision,
                                           boolean canViewRules,
                                           boolean canEditWorldRules,
                                           boolean canEditGlobalRules,
                                           boolean replaceStorage,
                                           List<SlotStack> stacks) {
        this(sections, flags, activeSlotWords, rules, globalRules, worldRules, management, visualSettings,
                combatSettings, hasWorldOverride, worldRevision, globalRevision,
                canViewRules, canEditWorldRules, canEditGlobalRules,
                PhantomEquipmentConfigLockState.unlocked(), replaceStorage, stacks);
    }

    /**
     * Normalizes every instance, including those decoded by read. As a result, the permission
     * stripping below also applies on the receiving side.
     */
    public PacketSyncPhantomEquipmentState {
        if ((sections & ~ALL_SECTIONS) != 0) {
            throw new IllegalArgumentException("Unknown Phantom Equipment state sections: " + sections);
        }
        // A null array becomes empty, so later code never meets null. The clone keeps the caller's
        // array from changing the record.
        activeSlotWords = activeSlotWords == null
                ? new long[0]
                : activeSlotWords.clone();
        if (activeSlotWords.length > ACTIVE_SLOT_WORD_COUNT) {
            throw new IllegalArgumentException(
                    "Too many Phantom Equipment active-slot words: " + activeSlotWords.length);
        }
        // A null lock state becomes unlocked, so writeConfigLockState and publicSummary always get
        // a value.
        configLockState = configLockState == null
                ? PhantomEquipmentConfigLockState.unlocked()
                : configLockState;
        // Without rule access, the admin-rules bit is cleared and all admin-only data is reset.
        // read leaves canViewRules false when the state section is absent, so a decoded payload
        // keeps admin rules only if it also carries the state section with canViewRules set.
        if (!canViewRules) {
            sections &= ~SECTION_ADMIN_RULES;
            globalRules = null;
            worldRules = null;
            management = null;
            hasWorldOverride = false;
            worldRevision = 0L;
            globalRevision = 0L;
            canEditWorldRules = false;
            canEditGlobalRules = false;
            // The lock state is narrowed to its public summary rather than dropped, so the
            // config-lock section can still be sent.
            configLockState = configLockState.publicSummary();
            if ((sections & SECTION_EFFECTIVE_RULES) != 0) {
                // Players without rule access only receive the public runtime snapshot of the rules.
                rules = nonNullRules(rules).publicRuntimeSnapshot();
            }
        }
        // An immutable copy, so later changes to the caller's list do not reach the payload.
        stacks = stacks == null ? List.of() : List.copyOf(stacks);
    }

    /**
     * Storage-only update. With only the storage bit set and canViewRules false, the stripping
     * step leaves nothing else to encode.
     */
    public static PacketSyncPhantomEquipmentState storage(boolean replaceStorage, List<SlotStack> stacks) {
        return new PacketSyncPhantomEquipmentState(SECTION_STORAGE, 0, null, null, null, null, null,
                null, null, false, 0L, 0L, false, false, false,
                PhantomEquipmentConfigLockState.unlocked(), replaceStorage, stacks);
    }

    /**
     * enqueueWork moves handling to the main thread. The bridge receives the player taken from the
     * network context.
     */
    public static void handle(PacketSyncPhantomEquipmentState payload, IPayloadContext context) {
        context.enqueueWork(() -> PhantomEquipmentClientPacketBridge.handleState(context.player(), payload));
    }

    /**
     * Starts from a fresh storage and places a copy of each entry, so later edits to the storage
     * do not touch this payload. Entries outside storage.getSlots() are skipped. If two entries
     * share a slot, the later one wins.
     */
    public PhantomEquipmentStorage toStorage() {
        PhantomEquipmentStorage storage = new PhantomEquipmentStorage();
        for (SlotStack entry : stacks) {
            if (entry.slot >= 0 && entry.slot < storage.getSlots()) {
                storage.setStackInSlot(entry.slot, entry.stack.copy());
            }
        }
        return storage;
    }

    /**
     * Returns true if any bit of the mask is set, so a combined mask means "any of these
     * sections".
     */
    public boolean hasSection(int sectionMask) {
        return (sections & sectionMask) != 0;
    }

    /**
     * Returns a clone so callers cannot change the record's internal array.
     */
    public long[] activeSlotWords() {
        return activeSlotWords.clone();
    }

    /**
     * Writes the sections varint first, then blocks in this order: state, effective rules, admin
     * rules, config lock, visual, combat, storage. Config lock comes before visual and combat even
     * though its bit is higher. read depends on exactly this sequence.
     */
    private static void write(RegistryFriendlyByteBuf buffer, PacketSyncPhantomEquipmentState payload) {
        // Records the starting offset so the budget check counts only this payload's bytes.
        int start = buffer.writerIndex();
        buffer.writeVarInt(payload.sections);
        if (payload.hasSection(SECTION_STATE)) {
            buffer.writeVarInt(payload.flags);
            buffer.writeVarInt(payload.activeSlotWords.length);
            for (long word : payload.activeSlotWords) {
                buffer.writeLong(word);
            }
            buffer.writeBoolean(payload.hasWorldOverride);
            buffer.writeVarLong(payload.worldRevision);
            buffer.writeVarLong(payload.globalRevision);
            buffer.writeBoolean(payload.canViewRules);
            buffer.writeBoolean(payload.canEditWorldRules);
            buffer.writeBoolean(payload.canEditGlobalRules);
        }
        if (payload.hasSection(SECTION_EFFECTIVE_RULES)) {
            // Missing rules are written as defaults, so the reader always finds a tag where it
            // expects one.
            buffer.writeNbt(nonNullRules(payload.rules).save());
        }
        if (payload.hasSection(SECTION_ADMIN_RULES)) {
            buffer.writeNbt(nonNullRules(payload.globalRules).save());
            buffer.writeNbt(nonNullRules(payload.worldRules).save());
            // Null management falls back to defaults. Both enums are sent as ordinals, which read
            // maps back with enumValue.
            PhantomEquipmentConfig.ManagementSettings management = payload.management == null
                    ? PhantomEquipmentConfig.ManagementSettings.defaults()
                    : payload.management;
            buffer.writeVarInt(management.editMode().ordinal());
            buffer.writeVarInt(management.worldEditPermissionLevel());
            buffer.writeVarInt(management.globalEditPermissionLevel());
            buffer.writeVarInt(management.createWorldConfigMode().ordinal());
        }
        if (payload.hasSection(SECTION_CONFIG_LOCK)) {
            writeConfigLockState(buffer, payload.configLockState);
        }
        if (payload.hasSection(SECTION_VISUAL_SETTINGS)) {
            // Missing settings are sent as a default instance, which keeps the NBT slot filled.
            PhantomEquipmentVisualSettings visual = payload.visualSettings == null
                    ? new PhantomEquipmentVisualSettings() : payload.visualSettings;
            buffer.writeNbt(visual.save());
        }
        if (payload.hasSection(SECTION_COMBAT_SETTINGS)) {
            PhantomEquipmentCombatSettings combat = payload.combatSettings == null
                    ? new PhantomEquipmentCombatSettings() : payload.combatSettings;
            buffer.writeNbt(combat.save());
        }
        if (payload.hasSection(SECTION_STORAGE)) {
            // Checked before any storage bytes are written, matching the limit read enforces.
            if (payload.stacks.size() > MAX_STACK_COUNT) {
                throw new IllegalArgumentException("Too many Phantom Equipment stacks in one payload: "
                        + payload.stacks.size());
            }
            buffer.writeBoolean(payload.replaceStorage);
            buffer.writeVarInt(payload.stacks.size());
            for (SlotStack entry : payload.stacks) {
                buffer.writeVarInt(entry.slot);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, entry.stack);
            }
        }
        int writtenBytes = buffer.writerIndex() - start;
        // The check runs after every section is encoded, because the size is known only then.
        if (writtenBytes > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Phantom Equipment state payload exceeds safe budget: "
                    + writtenBytes);
        }
    }

    /**
     * Mirror of write. It consumes sections in the same order and validates every count and
     * bitmask before trusting it.
     */
    private static PacketSyncPhantomEquipmentState read(RegistryFriendlyByteBuf buffer) {
        int readableBytes = buffer.readableBytes();
        // An empty buffer is rejected because at least one byte is needed for the sections varint.
        // Oversized buffers are rejected before any parsing.
        if (readableBytes < 1 || readableBytes > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Invalid Phantom Equipment state payload size: " + readableBytes);
        }
        int sections = buffer.readVarInt();
        if ((sections & ~ALL_SECTIONS) != 0) {
            throw new IllegalArgumentException("Unknown Phantom Equipment state sections: " + sections);
        }
        // Defaults used when the state section is absent. With them, canViewRules stays false and
        // the constructor strips admin data.
        int flags = 0;
        long[] activeSlotWords = new long[0];
        boolean hasWorldOverride = false;
        long worldRevision = 0L;
        long globalRevision = 0L;
        boolean canViewRules = false;
        boolean canEditWorldRules = false;
        boolean canEditGlobalRules = false;
        if (hasSection(sections, SECTION_STATE)) {
            flags = buffer.readVarInt();
            int words = buffer.readVarInt();
            // Rejects negative or too-large counts before allocating the array.
            if (words < 0 || words > ACTIVE_SLOT_WORD_COUNT) {
                throw new IllegalArgumentException(
                        "Invalid Phantom Equipment active-slot word count: " + words);
            }
            activeSlotWords = new long[words];
            for (int index = 0; index < words; index++) {
                activeSlotWords[index] = buffer.readLong();
            }
            hasWorldOverride = buffer.readBoolean();
            worldRevision = buffer.readVarLong();
            globalRevision = buffer.readVarLong();
            canViewRules = buffer.readBoolean();
            canEditWorldRules = buffer.readBoolean();
            canEditGlobalRules = buffer.readBoolean();
        }
        PhantomEquipmentRules rules = null;
        if (hasSection(sections, SECTION_EFFECTIVE_RULES)) {
            CompoundTag tag = buffer.readNbt();
            // A null tag yields default rules instead of null.
            rules = tag == null ? new PhantomEquipmentRules() : PhantomEquipmentRules.load(tag);
        }
        PhantomEquipmentRules globalRules = null;
        PhantomEquipmentRules worldRules = null;
        PhantomEquipmentConfig.ManagementSettings management = null;
        if (hasSection(sections, SECTION_ADMIN_RULES)) {
            CompoundTag globalTag = buffer.readNbt();
            globalRules = globalTag == null ? new PhantomEquipmentRules() : PhantomEquipmentRules.load(globalTag);
            CompoundTag worldTag = buffer.readNbt();
            // A missing world tag becomes an independent copy of the global rules, so changing one
            // does not change the other.
            worldRules = worldTag == null ? globalRules.copy() : PhantomEquipmentRules.load(worldTag);
            // Unknown ordinals fall back to OPERATOR here and to BASIC for the create-world mode.
            // The permission levels are taken as read, without range checks.
            PhantomEquipmentConfig.ConfigEditMode editMode = enumValue(
                    PhantomEquipmentConfig.ConfigEditMode.values(), buffer.readVarInt(),
                    PhantomEquipmentConfig.ConfigEditMode.OPERATOR);
            int worldLevel = buffer.readVarInt();
            int globalLevel = buffer.readVarInt();
            PhantomEquipmentConfig.CreateWorldConfigMode createWorldMode = enumValue(
                    PhantomEquipmentConfig.CreateWorldConfigMode.values(), buffer.readVarInt(),
                    PhantomEquipmentConfig.CreateWorldConfigMode.BASIC);
            management = new PhantomEquipmentConfig.ManagementSettings(editMode, worldLevel, globalLevel,
                    createWorldMode);
        }
        // When the section is absent, the lock state is unlocked.
        PhantomEquipmentConfigLockState configLockState =
                PhantomEquipmentConfigLockState.unlocked();
        if (hasSection(sections, SECTION_CONFIG_LOCK)) {
            configLockState = readConfigLockState(buffer);
        }
        PhantomEquipmentVisualSettings visualSettings = null;
        if (hasSection(sections, SECTION_VISUAL_SETTINGS)) {
            visualSettings = PhantomEquipmentVisualSettings.load(buffer.readNbt());
        }
        PhantomEquipmentCombatSettings combatSettings = null;
        if (hasSection(sections, SECTION_COMBAT_SETTINGS)) {
            combatSettings = PhantomEquipmentCombatSettings.load(buffer.readNbt());
        }
        boolean replaceStorage = false;
        List<SlotStack> stacks = List.of();
        if (hasSection(sections, SECTION_STORAGE)) {
            replaceStorage = buffer.readBoolean();
            int size = buffer.readVarInt();
            // Validated before allocation. A count of 65 or any negative value throws.
            if (size < 0 || size > MAX_STACK_COUNT) {
                throw new IllegalArgumentException("Invalid Phantom Equipment stack count: " + size);
            }
            List<SlotStack> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                int slot = buffer.readVarInt();
                // The stack is decoded even when its slot is then dropped, so the next entry
                // starts at the correct byte.
                ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                // Entries with out-of-range slot indices are dropped.
                if (slot >= 0 && slot < PhantomEquipmentConstants.TOTAL_SLOT_COUNT) {
                    result.add(new SlotStack(slot, stack));
                }
            }
            stacks = List.copyOf(result);
        }
        // Leftover bytes mean the sender's layout differs from this one, so decoding fails instead
        // of ignoring them.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Unexpected trailing Phantom Equipment state data");
        }
        // Goes through the canonical constructor, which applies the same validation and permission
        // stripping as on the sending side.
        return new PacketSyncPhantomEquipmentState(sections, flags, activeSlotWords, rules, globalRules,
                worldRules, management, visualSettings, combatSettings, hasWorldOverride,
                worldRevision, globalRevision, canViewRules, canEditWorldRules, canEditGlobalRules,
                configLockState, replaceStorage, stacks);
    }

    /**
     * Encodes mode and UI behaviour as ordinals, then the two strings, a details flag, an optional
     * group bitmask and the error flag. readConfigLockState reads them in the same order.
     */
    private static void writeConfigLockState(RegistryFriendlyByteBuf buffer,
                                             PhantomEquipmentConfigLockState state) {
        PhantomEquipmentConfigLockState normalized = state == null
                ? PhantomEquipmentConfigLockState.unlocked()
                : state;
        buffer.writeVarInt(normalized.mode().ordinal());
        buffer.writeVarInt(normalized.uiBehavior().ordinal());
        // Both strings are bounded by the same maximum lengths that readConfigLockState passes to
        // readUtf.
        buffer.writeUtf(safeString(normalized.managedBy()), PhantomEquipmentConfigLockState.MAX_MANAGED_BY_LENGTH);
        buffer.writeUtf(safeString(normalized.notice()), PhantomEquipmentConfigLockState.MAX_NOTICE_LENGTH);
        buffer.writeBoolean(normalized.detailsIncluded());
        // The group mask is written only when details are included. Each group sets the bit at its
        // ordinal, so groups with ordinals 0 and 2 give 1 | 4 = 5.
        if (normalized.detailsIncluded()) {
            int groupMask = 0;
            for (PhantomEquipmentConfigLockState.Group group : normalized.lockedGroups()) {
                groupMask |= 1 << group.ordinal();
            }
            buffer.writeVarInt(groupMask);
        }
        buffer.writeBoolean(normalized.configurationError());
    }

    /**
     * Unknown mode or behaviour ordinals fall back to NONE and NOTICE. Unknown group bits,
     * however, are rejected outright.
     */
    private static PhantomEquipmentConfigLockState readConfigLockState(RegistryFriendlyByteBuf buffer) {
        PhantomEquipmentConfigLockState.Mode mode = enumValue(
                PhantomEquipmentConfigLockState.Mode.values(), buffer.readVarInt(),
                PhantomEquipmentConfigLockState.Mode.NONE);
        PhantomEquipmentConfigLockState.UiBehavior behavior = enumValue(
                PhantomEquipmentConfigLockState.UiBehavior.values(), buffer.readVarInt(),
                PhantomEquipmentConfigLockState.UiBehavior.NOTICE);
        String managedBy = buffer.readUtf(PhantomEquipmentConfigLockState.MAX_MANAGED_BY_LENGTH);
        String notice = buffer.readUtf(PhantomEquipmentConfigLockState.MAX_NOTICE_LENGTH);
        boolean detailsIncluded = buffer.readBoolean();
        EnumSet<PhantomEquipmentConfigLockState.Group> groups =
                EnumSet.noneOf(PhantomEquipmentConfigLockState.Group.class);
        if (detailsIncluded) {
            int groupMask = buffer.readVarInt();
            PhantomEquipmentConfigLockState.Group[] knownGroups =
                    PhantomEquipmentConfigLockState.Group.values();
            // For example, three known groups give (1 << 3) - 1 = 7. A received mask of 9 has bit
            // 3 set outside that range and throws.
            int allowedMask = (1 << knownGroups.length) - 1;
            if ((groupMask & ~allowedMask) != 0) {
                throw new IllegalArgumentException("Unknown Phantom Equipment config-lock groups: "
                        + groupMask);
            }
            for (PhantomEquipmentConfigLockState.Group group : knownGroups) {
                if ((groupMask & (1 << group.ordinal())) != 0) {
                    groups.add(group);
                }
            }
        }
        boolean configurationError = buffer.readBoolean();
        return new PhantomEquipmentConfigLockState(mode, behavior, groups, managedBy, notice,
                detailsIncluded, configurationError);
    }

    /**
     * Maps null to an empty string, so writeUtf always has text to write.
     */
    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    private static boolean hasSection(int sections, int sectionMask) {
        return (sections & sectionMask) != 0;
    }

    /**
     * Substitutes a fresh default instance, so save and publicRuntimeSnapshot are never called on
     * null.
     */
    private static PhantomEquipmentRules nonNullRules(PhantomEquipmentRules rules) {
        return rules == null ? new PhantomEquipmentRules() : rules;
    }

    /**
     * Returns the fallback for any negative or too-large ordinal. With three constants, ordinals 3
     * and -1 both return the fallback.
     */
    private static <T> T enumValue(T[] values, int ordinal, T fallback) {
        return ordinal < 0 || ordinal >= values.length ? fallback : values[ordinal];
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Pairs a storage slot index with the stack to place there. The slot is not range-checked
     * here. read and toStorage apply their own bounds.
     */
    public record SlotStack(int slot, ItemStack stack) {
        public SlotStack {
            // A null stack becomes EMPTY so encoding never sees null. Other stacks are copied, so
            // later changes to the caller's stack do not reach the payload.
            stack = stack == null ? ItemStack.EMPTY : stack.copy();
        }
    }
}
