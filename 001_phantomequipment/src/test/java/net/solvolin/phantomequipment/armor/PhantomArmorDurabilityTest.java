/*
 * Checks how stored armor loses durability when its wearer is hurt, under each DurabilityMode, and
 * how the client learns the new damage through PacketSyncPhantomEquipmentState. Further tests
 * cover inheriting the worn piece's unbreaking in the same slot, and mending stored pieces with
 * experience orbs. Each test sets rules through rules(), which always allows duplicate armor, then
 * builds a fresh player with armored() so that no player shares state or orbs with another. Test
 * enchantments stand in for unbreaking (damage always 0) and mending (the value passed through
 * unchanged). A pickup listener can cancel orb pickups or remove the orb, as the static pickup
 * field says.
 */
package net.solvolin.phantomequipment.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.fml.testhost.GameHost;
import net.neoforged.fml.testhost.HostClient;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules.DurabilityMode;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.solvolin.phantomequipment.network.packet.PacketSyncPhantomEquipmentState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** Stored armor wears when its wearer is hurt, by the durability mode, and experience orbs mend it. */
class PhantomArmorDurabilityTest {
    /**
     * First slot of the armor kind; armored() stores a helmet in any slot below BOOTS.
     */
    private static final int HELMET = PhantomEquipmentKind.ARMOR.start();
    /**
     * 18 slots past the armor start; armored() stores boots here and in any higher slot.
     */
    private static final int BOOTS = PhantomEquipmentKind.ARMOR.start() + 18;

    @TempDir
    static Path run;
    static GameHost host;
    static Item helmet;
    static Item boots;
    static Holder<Enchantment> unbreaking;
    static Holder<Enchantment> mending;
    /**
     * Counts joined players, giving each a unique name and an x position 16 blocks from the last.
     */
    static int players;
    /** What listeners of the pickup event do: 0 nothing, 1 cancel, 2 cancel and take the orb away. */
    static int pickup;

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        helmet = armor("helmet", ArmorItem.Type.HELMET);
        boots = armor("boots", ArmorItem.Type.BOOTS);
        unbreaking = enchantment("unbreaking", EnchantmentEffectComponents.ITEM_DAMAGE, (level, value) -> 0.0F);
        mending = enchantment("mending", EnchantmentEffectComponents.REPAIR_WITH_XP, (level, value) -> value);
        // Registered once; the pickup field is read on each event, so tests switch behavior by
        // setting it.
        NeoForge.EVENT_BUS.addListener(PlayerXpEvent.PickupXp.class, event -> {
            event.setCanceled(pickup > 0);
            if (pickup == 2) {
                event.getOrb().discard();
            }
        });
    }

    @Test
    void aHurtPlayersStoredArmorWearsByTheDurabilityModeAndTheClientIsTold() {
        // A hit of 8 wears worn armor by 2.
        Map<DurabilityMode, Integer> wear = Map.of(DurabilityMode.NONE, 0, DurabilityMode.PER_TRIGGER, 1, DurabilityMode.PER_ITEM, 1, DurabilityMode.VANILLA_LIKE, 2);
        for (DurabilityMode mode : DurabilityMode.values()) {
            rules(rules -> rules.setArmorDurabilityMode(mode));
            ServerPlayer player = armored(ItemStack.EMPTY, HELMET, BOOTS);
            HostClient client = host.client(player);
            // Packets received before the hit are skipped by synced().
            int mark = client.received().size();
            hit(player);
            // Both stored pieces wear by the same amount: for a hit of 8, 0 in NONE, 1 in
            // PER_TRIGGER and PER_ITEM, 2 in VANILLA_LIKE.
            assertEquals(List.of(wear.get(mode), wear.get(mode)), damage(player, HELMET, BOOTS), mode::toString);
            // The vanilla-like wear goes out with the next periodic sync.
            host.tick(20);
            // NONE sends no damage at all; other modes send both slots with their new damage.
            assertEquals(mode == DurabilityMode.NONE ? Map.of() : Map.of(HELMET, wear.get(mode), BOOTS, wear.get(mode)), synced(client, mark), mode::toString);
        }
    }

    @Test
    void perTriggerWearsOneRandomPieceOfEachPart() {
        rules(rules -> rules.setArmorDurabilityMode(DurabilityMode.PER_TRIGGER));
        // Two helmets share the head part and the boots are alone in the feet part.
        ServerPlayer player = armored(ItemStack.EMPTY, HELMET, HELMET + 1, BOOTS);
        hit(player);
        List<Integer> damage = damage(player, HELMET, HELMET + 1, BOOTS);
        // Exactly one of the two helmets wears by 1, which one being random, so only their sum is
        // checked, along with the boots.
        assertEquals(List.of(1, 1), List.of(damage.get(0) + damage.get(1), damage.get(2)), damage::toString);
    }

    @Test
    void storedArmorInheritsTheWornPiecesUnbreakingInItsOwnSlotWhileTheRuleSaysSo() {
        for (DurabilityMode mode : List.of(DurabilityMode.PER_ITEM, DurabilityMode.VANILLA_LIKE)) {
            // A hit of 8 wears a piece by 1 in PER_ITEM and by 2 in VANILLA_LIKE.
            int wear = mode == DurabilityMode.PER_ITEM ? 1 : 2;
            for (boolean inherit : List.of(true, false)) {
                rules(rules -> {
                    rules.setArmorDurabilityMode(mode);
                    rules.setInheritWornArmorDurabilityEnchantments(inherit);
                });
                ServerPlayer player = armored(enchanted(helmet, unbreaking), HELMET, BOOTS);
                hit(player);
                // The worn helmet's unbreaking covers the stored helmet (damage 0) only when
                // inheriting; the stored boots are in another slot and always wear.
                assertEquals(List.of(inherit ? 0 : wear, wear), damage(player, HELMET, BOOTS), mode + " " + inherit);
            }
        }
    }

    @Test
    void anExperienceOrbMendsADamagedStoredPieceThroughTheWornPiecesMending() {
        rules(rules -> rules.setArmorDurabilityMode(DurabilityMode.PER_ITEM));
        ServerPlayer player = armored(enchanted(helmet, mending), HELMET);
        // Damage 10 out of 100 gives the orb something to mend.
        setDamage(player, HELMET, 10);
        HostClient client = host.client(player);
        int mark = client.received().size();
        // 3 experience mend 3 x 2 durability.
        assertTrue(touch(player, 3).isRemoved());
        assertEquals(List.of(4), damage(player, HELMET));
        // The mended damage is also sent to the client.
        assertEquals(Map.of(HELMET, 4), synced(client, mark));
    }

    @Test
    void noMendingWhenThePickupIsCancelledUnlessTheOrbIsGoneNorInModeNone() {
        rules(rules -> rules.setArmorDurabilityMode(DurabilityMode.PER_ITEM));
        ServerPlayer player = armored(enchanted(helmet, mending), HELMET);
        setDamage(player, HELMET, 10);
        pickup = 1;
        // A cancelled pickup leaves the orb in the world, so the test discards it itself and no
        // mending happens.
        touch(player, 3).discard();
        assertEquals(List.of(10), damage(player, HELMET));
        // Cancelled, but a listener took the orb: the pickup counts.
        pickup = 2;
        // The listener cancels the pickup but also removes the orb, and the mod counts that as
        // picked up: 10 − 3 × 2 = 4.
        touch(player, 3);
        pickup = 0;
        assertEquals(List.of(4), damage(player, HELMET));

        rules(rules -> rules.setArmorDurabilityMode(DurabilityMode.NONE));
        // In NONE, orbs do not mend stored armor, so the damage stays at 4.
        touch(player, 3);
        assertEquals(List.of(4), damage(player, HELMET));
    }

    private static Item armor(String name, ArmorItem.Type type) {
        // Durability 100 lets the pieces take damage; the empty material map gives them no
        // defense.
        Item item = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), type, new Item.Properties().durability(100));
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", name), item);
        return item;
    }

    private static Holder<Enchantment> enchantment(String name, DataComponentType<Enchantment.ValueEffect> effect, Enchantment.ValueEffect value) {
        // Registers the enchantment in the server's live enchantment registry for all four armor
        // slots, with one value effect.
        return host.server().registryAccess().<Enchantment>registryOrThrow(Registries.ENCHANTMENT).register(
                ResourceLocation.fromNamespaceAndPath("testmod", name), new Enchantment(
                        Set.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET),
                        DataComponentMap.builder().set(effect, value).build()));
    }

    private static ItemStack enchanted(Item item, Holder<Enchantment> enchantment) {
        ItemStack stack = new ItemStack(item);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(enchantment, 1);
        stack.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        return stack;
    }

    /**
     * Every rule set starts with unlimited duplicates and duplicate armor items allowed, so
     * several helmets may be stored at once; the edit then adds the test's own settings.
     */
    private static void rules(Consumer<PhantomEquipmentRules> edit) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        rules.setDuplicatePolicy(PhantomEquipmentKind.ARMOR, PhantomEquipmentRules.DuplicatePolicy.UNLIMITED);
        rules.setAllowDuplicateArmorItems(true);
        edit.accept(rules);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    /** A new player, far from the others, with an advanced armor core, the worn helmet and a fresh piece in each stored slot. */
    private static ServerPlayer armored(ItemStack worn, int... stored) {
        ServerPlayer player = host.joinPlayer("Wearer" + players);
        // Moves each player 16 blocks farther along x, keeping orbs spawned at one player away
        // from the others.
        player.setPos(players++ * 16, 64, 0);
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get()));
        // An empty stack leaves the head slot empty.
        player.setItemSlot(EquipmentSlot.HEAD, worn);
        for (int slot : stored) {
            PhantomEquipmentApi.storage(player).setStackInSlot(slot, new ItemStack(slot < BOOTS ? helmet : boots));
        }
        // Twenty ticks pass before returning, so the core and pieces are set up before the caller
        // hits the player or takes a packet mark.
        host.tick(20);
        return player;
    }

    /** A hit of 8 with no attacker, past the time a former hit leaves the player unhurtable. */
    private static void hit(ServerPlayer player) {
        // Resetting the invulnerability window makes every hit land, even right after a former
        // one.
        player.invulnerableTime = 0;
        assertTrue(player.hurt(new DamageSource(Holder.direct(new DamageType("generic")), null), 8.0F));
    }

    /**
     * Spawns an orb of the given experience at the player's feet and ticks once so the pickup can
     * happen; the orb is returned for checks on its removal.
     */
    private static ExperienceOrb touch(ServerPlayer player, int value) {
        ExperienceOrb orb = new ExperienceOrb(player.level(), player.getX(), player.getY(), player.getZ(), value);
        player.level().addFreshEntity(orb);
        host.tick(1);
        return orb;
    }

    /** The damage of each stored stack the client was sent since the mark, by slot. */
    private static Map<Integer, Integer> synced(HostClient client, int mark) {
        // When several packets carry the same slot, the merge keeps the later value, so the map
        // holds the latest damage per slot.
        return client.received().subList(mark, client.received().size()).stream()
                .filter(PacketSyncPhantomEquipmentState.class::isInstance).map(PacketSyncPhantomEquipmentState.class::cast)
                .flatMap(packet -> packet.stacks().stream())
                .collect(Collectors.toMap(PacketSyncPhantomEquipmentState.SlotStack::slot, stack -> stack.stack().getDamageValue(), (first, last) -> last));
    }

    private static List<Integer> damage(ServerPlayer player, int... slots) {
        // Damage values in the order the slots are given.
        return Arrays.stream(slots).mapToObj(slot -> PhantomEquipmentApi.storage(player).getStackInSlot(slot).getDamageValue()).toList();
    }

    private static void setDamage(ServerPlayer player, int slot, int damage) {
        // Edits a copy and writes it back through setStackInSlot, so the change passes through the
        // storage's setter; a tick then lets the mod pick it up.
        ItemStack stack = PhantomEquipmentApi.storage(player).getStackInSlot(slot).copy();
        stack.setDamageValue(damage);
        PhantomEquipmentApi.storage(player).setStackInSlot(slot, stack);
        host.tick(1);
    }
}
