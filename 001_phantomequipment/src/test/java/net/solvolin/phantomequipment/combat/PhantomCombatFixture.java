package net.solvolin.phantomequipment.combat;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.fml.testhost.HostClient;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.network.packet.PacketPhantomProjectileVisual;
import top.theillusivec4.curios.api.CuriosApi;

/** What the combat tests share: a target mob, a sword and a bow, fighters with worn cores and stored weapons, and a real bow shot. */
final class PhantomCombatFixture {
    static final EntityType<Target> TARGET = new EntityType<>(0.6F, 1.8F, 8);
    static final int SWORD = PhantomEquipmentKind.SWORD.start();
    static final int BOW = PhantomEquipmentKind.BOW.start();
    static GameHost host;
    static Item sword;
    static Item bow;

    private PhantomCombatFixture() {
    }

    /** A mob that only stands and takes hits. */
    static final class Target extends LivingEntity {
        Target(Level level) {
            super(TARGET, level);
        }
    }

    static void start(Path run) {
        host = GameHost.start(run);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("testmod", "target"), TARGET);
        sword = register("blade", new SwordItem(new Item.Properties().durability(100)));
        bow = register("longbow", new BowItem(new Item.Properties().durability(100)));
    }

    static <T extends Item> T register(String name, T item) {
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", name), item);
        return item;
    }

    /** The default rules, with any number of the same sword or bow effective, as edited. */
    static void rules(Consumer<PhantomEquipmentRules> edit) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        rules.setDuplicatePolicy(PhantomEquipmentKind.SWORD, PhantomEquipmentRules.DuplicatePolicy.UNLIMITED);
        rules.setDuplicatePolicy(PhantomEquipmentKind.BOW, PhantomEquipmentRules.DuplicatePolicy.UNLIMITED);
        edit.accept(rules);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    /** A player on the ground at (x, 0, 0), facing +Z, wearing the cores. */
    static ServerPlayer fighter(String name, double x, Item... cores) {
        ServerPlayer player = host.joinPlayer(name);
        player.setPos(x, 0, 0);
        var worn = CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow().getStacks();
        for (int i = 0; i < cores.length; i++) {
            worn.setStackInSlot(i, new ItemStack(cores[i]));
        }
        return player;
    }

    /** Stores a fresh stack of the item in each slot from the first, then lets a tick see the store. */
    static void store(ServerPlayer player, int first, Item item, int count) {
        for (int i = 0; i < count; i++) {
            PhantomEquipmentApi.storage(player).setStackInSlot(first + i, new ItemStack(item));
        }
        host.tick(1);
    }

    /** A target in front of the player; 12 blocks is a shot of 4 ticks. */
    static Target target(ServerPlayer player, double distance) {
        Target target = new Target(player.level());
        target.setPos(player.getX(), 0, distance);
        player.level().addFreshEntity(target);
        return target;
    }

    /** The players draw the real bow fully and loose at once; the arrows hit their targets 12 blocks away 4 ticks later. */
    static void shoot(ServerPlayer... players) {
        for (ServerPlayer player : players) {
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(bow));
            player.getInventory().add(new ItemStack(Items.ARROW, 16));
            player.getMainHandItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        }
        host.tick(20);
        for (ServerPlayer player : players) {
            player.releaseUsingItem();
        }
        host.tick(4);
    }

    /** The ids of the phantom projectiles the client was told of since the mark. */
    static Set<UUID> phantomProjectiles(HostClient client, int mark) {
        List<Object> received = client.received();
        return received.subList(mark, received.size()).stream().filter(PacketPhantomProjectileVisual.class::isInstance)
                .map(packet -> ((PacketPhantomProjectileVisual) packet).projectileId()).collect(Collectors.toSet());
    }

    /** The phantom arrows the player was told of since the mark that are in the player's level. */
    static List<AbstractArrow> phantomArrows(ServerPlayer player, int mark) {
        Set<UUID> ids = phantomProjectiles(host.client(player), mark);
        return player.level().getEntities().stream().filter(entity -> ids.contains(entity.getUUID())).map(AbstractArrow.class::cast).toList();
    }

    /** The damage of the stored stacks in the slots from the first. */
    static List<Integer> damage(ServerPlayer player, int first, int count) {
        return IntStream.range(first, first + count).mapToObj(slot -> PhantomEquipmentApi.storage(player).getStackInSlot(slot).getDamageValue()).toList();
    }
}
