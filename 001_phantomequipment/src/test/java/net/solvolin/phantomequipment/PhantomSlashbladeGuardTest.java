/*
 * Tags a registered sword as #slashblade:swords through a world data pack and gives the player a
 * primary sword core. It stores the sword in the first sword slot and checks that placing and
 * using it are refused while the common config's compatibility mask has bit 8 set. It then clears
 * that bit in the file, reloads the config and rejoins the player, and checks that the same stored
 * sword is now both allowed and active.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator.EffectivenessReason;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** Compatibility bit 8 keeps the items of #slashblade:swords out of the sword slots, and only while it is set. */
class PhantomSlashbladeGuardTest {
    @TempDir
    Path run;

    @Test
    void refusesSlashbladeSwordsForSwordSlotsOnlyWhileBit8IsSet() throws IOException {
        Path tag = run.resolve("world/datapacks/slashblade/data/slashblade/tags/item/swords.json");
        Files.createDirectories(tag.getParent());
        // The tag file and the item registration both come before GameHost.start.
        Files.writeString(tag, "{\"values\": [\"slashblade:slashblade\"]}");
        Item blade = new SwordItem(new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("slashblade", "slashblade"), blade);
        GameHost host = GameHost.start(run);
        ServerPlayer player = host.joinPlayer("Steve");
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("phantom_equipment").orElseThrow().getStacks()
                .setStackInSlot(0, new ItemStack(PhantomEquipmentItems.PRIMARY_PHANTOM_SWORD.get()));
        // The blade is put into slot 480 directly, bypassing mayPlace. This lets the test check
        // both a new placement and the effectiveness of an item already stored.
        PhantomEquipmentApi.storage(player).setStackInSlot(480, new ItemStack(blade));
        host.tick(1);
        assertFalse(PhantomEquipmentValidator.mayPlace(player, PhantomEquipmentApi.storage(player), PhantomEquipmentKind.SWORD, 480, true, new ItemStack(blade)));
        assertEquals(EffectivenessReason.ITEM_NOT_ALLOWED, reason(player));

        // The operator clears bit 8 (447 = 0x1BF -> 191 = 0xBF) in the config file while the player is away.
        host.leave(player);
        Path file = run.resolve("config/phantom_equipment-common.toml");
        String common = Files.readString(file);
        // The edit below is a plain text replacement that would change nothing if the default text
        // differed, so the default is asserted first.
        assertTrue(common.contains("modSpecificCompatibilityMask = 447"));
        // 447 - 191 = 256 = 1 << 8, so bit 8 is the only bit that changes.
        Files.writeString(file, common.replace("modSpecificCompatibilityMask = 447", "modSpecificCompatibilityMask = 191"));
        // After the reload, the player rejoins and one tick runs. The blade evaluated afterwards
        // is still at slot 480, so the storage survived leaving.
        ConfigTracker.INSTANCE.reload(ConfigTracker.INSTANCE.byFileName("phantom_equipment-common.toml"));
        player = host.joinPlayer("Steve");
        host.tick(1);
        assertTrue(PhantomEquipmentValidator.mayPlace(player, PhantomEquipmentApi.storage(player), PhantomEquipmentKind.SWORD, 480, true, new ItemStack(blade)));
        assertEquals(EffectivenessReason.ACTIVE, reason(player));
    }

    /**
     * Reads the reason for whatever the player's slot 480 currently holds.
     */
    private static EffectivenessReason reason(ServerPlayer player) {
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        return PhantomEquipmentValidator.evaluateEffectiveness(player, storage, 480, storage.getStackInSlot(480)).reason();
    }
}
