package net.solvolin.phantomequipment.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.advancements.critereon.SnowBootsEntityPredicate;
import net.neoforged.neoforge.event.entity.living.EnderManAngerEvent;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * Vanilla armor-set effects (glide, turtle helmet, freeze immunity, the carved pumpkin's enderman mask, a zombie
 * head's camouflage, snow boots, armor cover) honour effective phantom armor. The pieces that give them sit behind plain
 * pieces of an earlier column, so the game's getItemBySlot (which shows only a slot's first phantom piece) does not find
 * them by itself.
 */
class PhantomArmorSetEffectsTest {
    private static final Holder<ArmorMaterial> CLOTH = Holder.direct(new ArmorMaterial(Map.of(), 0));
    private static final int HEAD = 0;
    private static final int CHEST = 6;
    private static final int FEET = 18;

    @TempDir
    static Path run;
    static GameHost host;
    static Wings wings;
    static Item furBoots;
    static Item plainHelmet;
    static Item plainChest;
    static Item plainBoots;
    static int spawnX;

    @BeforeAll
    static void start() throws IOException {
        // Like leather, the fur boots are freeze-immune (the world's data pack) and walk on powder snow.
        Path tag = run.resolve("world/datapacks/test/data/minecraft/tags/item/freeze_immune_wearables.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(tag, "{\"values\": [\"testmod:fur_boots\"]}");
        wings = register("testmod:wings", new Wings());
        furBoots = register("testmod:fur_boots", new ArmorItem(CLOTH, ArmorItem.Type.BOOTS, new Item.Properties()) {
            @Override
            public boolean canWalkOnPowderedSnow(ItemStack stack, LivingEntity wearer) {
                return true;
            }
        });
        plainHelmet = register("plainmod:helmet", new ArmorItem(CLOTH, ArmorItem.Type.HELMET, new Item.Properties()));
        plainChest = register("plainmod:chestplate", new ArmorItem(CLOTH, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
        plainBoots = register("plainmod:boots", new ArmorItem(CLOTH, ArmorItem.Type.BOOTS, new Item.Properties()));
        host = GameHost.start(run);
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        rules.setAllowVanillaEquipment(PhantomEquipmentKind.ARMOR, true);
        // The vanilla heads sit in several columns, not as one set.
        rules.setDuplicatePolicy(PhantomEquipmentKind.ARMOR, PhantomEquipmentRules.DuplicatePolicy.UNLIMITED);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    @Test
    void effectiveStoredArmorGivesTheVanillaSetEffectsOfWornArmor() {
        ServerPlayer player = join("Wearer", PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get());
        store(player, HEAD, plainHelmet, CHEST, plainChest, FEET, plainBoots,
                HEAD + 1, Items.TURTLE_HELMET, CHEST + 1, wings, FEET + 1, furBoots, HEAD + 2, Items.CARVED_PUMPKIN, HEAD + 3, Items.ZOMBIE_HEAD);
        host.tick(1);
        // The game's own view of the head slot is the first column's helmet; the effects below come from the pieces behind it.
        assertSame(plainHelmet, player.getItemBySlot(EquipmentSlot.HEAD).getItem());

        assertTrue(player.hasEffect(MobEffects.WATER_BREATHING));
        assertFalse(player.canFreeze());
        assertTrue(new SnowBootsEntityPredicate().matches(player, player.serverLevel(), player.position()));
        // Head, chest and feet of the four slots, each counted once however many pieces it has.
        assertEquals(0.75F, player.getArmorCoverPercentage());
        assertNull(enderManInFrontOf(player).getTarget());
        assertEquals(0.5, player.getVisibilityPercent(new Zombie(EntityType.ZOMBIE, player.level())));

        assertTrue(player.tryToStartFallFlying());
        host.tick(3);
        assertTrue(player.isFallFlying());
        assertEquals(3, wings.flightTicks);
    }

    @Test
    void piecesStoredButNotEffectiveGiveNothingAndAGlideEndsWithTheCore() {
        ServerPlayer player = join("Coreless");
        store(player, HEAD, plainHelmet, CHEST, plainChest, FEET, plainBoots,
                HEAD + 1, Items.TURTLE_HELMET, CHEST + 1, wings, FEET + 1, furBoots, HEAD + 2, Items.CARVED_PUMPKIN, HEAD + 3, Items.ZOMBIE_HEAD);
        host.tick(1);
        assertNoSetEffect(player);
        assertEquals(0.0F, player.getArmorCoverPercentage());

        // A primary core holds one set: the first column counts, the pieces behind it are over capacity.
        wear(player, PhantomEquipmentItems.PRIMARY_PHANTOM_EQUIPMENT.get());
        host.tick(1);
        assertEquals(0.75F, player.getArmorCoverPercentage());
        assertNoSetEffect(player);

        wear(player, PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get());
        host.tick(1);
        assertTrue(player.tryToStartFallFlying());
        host.tick(1);
        assertTrue(player.isFallFlying());
        wear(player, Items.AIR);
        host.tick(2);
        assertFalse(player.isFallFlying());
    }

    @Test
    void theEnderMansGazeIsReplayedOverEveryColumnWithOneAngerEventPerLook() {
        // Phantom helmets in three columns, none a mask: the columns replay the gaze the player's own armor was tested with,
        // so the enderman turns on them and the anger event is posted once, not once a column.
        ServerPlayer player = join("Starer", PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get());
        store(player, HEAD, plainHelmet, HEAD + 1, Items.TURTLE_HELMET, CHEST + 2, plainChest);
        int[] angers = new int[1];
        NeoForge.EVENT_BUS.addListener(EnderManAngerEvent.class, event -> angers[0] += event.getPlayer() == player ? 1 : 0);
        host.tick(1);
        assertSame(player, enderManInFrontOf(player).getTarget());
        assertEquals(1, angers[0]);
    }

    private static void assertNoSetEffect(ServerPlayer player) {
        assertFalse(player.hasEffect(MobEffects.WATER_BREATHING));
        assertTrue(player.canFreeze());
        assertFalse(new SnowBootsEntityPredicate().matches(player, player.serverLevel(), player.position()));
        assertFalse(player.tryToStartFallFlying());
        assertSame(player, enderManInFrontOf(player).getTarget());
        assertEquals(1.0, player.getVisibilityPercent(new Zombie(EntityType.ZOMBIE, player.level())));
    }

    /** A new enderman, added to the level five blocks along the player's view with its eyes on the player's line of sight. */
    private static EnderMan enderManInFrontOf(ServerPlayer player) {
        EnderMan enderMan = new EnderMan(EntityType.ENDERMAN, player.level());
        Vec3 look = player.getLookAngle().scale(5.0);
        enderMan.setPos(player.getX() + look.x, player.getEyeY() + look.y - (enderMan.getEyeY() - enderMan.getY()), player.getZ() + look.z);
        player.level().addFreshEntity(enderMan);
        host.tick(1);
        return enderMan;
    }

    /** Joins a player far from the others (out of their endermen's reach), wearing the cores given. */
    private static ServerPlayer join(String name, Item... cores) {
        ServerPlayer player = host.joinPlayer(name);
        player.setPos(spawnX, 64, 0);
        spawnX += 1000;
        wear(player, cores);
        return player;
    }

    private static void wear(ServerPlayer player, Item... cores) {
        for (int slot = 0; slot < cores.length; slot++) {
            CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                    .getStacks().setStackInSlot(slot, new ItemStack(cores[slot]));
        }
    }

    /** Stores items by (armor slot, item) pairs; armor slots are columns 0-5 of rows head, chest, legs, feet. */
    private static void store(ServerPlayer player, Object... slotsAndItems) {
        for (int i = 0; i < slotsAndItems.length; i += 2) {
            PhantomEquipmentApi.storage(player).setStackInSlot(PhantomEquipmentKind.ARMOR.start() + (Integer) slotsAndItems[i],
                    new ItemStack((Item) slotsAndItems[i + 1]));
        }
    }

    private static <T extends Item> T register(String id, T item) {
        BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item);
        return item;
    }

    /** An elytra-like chest piece that glides while its flight tick says so, and remembers the last flight tick. */
    static final class Wings extends ArmorItem {
        int flightTicks;

        Wings() {
            super(CLOTH, ArmorItem.Type.CHESTPLATE, new Item.Properties());
        }

        @Override
        public boolean canElytraFly(ItemStack stack, LivingEntity entity) {
            return true;
        }

        @Override
        public boolean elytraFlightTick(ItemStack stack, LivingEntity entity, int flightTicks) {
            this.flightTicks = flightTicks;
            return true;
        }
    }
}
