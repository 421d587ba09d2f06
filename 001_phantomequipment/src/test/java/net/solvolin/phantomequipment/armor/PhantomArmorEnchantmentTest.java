/*
 * Checks that an enchantment on stored armor counts for a player as if worn. Level lookups take
 * the higher of the worn and stored levels. runIterationOnEquipment visits the stored piece under
 * its armor slot, as well as the worn one. start registers a plain helmet and a test Protection
 * enchantment. It saves rules with full-stack enhancements on and unlimited duplicates, and it
 * allows duplicate armor items. Together these let a stored helmet show its enchantments next to a
 * worn copy of the same item. armored builds each scenario, and visits records what the iteration
 * reports.
 */
package net.solvolin.phantomequipment.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** Enchantments on stored armor count as if worn, for level queries and for iteration over the equipment. */
class PhantomArmorEnchantmentTest {
    @TempDir
    static Path run;
    static GameHost host;
    static Item helmet;
    static Holder<Enchantment> protection;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        helmet = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), ArmorItem.Type.HELMET, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", "helmet"), helmet);
        protection = host.server().registryAccess().<Enchantment>registryOrThrow(Registries.ENCHANTMENT).register(
                ResourceLocation.fromNamespaceAndPath("testmod", "protection"), new Enchantment(
                        Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET), DataComponentMap.EMPTY));
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        // Without full-stack enhancements the stored helmet's Protection would stay hidden and the
        // level would be the worn one alone.
        rules.setUseFullStackEnhancements(PhantomEquipmentKind.ARMOR, true);
        rules.setDuplicatePolicy(PhantomEquipmentKind.ARMOR, PhantomEquipmentRules.DuplicatePolicy.UNLIMITED);
        // The worn and stored pieces are the same helmet item, so duplicate armor items have to be
        // allowed for the stored one to count.
        rules.setAllowDuplicateArmorItems(true);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    @Test
    void theLevelIsTheHigherOfWornAndStoredAndTheIterationVisitsTheStoredPiece() {
        ServerPlayer player = armored("Knight", protected_(1));
        assertEquals(3, EnchantmentHelper.getEnchantmentLevel(protection, player));
        // Both pieces are reported in the HEAD slot, the worn one first.
        assertEquals(List.of("HEAD 1", "HEAD 3"), visits(player));
    }

    @Test
    void aStoredPieceShownInAnEmptySlotIsVisitedOnce() {
        ServerPlayer player = armored("Squire", ItemStack.EMPTY);
        assertEquals(3, EnchantmentHelper.getEnchantmentLevel(protection, player));
        // With the head slot empty, the stored piece shown there must not be visited twice, once
        // as the slot's item and once as stored.
        assertEquals(List.of("HEAD 3"), visits(player));
    }

    /** A player with an advanced armor core, the worn helmet, and a stored helmet of Protection III. */
    private static ServerPlayer armored(String name, ItemStack worn) {
        ServerPlayer player = host.joinPlayer(name);
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
        player.setItemSlot(EquipmentSlot.HEAD, worn);
        // ARMOR.start() is the first armor slot of the storage, which holds the head piece.
        PhantomEquipmentApi.storage(player).setStackInSlot(PhantomEquipmentKind.ARMOR.start(), protected_(3));
        // Twenty ticks give the core and the stored piece time to take effect before the checks
        // run.
        host.tick(20);
        return player;
    }

    private static ItemStack protected_(int level) {
        ItemStack stack = new ItemStack(helmet);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(protection, level);
        stack.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        return stack;
    }

    private static List<String> visits(ServerPlayer player) {
        List<String> visits = new ArrayList<>();
        // Each visit becomes "SLOT level", so the lists compare both where a piece was counted and
        // at what level.
        EnchantmentHelper.runIterationOnEquipment(player, (enchantment, level, item) -> visits.add(item.inSlot() + " " + level));
        return visits;
    }
}
