/*
 * The tests drive the serverbound stream codecs directly on RegistryFriendlyByteBufs backed by a
 * shared test server's registries. One test encodes valid packets, appends a byte and expects
 * decoding to fail. Another writes a rule update field by field, which allows an out-of-range
 * target or edit-mode ordinal to be placed in it. The last sends crafted NBT compounds through the
 * rule and visual codecs and pins the depth, list and string limits with DecoderException.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentVisualSettings;
import net.solvolin.phantomequipment.network.packet.PacketSetPhantomCombatMode;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomEquipmentRules;
import net.solvolin.phantomequipment.network.packet.PacketUpdatePhantomVisualSettings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Faults in the serverbound codecs: trailing bytes, enum ordinals and the NBT structure limits. */
class PhantomEquipmentPayloadDecodeTest {
    @TempDir
    static Path run;
    static GameHost host;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
    }

    @Test
    void rejectsTrailingBytes() {
        // Each of the three packets is encoded from valid values, so the extra byte alone is what
        // makes decoding fail.
        RegistryFriendlyByteBuf rules = wire();
        PacketUpdatePhantomEquipmentRules.STREAM_CODEC.encode(rules, new PacketUpdatePhantomEquipmentRules(
                PhantomEquipmentConfig.ConfigTarget.WORLD, new PhantomEquipmentRules(), null, false, false, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> decodeWithExtraByte(PacketUpdatePhantomEquipmentRules.STREAM_CODEC, rules));

        RegistryFriendlyByteBuf visual = wire();
        PacketUpdatePhantomVisualSettings.STREAM_CODEC.encode(visual, new PacketUpdatePhantomVisualSettings(new PhantomEquipmentVisualSettings()));
        assertThrows(IllegalArgumentException.class, () -> decodeWithExtraByte(PacketUpdatePhantomVisualSettings.STREAM_CODEC, visual));

        RegistryFriendlyByteBuf combat = wire();
        PacketSetPhantomCombatMode.STREAM_CODEC.encode(combat, new PacketSetPhantomCombatMode(1, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> decodeWithExtraByte(PacketSetPhantomCombatMode.STREAM_CODEC, combat));
    }

    @Test
    void rejectsOrdinalsOutsideTheirEnum() {
        // Target 1 and edit mode 2 with an empty compound decode cleanly; this baseline shows that
        // the fixed trailing fields in decodeRuleUpdate are accepted.
        assertDoesNotThrow(() -> decodeRuleUpdate(1, new CompoundTag(), 2));
        // values().length is one past the last ordinal, the smallest out-of-range target.
        assertThrows(IllegalArgumentException.class, () -> decodeRuleUpdate(PhantomEquipmentConfig.ConfigTarget.values().length, new CompoundTag(), 2));
        assertThrows(IllegalArgumentException.class, () -> decodeRuleUpdate(1, new CompoundTag(), -1));
    }

    @Test
    void enforcesTheNbtStructureLimits() {
        // nested(6) wraps six compounds around an empty one and still decodes; one more level
        // makes it fail.
        assertDoesNotThrow(() -> decodeVisual(nested(6)));
        assertThrows(DecoderException.class, () -> decodeVisual(nested(7)));

        // Two lists of 100 ints, 200 elements together, are rejected by the rule codec's structure
        // limits.
        CompoundTag lists = new CompoundTag();
        for (String key : new String[] {"A", "B"}) {
            ListTag list = new ListTag();
            for (int i = 0; i < 100; i++) {
                list.add(IntTag.valueOf(i));
            }
            lists.put(key, list);
        }
        assertThrows(DecoderException.class, () -> decodeRuleUpdate(1, lists, 2));

        CompoundTag longText = new CompoundTag();
        // A string of 193 characters is already too long for the rule codec.
        longText.putString("Text", "x".repeat(193));
        assertThrows(DecoderException.class, () -> decodeRuleUpdate(1, longText, 2));
    }

    private static RegistryFriendlyByteBuf wire() {
        // The codecs need registry access, which the running test server supplies, with the
        // NeoForge connection type.
        return new RegistryFriendlyByteBuf(Unpooled.buffer(), host.server().registryAccess(), ConnectionType.NEOFORGE);
    }

    private static <T> void decodeWithExtraByte(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, RegistryFriendlyByteBuf buffer) {
        // A zero byte after a complete payload leaves unread data that the codec must reject.
        buffer.writeByte(0);
        codec.decode(buffer);
    }

    /** A rule update written field by field, with the given target ordinal, rules tag and edit-mode ordinal. */
    private static void decodeRuleUpdate(int target, CompoundTag rules, int editMode) {
        RegistryFriendlyByteBuf buffer = wire();
        // After the target, rules and edit mode, the remaining fields get fixed values; only the
        // first three vary between calls.
        buffer.writeVarInt(target);
        buffer.writeNbt(rules);
        buffer.writeVarInt(editMode);
        buffer.writeVarInt(2);
        buffer.writeVarInt(4);
        buffer.writeVarInt(1);
        buffer.writeBoolean(false);
        buffer.writeBoolean(false);
        buffer.writeVarLong(0);
        buffer.writeVarLong(0);
        PacketUpdatePhantomEquipmentRules.STREAM_CODEC.decode(buffer);
    }

    private static void decodeVisual(CompoundTag tag) {
        RegistryFriendlyByteBuf buffer = wire();
        buffer.writeNbt(tag);
        PacketUpdatePhantomVisualSettings.STREAM_CODEC.decode(buffer);
    }

    /** A compound with a chain of compounds nested to the given depth below it. */
    private static CompoundTag nested(int depth) {
        CompoundTag root = new CompoundTag();
        // Each pass puts the current root under the key Inner of a new parent; for example, depth
        // 2 gives {Inner:{Inner:{}}}.
        for (int i = 0; i < depth; i++) {
            CompoundTag parent = new CompoundTag();
            parent.put("Inner", root);
            root = parent;
        }
        return root;
    }
}
