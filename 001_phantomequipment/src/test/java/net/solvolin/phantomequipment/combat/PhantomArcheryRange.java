package net.solvolin.phantomequipment.combat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import top.theillusivec4.curios.api.CuriosApi;

/** The game the bow tests shoot in: archers in lanes of their own (200 blocks apart), each with a fresh dummy 5 blocks ahead per shot. */
final class PhantomArcheryRange {
    static GameHost host;
    static EntityType<Dummy> dummy;
    /** The archers' real bow, from another mod than the stored test bows. */
    static Item longbow;
    private static int lanes;

    /** A target that only stands there. */
    static final class Dummy extends LivingEntity {
        Dummy(Level level) {
            super(dummy, level);
        }
    }

    private PhantomArcheryRange() {
    }

    static void open(Path run) {
        host = GameHost.start(run);
        dummy = new EntityType<>(0.6F, 1.8F, 8);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("testmod", "dummy"), dummy);
        longbow = item("archery:longbow", new BowItem(new Item.Properties().durability(384)));
    }

    /** Replaces the world's rules with the default ones (several bows of one mod allowed) plus the edit. */
    static void rules(Consumer<PhantomEquipmentRules> edit) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        rules.setDuplicatePolicyName(PhantomEquipmentKind.BOW, "unlimited");
        edit.accept(rules);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    /** A player in a lane of its own, wearing the advanced bow core, the longbow in hand, arrows in slot 9, the items stored as bows. */
    static ServerPlayer archer(String name, List<? extends Item> stored) {
        ServerPlayer player = host.joinPlayer(name);
        player.setPos(lanes++ * 200.0, 0.0, 0.0);
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_BOW.get()));
        for (int i = 0; i < stored.size(); i++) {
            PhantomEquipmentApi.storage(player).setStackInSlot(PhantomEquipmentKind.BOW.start() + i, new ItemStack(stored.get(i)));
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(longbow));
        player.getInventory().items.set(9, new ItemStack(Items.ARROW, 64));
        host.tick(1);
        return player;
    }

    /** Right-clicks the held bow, holds it for the ticks and lets go; returns the arrow it shot. */
    static Arrow shoot(ServerPlayer player, int drawTicks) {
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        host.tick(drawTicks);
        player.releaseUsingItem();
        return lastArrow(player);
    }

    static Arrow lastArrow(ServerPlayer player) {
        return player.serverLevel().getEntities().stream().filter(e -> e instanceof Arrow arrow && arrow.getOwner() == player)
                .map(Arrow.class::cast).reduce((first, second) -> second).orElseThrow();
    }

    /** Puts a fresh dummy in the arrow's way, ticks until the arrow has hit it and returns the game time it hit at. */
    static long hit(Arrow arrow) {
        Dummy target = new Dummy(arrow.level());
        target.setPos(arrow.getX(), 0.0, 5.0);
        arrow.level().addFreshEntity(target);
        for (int i = 0; i < 5 && !arrow.isRemoved(); i++) {
            host.tick(1);
        }
        assertTrue(arrow.isRemoved());
        return arrow.level().getGameTime();
    }

    static <T extends Item> T item(String id, T item) {
        BuiltInRegistries.ITEM.register(ResourceLocation.parse(id), item);
        return item;
    }
}
