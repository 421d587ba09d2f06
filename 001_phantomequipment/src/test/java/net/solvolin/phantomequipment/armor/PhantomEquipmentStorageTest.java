/*
 * A single test covers a player's phantom store from the write through the save file to the
 * reload. It stores three swords, then checks that one is kept, that the stored mask and revision
 * change, and that a core is refused. The player then leaves, and the test reads their player data
 * file as NBT and raises the saved count to 4. It writes the file back and rejoins, expecting
 * exactly one sword in the same slot.
 */
package net.solvolin.phantomequipment.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player's phantom storage holds one item a slot, refuses cores, and is saved with the player and loaded on the next join. */
class PhantomEquipmentStorageTest {
    /**
     * The directory is per test and not static, because the host is started inside the test.
     */
    @TempDir
    Path run;

    @Test
    void storageIsSavedWithThePlayerAndLoadedWhenTheyJoinAgain() throws IOException {
        GameHost host = GameHost.start(run);
        Item sword = new SwordItem(new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("steelmod", "steel_sword"), sword);
        int slot = PhantomEquipmentKind.SWORD.start();

        ServerPlayer player = host.joinPlayer("Alex");
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        // The revision is read before the write so the test can check that one set raises it by
        // exactly one.
        long revision = storage.revision();
        storage.setStackInSlot(slot, new ItemStack(sword, 3));
        // Three swords were offered, and the slot keeps a single one.
        assertEquals(1, storage.getStackInSlot(slot).getCount());
        assertEquals(PhantomEquipmentKind.SWORD.mask(), storage.storedMask());
        assertEquals(revision + 1, storage.revision());
        // The advanced phantom sword is a core, and the sword slot refuses it even though it is a
        // sword.
        assertFalse(storage.isItemValid(slot, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get())));

        // Leaving writes the player's .dat file, which the test then opens directly.
        host.leave(player);
        Path file = run.resolve("world/playerdata/" + player.getUUID() + ".dat");
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        // The store is saved as a NeoForge attachment under the mod's attachment id inside the
        // player data.
        CompoundTag saved = root.getCompound("neoforge:attachments").getCompound("phantom_equipment:phantom_equipment_storage");
        // Size 960 is the whole store, which is also the bound that nextOccupiedSlot scans up to
        // below.
        assertEquals(960, saved.getInt("Size"));
        ListTag items = saved.getList("Items", Tag.TAG_COMPOUND);
        assertEquals(1, items.size());
        assertEquals(slot, items.getCompound(0).getInt("Slot"));
        assertEquals("steelmod:steel_sword", items.getCompound(0).getString("id"));

        // A save holding a larger count (e.g. written by another tool) loads as a single item.
        items.getCompound(0).putInt("count", 4);
        // The edited tag is written back before the rejoin so that it is what gets loaded.
        NbtIo.writeCompressed(root, file);
        PhantomEquipmentStorage loaded = PhantomEquipmentApi.storage(host.joinPlayer("Alex"));
        assertSame(sword, loaded.getStackInSlot(slot).getItem());
        assertEquals(1, loaded.getStackInSlot(slot).getCount());
        assertEquals(PhantomEquipmentKind.SWORD.mask(), loaded.storedMask());
        // The first occupied slot from 0 is the sword slot, so the reload added no other stacks.
        assertEquals(slot, loaded.nextOccupiedSlot(0, 960));
    }
}
