/*
 * Starts the host and checks what the mod registered. There are nine core items across three tiers
 * and three families, each unstackable and fire resistant. The test also checks the order of the
 * creative tab, the menu type, four attachment types in a fixed order, six payloads each way at
 * version "32", and the defaults the host wrote into the common and policy config files.
 */
package net.solvolin.phantomequipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.file.FileConfig;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.solvolin.phantomequipment.gui.PhantomEquipmentMenuTypes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod joins the stand-in host and registers its items, tab, menu, attachments, payloads and configs. */
class PhantomEquipmentStartTest {
    @TempDir
    Path run;

    @Test
    void registersItsContentPayloadsAndConfigsWhenTheHostLoadsIt() {
        GameHost host = GameHost.start(run);

        List<Item> cores = new ArrayList<>();
        for (String tier : List.of("primary", "intermediate", "advanced")) {
            for (String family : List.of("equipment", "sword", "bow")) {
                // Ids follow tier_phantom_family, such as advanced_phantom_bow. The cores list is
                // tier-major, so an item's index is tier * 3 + family.
                Item item = BuiltInRegistries.ITEM.get(id(tier + "_phantom_" + family));
                ItemStack stack = new ItemStack(item);
                assertEquals(1, stack.getMaxStackSize(), tier + " " + family);
                assertTrue(stack.has(DataComponents.FIRE_RESISTANT), tier + " " + family);
                cores.add(item);
            }
        }
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("phantom_equipment"));
        // The parameters give no feature flags, no operator permission and the server's registry
        // access.
        List<Item> listed = tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.EMPTY, false, host.server().registryAccess()))
                .stream().map(ItemStack::getItem).toList();
        // The tab is family-major: the equipment cores of the three tiers come first (indices 0,
        // 3, 6), then the swords (1, 4, 7), then the bows (2, 5, 8).
        assertEquals(List.of(0, 3, 6, 1, 4, 7, 2, 5, 8), listed.stream().map(cores::indexOf).toList());
        assertSame(PhantomEquipmentMenuTypes.PHANTOM_EQUIPMENT_MENU.get(), BuiltInRegistries.MENU.get(id("phantom_equipment_menu")));
        // A list is compared, not a set, so the registration order of the four attachment types is
        // part of the check.
        assertEquals(List.of("phantom_equipment_storage", "phantom_armor_lifecycle", "phantom_visual_settings", "phantom_combat_settings"),
                NeoForgeRegistries.ATTACHMENT_TYPES.keySet().stream()
                        .filter(key -> key.getNamespace().equals(PhantomEquipment.MOD_ID)).map(ResourceLocation::getPath).toList());

        // Payloads are picked by the namespace of their type id, which leaves out those of other
        // mods.
        List<NetworkRegistry.Registration<?>> payloads = NetworkRegistry.registrations().stream()
                .filter(payload -> payload.type().id().getNamespace().equals(PhantomEquipment.MOD_ID)).toList();
        assertEquals(6, payloads.stream().filter(payload -> payload.flow() == PacketFlow.SERVERBOUND).count());
        assertEquals(6, payloads.stream().filter(payload -> payload.flow() == PacketFlow.CLIENTBOUND).count());
        // Each of the mod's payloads must carry version "32".
        assertTrue(payloads.stream().allMatch(payload -> payload.version().equals("32")));

        // Both files already exist because the host wrote them at start. try-with-resources closes
        // them after reading.
        try (FileConfig common = FileConfig.of(run.resolve("config/phantom_equipment-common.toml"));
             FileConfig policy = FileConfig.of(run.resolve("config/phantom_equipment-policy.toml"))) {
            common.load();
            policy.load();
            // The written defaults are rules schema 16, five sword slots (the 5 the other tests
            // treat as the external value) and lock mode "none".
            assertEquals(16, common.<Integer>get("rules.schemaVersion"));
            assertEquals(5, common.<Integer>get("phantomEquipment.maxSwordSlots"));
            assertEquals("none", policy.<String>get("lock.mode"));
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(PhantomEquipment.MOD_ID, path);
    }
}
