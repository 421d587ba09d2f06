/*
 * Checks that another mod's head-slot checks report a phantom-stored helmet only while an armor
 * core is worn, even when a different helmet occupies the real head slot. The second mod root is
 * built once in start from the source text in CHECKS, which yields the host and the class loader
 * that the tests share. Each test joins two new players through storedHelmet, one with a core and
 * one without, and advances the host one tick. It then calls the loaded predicates reflectively
 * through check. The stored helmet and the worn cap are registered once, so all tests see the same
 * items.
 */
package net.solvolin.phantomequipment.compat.semantic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** At run time: another mod's equipment checks, rewritten by the coremod as they load, see stored phantom armor. */
class PhantomEquipmentLiftedChecksTest {
    /**
     * Java source for com.example.goggles.GogglesCheck with three static predicates: an is(Item)
     * test and an is(Holder) test on getItemBySlot(HEAD), and an is(Item) test on the Inventory
     * armor list. Each takes the Player first, which check relies on when it builds parameter
     * lists.
     */
    private static final String CHECKS = """
            package com.example.goggles;

            import net.minecraft.core.Holder;
            import net.minecraft.world.entity.EquipmentSlot;
            import net.minecraft.world.entity.player.Inventory;
            import net.minecraft.world.entity.player.Player;
            import net.minecraft.world.item.Item;

            public final class GogglesCheck {
                public static boolean wears(Player player, Item item) {
                    return player.getItemBySlot(EquipmentSlot.HEAD).is(item);
                }

                public static boolean wearsHolder(Player player, Holder<Item> item) {
                    return player.getItemBySlot(EquipmentSlot.HEAD).is(item);
                }

                public static boolean wearsInInventory(Player player, Item item) {
                    Inventory inventory = player.getInventory();
                    return inventory.armor.get(3).is(item);
                }
            }
            """;

    @TempDir
    static Path run;
    static GameHost host;
    /**
     * Loader for the gogglemod classes; check resolves GogglesCheck through it, so the tests call
     * the class as loaded from that mod root rather than from the test class path.
     */
    static ClassLoader gogglemod;
    static Item helmet;
    static Item cap;

    /** Another mod, "gogglemod", as a second mod root beside this mod's. */
    @BeforeAll
    static void start() throws IOException {
        // The map keys a simple class name to its source text; the returned root supplies both the
        // running game host and the loader for that mod's classes.
        AnotherModRoot mod = AnotherModRoot.start(run, "gogglemod", Map.of("GogglesCheck", CHECKS));
        host = mod.host();
        gogglemod = mod.classes();
        // Both items are helmet-type ArmorItems built the same way and registered under different
        // ids, so a check can tell them apart only by item identity; registration also gives the
        // helmet the built-in registry holder that wearsHolder receives.
        helmet = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), ArmorItem.Type.HELMET, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "helmet"), helmet);
        cap = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), ArmorItem.Type.HELMET, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("capmod", "cap"), cap);
    }

    @Test
    void anotherModsWearingCheckSeesAStoredHelmetOnlyWhileItIsEffective() throws ReflectiveOperationException {
        // Both players store the same helmet and wear the same cap; only the core differs, so any
        // difference in a check's answer comes from the core.
        ServerPlayer wearer = storedHelmet("Wearer", true);
        ServerPlayer coreless = storedHelmet("Coreless", false);
        host.tick(1);
        // The game's own head slot still reports the cap, so a true from the helmet check below
        // cannot come from the real slot.
        assertTrue(wearer.getItemBySlot(EquipmentSlot.HEAD).is(cap));

        // The methods are static, so the receiver is null; invoke returns a boxed Boolean, hence
        // the comparison with assertEquals rather than assertTrue.
        assertEquals(true, check("wears", Item.class).invoke(null, wearer, helmet));
        assertEquals(false, check("wears", Item.class).invoke(null, coreless, helmet));
    }

    @Test
    void theOtherPredicateFormsSeeItToo() throws ReflectiveOperationException {
        ServerPlayer wearer = storedHelmet("Goggler", true);
        ServerPlayer coreless = storedHelmet("Plain", false);
        host.tick(1);

        // The Holder form is given the helmet's built-in registry holder; pairing both results in
        // one list checks the wearer and the coreless player in a single assertion, expected as
        // [true, false].
        assertEquals(List.of(true, false), List.of(check("wearsHolder", Holder.class).invoke(null, wearer, helmet.builtInRegistryHolder()),
                check("wearsHolder", Holder.class).invoke(null, coreless, helmet.builtInRegistryHolder())));
        // Inventory armor index 3 is the head.
        assertEquals(List.of(true, false), List.of(check("wearsInInventory", Item.class).invoke(null, wearer, helmet),
                check("wearsInInventory", Item.class).invoke(null, coreless, helmet)));
    }

    /**
     * A player who wears a cap and has the helmet in the first armor slot of the phantom store, and (or not) an armor
     * core worn. With the cap on, the game's own view of the head slot is the cap: only a lifted check sees the helmet.
     */
    private static ServerPlayer storedHelmet(String name, boolean core) {
        ServerPlayer player = host.joinPlayer(name);
        if (core) {
            // The core goes into stack 0 of the Curios handler registered under the mod's slot id.
            CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                    .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
        }
        // The helmet is stored before the cap is put on, so the real head slot ends up holding the
        // cap while the store keeps the helmet.
        PhantomEquipmentApi.storage(player).setStackInSlot(0, new ItemStack(helmet));
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(cap));
        return player;
    }

    private static Method check(String name, Class<?>... more) throws ReflectiveOperationException {
        // The lookup list is Player followed by the given types; for example check("wearsHolder",
        // Holder.class) resolves wearsHolder(Player, Holder), which is the erased form of the
        // Holder<Item> parameter.
        Class<?>[] parameters = new Class<?>[more.length + 1];
        parameters[0] = Player.class;
        System.arraycopy(more, 0, parameters, 1, more.length);
        // Class.forName with initialize set to true loads and initializes the class through the
        // gogglemod loader before getMethod runs.
        return Class.forName("com.example.goggles.GogglesCheck", true, gogglemod).getMethod(name, parameters);
    }
}
