/*
 * Runs a server with a bone item, a sword with 100 attack damage, a plain wand, a dummy entity
 * type and a registered looting enchantment. Each case sets rules, makes a new player wearing a
 * sword core hit a dummy with a wand while a stored sword finishes the kill, and counts the bones
 * dropped. Since the drop is one plus the killer's Looting, the count shows whose Looting level
 * reached the loot roll: the hand's, the stored sword's, or neither.
 */
package net.solvolin.phantomequipment.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.config.PhantomEquipmentRulesSavedData;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * A kill by a phantom sword drops its loot with the Looting level captured from the weapon the sword took its
 * enchantments from, not the player's own hand. The dummy drops a bone, one plus the killer's Looting level.
 */
class PhantomSwordLootingTest {
    @TempDir
    static Path run;
    static GameHost host;
    static Item bone, sword, wand;
    static EntityType<Dummy> dummyType;
    static Holder<Enchantment> looting;

    static final class Dummy extends LivingEntity {
        Dummy(EntityType<Dummy> type, Level level) {
            super(type, level);
        }
    }

    @BeforeAll
    static void start() {
        host = GameHost.start(run);
        bone = item("bone", new Item(new Item.Properties()));
        sword = item("sword", new SwordItem(new Item.Properties().component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(
                new ItemAttributeModifiers.Entry(Attributes.ATTACK_DAMAGE, new AttributeModifier(ResourceLocation.withDefaultNamespace("base_attack_damage"),
                        100.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.MAINHAND))))));
        wand = item("wand", new Item(new Item.Properties()));
        // The fourth argument is the bone item, the drop the class comment describes for the
        // dummy.
        dummyType = new EntityType<>(0.6F, 1.8F, 8, bone);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("testmod", "dummy"), dummyType);
        // This holder is what withLooting writes into both the wand and the stored sword, so the
        // two stacks differ only in level.
        looting = host.server().registryAccess().<Enchantment>registryOrThrow(Registries.ENCHANTMENT).register(
                ResourceLocation.withDefaultNamespace("looting"), new Enchantment(Set.of(EquipmentSlot.MAINHAND), DataComponentMap.EMPTY));
    }

    @Test
    void aFullStackSwordsKillDropsWithTheStoredSwordsLooting() {
        // Hand Looting 1 and sword Looting 3 give 1 + 3 bones, so with full-stack enhancements the
        // stored sword's own level is the one used.
        rules(rules -> rules.setUseFullStackEnhancements(PhantomEquipmentKind.SWORD, true));
        assertEquals(1 + 3, bonesDroppedByAKill("Alex", 0.0, 1, 3));
    }

    @Test
    void aPurifiedSwordsKillHasTheHandsLootingOnlyWhenItInheritsIt() {
        // With inheritance off, hand 2 and sword 3 give a single bone, so neither level applies;
        // with default rules the same levels give 1 + 2, the hand's level.
        rules(rules -> rules.setInheritMainHandEnchantments(PhantomEquipmentKind.SWORD, false));
        // Each call joins a new player at its own x (0, 100, 200), so earlier dummies and drops
        // stay outside the bounding-box search.
        assertEquals(1, bonesDroppedByAKill("Steve", 100.0, 2, 3));
        rules(rules -> { });
        assertEquals(1 + 2, bonesDroppedByAKill("Sam", 200.0, 2, 3));
    }

    /**
     * A player with a sword core hits a dummy with a wand of the given Looting; the stored sword (of the other Looting, with
     * 100 attack damage) follows up and kills it. Returns the bones it drops.
     */
    private static int bonesDroppedByAKill(String name, double x, int handLooting, int swordLooting) {
        ServerPlayer player = host.joinPlayer(name);
        player.setPos(x, 0.0, 0.0);
        // The advanced sword core goes in curio slot 0; without a worn core the stored sword would
        // not be expected to strike.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get()));
        player.setItemSlot(EquipmentSlot.MAINHAND, withLooting(new ItemStack(wand), handLooting));
        PhantomEquipmentApi.storage(player).setStackInSlot(PhantomEquipmentKind.SWORD.start(), withLooting(new ItemStack(sword), swordLooting));
        Dummy target = new Dummy(dummyType, player.level());
        target.setPos(x, 0.0, 2.0);
        player.level().addFreshEntity(target);
        // The store and the worn core are set directly, so ticks pass before the hit to let the
        // mod's tick handling see them.
        host.tick(20);

        player.attack(target);
        host.tick(20);
        // The box is inflated by 1 to catch a drop that lands beside the body; exactly one
        // ItemEntity is required, so the loot amount is that stack's count.
        List<ItemEntity> drops = player.level().getEntitiesOfClass(ItemEntity.class, target.getBoundingBox().inflate(1.0));
        assertEquals(1, drops.size());
        assertEquals(bone, drops.getFirst().getItem().getItem());
        return drops.getFirst().getItem().getCount();
    }

    private static ItemStack withLooting(ItemStack stack, int level) {
        // Built from EMPTY, so the stack carries only Looting at the given level; set replaces any
        // enchantments already on it.
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(looting, level);
        stack.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        return stack;
    }

    /**
     * Each call installs a fresh rules object in place of the last, so the second test's empty
     * edit really does return to defaults.
     */
    private static void rules(Consumer<PhantomEquipmentRules> change) {
        PhantomEquipmentRules rules = new PhantomEquipmentRules();
        change.accept(rules);
        PhantomEquipmentRulesSavedData.get(host.server()).replaceRules(rules);
    }

    /**
     * Registered under the testmod namespace at start-up; the same instance is returned so the
     * static fields match the registered items.
     */
    private static Item item(String path, Item item) {
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("testmod", path), item);
        return item;
    }
}
