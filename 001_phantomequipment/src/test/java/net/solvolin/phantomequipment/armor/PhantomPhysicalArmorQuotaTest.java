/*
 * Checks whether a real head piece may be worn while the phantom store already holds armor that
 * shares a limit with it. The host, the player with an advanced equipment core in curio slot 0,
 * and four registered armor items are set up once. rules() replaces the world rules with fresh
 * ones, store() refills the store, and mayWear tries the head slot and then takes the piece off.
 * Stored slot 6 holds the chestplate, and slots 0 to 2 or 5 hold helmets.
 */
package net.solvolin.phantomequipment.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.items.wrapper.PlayerArmorInvWrapper;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** A real armor piece that would break a limit shared with the stored armor can't be worn. */
class PhantomPhysicalArmorQuotaTest {
    @TempDir
    static Path run;
    static GameHost host;
    static ServerPlayer player;
    static PhantomEquipmentStorage storage;
    /**
     * helmet, visor and chestplate share the testmod namespace and cap is in othermod, so per-mod
     * limits treat the cap apart from the rest.
     */
    static Item helmet, visor, chestplate, cap;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        helmet = item("testmod:helmet", ArmorItem.Type.HELMET);
        visor = item("testmod:visor", ArmorItem.Type.HELMET);
        chestplate = item("testmod:chestplate", ArmorItem.Type.CHESTPLATE);
        cap = item("othermod:cap", ArmorItem.Type.HELMET);
        player = host.joinPlayer("Dresser");
        // The core is put on before the store is fetched, and one tick lets the server pick up the
        // worn core before any test runs.
        wearCore(true);
        storage = PhantomEquipmentApi.storage(player);
        host.tick(1);
    }

    @Test
    void aWornHelmetOverTheModsSetLimitIsRefusedByRightClickAutomationAndSlotAccess() {
        rules(rules -> rules.setCountWornArmorTowardLimit(true));
        // Here, one stored testmod helmet is enough to refuse a second testmod helmet.
        store(Map.of(0, helmet));

        ItemStack refused = new ItemStack(visor);
        player.setItemInHand(InteractionHand.MAIN_HAND, refused);
        // Each route is tried in turn: using the item from the hand fails, and the armor wrapper's
        // head slot (index 3) hands back the same stack, which means it inserted nothing.
        assertEquals(InteractionResult.FAIL, player.gameMode.useItem(player, player.level(), refused, InteractionHand.MAIN_HAND));
        assertSame(refused, new PlayerArmorInvWrapper(player.getInventory()).insertItem(3, refused, false));
        assertFalse(LivingEntity.createEquipmentSlotAccess(player, EquipmentSlot.HEAD).set(refused));
        assertTrue(head().isEmpty());

        // Another mod's helmet goes on by each route.
        ItemStack accepted = new ItemStack(cap);
        player.setItemInHand(InteractionHand.MAIN_HAND, accepted);
        // The cap goes on by each route, and the head slot is emptied between routes so every
        // route starts from a bare head.
        assertEquals(InteractionResult.PASS, player.gameMode.useItem(player, player.level(), accepted, InteractionHand.MAIN_HAND));
        assertTrue(new PlayerArmorInvWrapper(player.getInventory()).insertItem(3, accepted, false).isEmpty());
        assertSame(cap, head().getItem());
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        assertTrue(LivingEntity.createEquipmentSlotAccess(player, EquipmentSlot.HEAD).set(accepted));
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        // The head and hand are cleared so the other tests start with nothing worn or held.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void onlyStoredPiecesOfTheSamePartThatCountForACoreTakeTheQuota() {
        // The rules go back to defaults. Under them, the stored helmet at slot 0 refuses the visor
        // at the end of this test.
        rules(rules -> { });
        // A stored chestplate is not a head piece, so it takes none of the head quota.
        store(Map.of(6, chestplate));
        assertTrue(mayWear(visor));
        // Column 5 lies beyond the advanced core's five sets.
        store(Map.of(5, helmet));
        assertTrue(mayWear(visor));
        store(Map.of(0, helmet));
        // Without the core, the stored helmet no longer counts; the tick lets the server see the
        // core removed.
        wearCore(false);
        host.tick(1);
        assertTrue(mayWear(visor));
        wearCore(true);
        host.tick(1);
        assertFalse(mayWear(visor));
    }

    @Test
    void theQuotaFollowsTheSwitchLimitsUniquenessAndAdmission() {
        store(Map.of(0, helmet));
        // With worn armor not counted toward the limit, the visor goes on even though a helmet is
        // stored.
        rules(rules -> rules.setCountWornArmorTowardLimit(false));
        assertTrue(mayWear(visor));
        // A visor blocked by the selectors is not held to the quota and still goes on.
        rules(rules -> rules.setBlockedItemSelectors(List.of("testmod:visor")));
        assertTrue(mayWear(visor));

        rules(rules -> {
            rules.setDuplicatePolicyName(PhantomEquipmentKind.ARMOR, "per_mod_limit");
            // testmod may have two armor pieces: one stored helmet plus the visor makes 2 and is
            // allowed, but two stored helmets plus the visor would make 3 and is refused.
            rules.setModLimits(List.of("testmod@armor=2"));
        });
        assertTrue(mayWear(visor));
        store(Map.of(0, helmet, 1, helmet));
        assertFalse(mayWear(visor));

        // Unlimited per mod, but an item only once unless duplicates are allowed; then item limits apply.
        rules(rules -> rules.setDuplicatePolicyName(PhantomEquipmentKind.ARMOR, "unlimited"));
        store(Map.of(0, helmet));
        assertTrue(mayWear(visor));
        assertFalse(mayWear(helmet));
        // With duplicates allowed and testmod:helmet limited to 3, one stored plus one worn makes
        // 2 and passes, while three stored plus one worn makes 4 and is refused.
        rules(rules -> {
            rules.setDuplicatePolicyName(PhantomEquipmentKind.ARMOR, "unlimited");
            rules.setAllowDuplicateArmorItems(true);
            rules.setItemLimits(List.of("testmod:helmet=3"));
        });
        assertTrue(mayWear(helmet));
        store(Map.of(0, helmet, 1, helmet, 2, helmet));
        assertFalse(mayWear(helmet));
    }

    /** Whether the head slot's access (as commands use it) takes the piece; takes it off again. */
    private static boolean mayWear(Item item) {
        boolean worn = LivingEntity.createEquipmentSlotAccess(player, EquipmentSlot.HEAD).set(new ItemStack(item));
        // Whatever set reports must match what the head slot actually holds.
        assertEquals(worn, head().is(item));
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        return worn;
    }

    /** The real head slot. */
    private static ItemStack head() {
        // Slot 39 is the last of the player inventory's four armor slots, the head.
        return player.getInventory().getItem(39);
    }

    private static void store(Map<Integer, Item> items) {
        // The store is cleared first so it holds exactly the given map.
        storage.clear();
        items.forEach((slot, item) -> storage.setStackInSlot(slot, new ItemStack(item)));
    }

    private static void wearCore(boolean wear) {
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow().getStacks()
                .setStackInSlot(0, wear ? new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()) : ItemStack.EMPTY);
    }

    private static void rules(Consumer<PhantomEquipmentRules> edit) {
        // The rules start from a fresh PhantomEquipmentRules, not the config, so each call drops
        // every earlier edit.
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        edit.accept(rules);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    private static Item item(String id, ArmorItem.Type type) {
        // The material has no defence values and 0 enchantability, and Holder.direct wraps it
        // without registering it.
        Item item = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), type, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item);
        return item;
    }
}
