/*
 * Checks on a started game host what a player's death does to their phantom store. One host, a
 * registered sword and a "Killer" player are shared by both tests. Each test stores swords, moves
 * the player to a known spot, kills them with a player attack and respawns them through the player
 * list. It then counts item entities at exactly that spot and reads the respawned player's store.
 * Rule changes are written into the world's saved rules data, and each test clears the world
 * override before it ends.
 */
package net.solvolin.phantomequipment.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On death the phantom store goes to the respawned player, or drops where the player died. */
class PhantomEquipmentDeathTest {
    /**
     * The first test stores at this slot and at the one after it; the second test uses only this
     * slot.
     */
    private static final int SLOT = PhantomEquipmentKind.SWORD.start();

    @TempDir
    static Path run;
    static GameHost host;
    static Item sword;
    static ServerPlayer killer;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        sword = new SwordItem(new Item.Properties());
        // Registering the sword gives its stacks a registry id, which is what the drop and respawn
        // checks compare against.
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("steelmod", "steel_sword"), sword);
        // Joined once and used only as the attacker in dieAndRespawn.
        killer = host.joinPlayer("Killer");
    }

    @Test
    void theStoreGoesToTheRespawnedPlayerOrWithoutKeepOnDeathDropsSaveVanishingItems() {
        // The first phase leaves the rules as they start, and under those rules the store comes
        // through death with nothing dropped.
        ServerPlayer player = host.joinPlayer("Fighter");
        PhantomEquipmentApi.storage(player).setStackInSlot(SLOT, new ItemStack(sword));
        player.setPos(3, 64, 3);
        ServerPlayer respawned = dieAndRespawn(player);
        // The dead player object still stands at (3, 64, 3), so its position is the death spot.
        assertTrue(dropsAt(player.position()).isEmpty());
        assertSame(sword, PhantomEquipmentApi.storage(respawned).getStackInSlot(SLOT).getItem());

        // The second phase turns keep-on-death off, so the store's stacks should drop at (7, 64,
        // 7).
        keepOnDeath(false);
        ItemStack cursed = new ItemStack(sword);
        // This builds an enchantments component that holds the vanishing curse at level 1 and puts
        // it on a second sword.
        ItemEnchantments.Mutable curse = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        curse.set(vanishingCurse(), 1);
        cursed.set(DataComponents.ENCHANTMENTS, curse.toImmutable());
        PhantomEquipmentApi.storage(respawned).setStackInSlot(SLOT + 1, cursed);
        respawned.setPos(7, 64, 7);
        ServerPlayer again = dieAndRespawn(respawned);
        List<ItemEntity> drops = dropsAt(new Vec3(7, 64, 7));
        // Two swords were stored but only one drops, because the cursed one vanishes, and the
        // store is left empty with a mask of 0.
        assertEquals(1, drops.size());
        // ItemStack.matches compares the item, the count and the components, so the drop is the
        // plain sword and not the cursed one.
        assertTrue(ItemStack.matches(new ItemStack(sword), drops.getFirst().getItem()));
        assertEquals(0, PhantomEquipmentApi.storage(again).storedMask());
        PhantomEquipmentRulesSavedData.get(host.server()).clearWorldOverride();
    }

    @Test
    void keepInventoryKeepsTheStoreEvenWithoutKeepOnDeath() {
        ServerPlayer player = host.joinPlayer("Careful");
        PhantomEquipmentApi.storage(player).setStackInSlot(SLOT, new ItemStack(sword));
        player.setPos(-5, 64, -5);
        keepOnDeath(false);
        // keepInventory is set only around this one death and reset right after, because the
        // host's game rules are shared with the other test.
        GameRules.BooleanValue keepInventory = player.level().getGameRules().getRule(GameRules.RULE_KEEPINVENTORY);
        keepInventory.set(true, host.server());
        ServerPlayer respawned = dieAndRespawn(player);
        keepInventory.set(false, host.server());
        PhantomEquipmentRulesSavedData.get(host.server()).clearWorldOverride();

        assertTrue(dropsAt(player.position()).isEmpty());
        assertSame(sword, PhantomEquipmentApi.storage(respawned).getStackInSlot(SLOT).getItem());
    }

    private static ServerPlayer dieAndRespawn(ServerPlayer player) {
        // A hit of 1000 is far above a fresh player's health, and hurt must report that the damage
        // was taken.
        assertTrue(player.hurt(player.damageSources().playerAttack(killer), 1000.0F));
        assertFalse(player.isAlive());
        // false asks for a respawn after death, not a copy of all player data, so what carries
        // over is decided by the death rules.
        return host.server().getPlayerList().respawn(player, false);
    }

    private static List<ItemEntity> dropsAt(Vec3 position) {
        // Position must be equal exactly, so only item entities still lying at the death spot are
        // counted and drops from the other test elsewhere are not.
        return host.server().overworld().getEntities().stream()
                .filter(entity -> entity instanceof ItemEntity && entity.position().equals(position)).map(ItemEntity.class::cast).toList();
    }

    private static void keepOnDeath(boolean keep) {
        // This starts from the config's external rules, changes only the keep-on-death flag, and
        // installs the result as the world's rules.
        PhantomEquipmentRules rules = PhantomEquipmentConfig.externalRules();
        rules.setKeepPhantomEquipmentOnDeath(keep);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    /** Curse of Vanishing is data in the game: an enchantment whose effects keep the item from dropping. */
    private static Holder<Enchantment> vanishingCurse() {
        // The registered enchantment has only the PREVENT_EQUIPMENT_DROP effect, so the test's
        // expectation that the cursed stack does not drop rests on that effect alone.
        return host.server().registryAccess().<Enchantment>registryOrThrow(Registries.ENCHANTMENT).register(
                ResourceLocation.withDefaultNamespace("vanishing_curse"), new Enchantment(Set.of(),
                        DataComponentMap.builder().set(EnchantmentEffectComponents.PREVENT_EQUIPMENT_DROP, Unit.INSTANCE).build()));
    }
}
