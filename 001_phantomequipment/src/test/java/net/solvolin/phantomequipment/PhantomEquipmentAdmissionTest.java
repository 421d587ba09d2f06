/*
 * A server test host starts on a temporary run directory that holds a prewritten common config.
 * The config blocks one sword by id and disables the bow family. Test items are registered under
 * chosen ids, and a new player gets a primary armor core and an intermediate sword core in the
 * phantom_equipment curio slot. The test first asks PhantomEquipmentValidator.mayPlace about
 * single placements. It then writes items straight into storage and checks the effectiveness
 * reason that evaluateEffectiveness reports for each slot. Finally it removes the armor core and
 * checks that the stored helmet turns inactive for lack of a core.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.solvolin.phantomequipment.armor.PhantomEquipmentValidator.EffectivenessReason.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentCuriosHelper;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator;
import net.solvolin.phantomequipment.armor.PhantomEquipmentValidator.EffectivenessReason;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** Which items a player's phantom slots take, and which stored items are active, under the configured rules. */
class PhantomEquipmentAdmissionTest {
    @TempDir
    Path run;

    @Test
    void admitsByFamilyAndPartAndReportsWhyAStoredItemIsInactive() throws IOException {
        // The file is written before GameHost.start, so the host loads these rules at startup;
        // schemaVersion 16 is the value the migration test expects after migrating, so no
        // migration applies here.
        Path file = run.resolve("config/phantom_equipment-common.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                [rules]
                schemaVersion = 16
                [phantomEquipment]
                blockedItemSelectors = ["testmod:blade"]
                [phantomEquipment.bow]
                enabled = false
                """);
        // Items are registered after the host has started, and each id's namespace decides which
        // mod an item counts toward for selectors and quotas.
        GameHost host = GameHost.start(run);
        Item helmet = item("testmod:helmet", new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), ArmorItem.Type.HELMET, new Item.Properties()));
        Item blade = item("testmod:blade", new SwordItem(new Item.Properties()));
        Item edge = item("testmod:edge", new SwordItem(new Item.Properties()));
        Item knife = item("testmod:knife", new SwordItem(new Item.Properties()));
        Item bow = item("othermod:bow", new ProjectileWeaponItem(new Item.Properties()) {});
        ServerPlayer player = host.joinPlayer("Steve");
        // Curio slot 0 holds the armor core and slot 1 the sword core; no bow core is given.
        var cores = CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("phantom_equipment").orElseThrow().getStacks();
        cores.setStackInSlot(0, new ItemStack(PhantomEquipmentItems.PRIMARY_PHANTOM_EQUIPMENT.get()));
        cores.setStackInSlot(1, new ItemStack(PhantomEquipmentItems.INTERMEDIATE_PHANTOM_SWORD.get()));
        // One tick lets the server see the curio change before any core-dependent check runs.
        host.tick(1);

        // Slot 0 is the first helmet slot, 6 the first chestplate slot; 480 the first sword slot, 720 the first bow slot.
        assertTrue(mayPlace(player, PhantomEquipmentKind.ARMOR, 0, helmet));
        // The right family is not enough: a helmet is refused at a chestplate slot.
        assertFalse(mayPlace(player, PhantomEquipmentKind.ARMOR, 6, helmet));
        assertFalse(mayPlace(player, PhantomEquipmentKind.ARMOR, 0, edge));
        assertTrue(mayPlace(player, PhantomEquipmentKind.SWORD, 480, edge));
        assertFalse(mayPlace(player, PhantomEquipmentKind.SWORD, 480, helmet));
        // The blade is a sword and the sword core is worn, so only the blocked selector explains
        // its refusal.
        assertFalse(mayPlace(player, PhantomEquipmentKind.SWORD, 480, blade));
        // The bow is refused while the stored bow below reports FAMILY_DISABLED.
        assertFalse(mayPlace(player, PhantomEquipmentKind.BOW, 720, bow));

        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        Map<Integer, Item> stored = Map.of(0, helmet, 1, helmet, 6, helmet, 480, blade, 481, edge, 482, knife, 720, bow);
        // setStackInSlot bypasses mayPlace, so refused items such as the blocked blade and the
        // disabled bow can sit in storage and get their own reason.
        stored.forEach((slot, item) -> storage.setStackInSlot(slot, new ItemStack(item)));
        // A primary armor core gives one set (column 0); swords of one mod are unique by default, and the blocked
        // blade does not take the mod's one place.
        assertEquals(Map.of(0, ACTIVE, 1, OUTSIDE_CAPACITY, 6, WRONG_SLOT, 480, ITEM_NOT_ALLOWED, 481, ACTIVE, 482, QUOTA_LIMIT,
                720, FAMILY_DISABLED), reasons(player, storage, stored));

        // Removing the armor core and ticking again makes the helmet in slot 0, active a moment
        // ago, report NO_CORE.
        cores.setStackInSlot(0, ItemStack.EMPTY);
        host.tick(1);
        assertEquals(NO_CORE, PhantomEquipmentValidator.evaluateEffectiveness(player, storage, 0, storage.getStackInSlot(0)).reason());
    }

    private static boolean mayPlace(ServerPlayer player, PhantomEquipmentKind kind, int slot, Item item) {
        // The core flag comes from the player's actual curios for that kind, as opposed to the
        // limit test's helper, which passes true.
        return PhantomEquipmentValidator.mayPlace(player, PhantomEquipmentApi.storage(player), kind, slot,
                PhantomEquipmentCuriosHelper.hasCore(player, kind), new ItemStack(item));
    }

    private static Map<Integer, EffectivenessReason> reasons(ServerPlayer player, PhantomEquipmentStorage storage, Map<Integer, Item> stored) {
        // A HashMap keyed by slot is compared to Map.of by contents, so iteration order does not
        // matter.
        Map<Integer, EffectivenessReason> reasons = new java.util.HashMap<>();
        stored.keySet().forEach(slot -> reasons.put(slot,
                PhantomEquipmentValidator.evaluateEffectiveness(player, storage, slot, storage.getStackInSlot(slot)).reason()));
        return reasons;
    }

    private static Item item(String id, Item item) {
        // Registering in the built-in item registry gives the item the id that selectors such as
        // testmod:blade match.
        BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item);
        return item;
    }
}
