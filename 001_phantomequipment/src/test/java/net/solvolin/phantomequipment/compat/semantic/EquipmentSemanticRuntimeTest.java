/*
 * Exercises EquipmentSemanticPlanRegistry and EquipmentSemanticRuntime against one player set up
 * once in start(). plan() builds every plan with the same OWNER and DESCRIPTOR; plans differ only
 * in method name, kind and a proof fingerprint made of one repeated character. The first test
 * registers one plan per kind, looks two of them up, and runs each runtime entry point, checking
 * which worn and stored stacks they see and in what order. The second test checks that bad
 * registrations are refused with a reason and not stored. It also checks that the runtime throws
 * EquipmentSemanticPlanException before it calls any callback.
 */
package net.solvolin.phantomequipment.compat.semantic;

import static net.minecraft.world.entity.EquipmentSlot.FEET;
import static net.minecraft.world.entity.EquipmentSlot.HEAD;
import static net.solvolin.phantomequipment.compat.semantic.EquipmentSemanticFailureReason.EXECUTION_SHAPE_MISMATCH;
import static net.solvolin.phantomequipment.compat.semantic.EquipmentSemanticFailureReason.FINGERPRINT_CONFLICT;
import static net.solvolin.phantomequipment.compat.semantic.EquipmentSemanticFailureReason.INVALID_PROOF_FINGERPRINT;
import static net.solvolin.phantomequipment.compat.semantic.EquipmentSemanticFailureReason.MISSING_PLAN;
import static net.solvolin.phantomequipment.compat.semantic.EquipmentSemanticFailureReason.TARGET_CONFLICT;
import static net.solvolin.phantomequipment.compat.semantic.EquipmentSemanticKind.ANY;
import static net.solvolin.phantomequipment.compat.semantic.EquipmentSemanticKind.COLUMN;
import static net.solvolin.phantomequipment.compat.semantic.EquipmentSemanticKind.DISCOVERY;
import static net.solvolin.phantomequipment.compat.semantic.EquipmentSemanticKind.FOLD;
import static net.solvolin.phantomequipment.compat.semantic.EquipmentSemanticKind.RECONCILED_VISIT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.testhost.GameHost;
import net.solvolin.phantomequipment.armor.PhantomArmorProviderId;
import net.solvolin.phantomequipment.armor.PhantomEquipmentApi;
import net.solvolin.phantomequipment.armor.PhantomEquipmentConstants;
import net.solvolin.phantomequipment.armor.PhantomEquipmentStorage;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.api.CuriosApi;

/** Semantic plans registered by proof fingerprint and target run over phantom armor, and bad plans are refused with a reason. */
class EquipmentSemanticRuntimeTest {
    /**
     * Every plan targets a method of this JVM internal class name.
     */
    private static final String OWNER = "othermod/ArmorCheck";
    /**
     * This is a JVM method descriptor for a method that takes a Player and returns a boolean.
     */
    private static final String DESCRIPTOR = "(Lnet/minecraft/world/entity/player/Player;)Z";

    @TempDir
    static Path run;
    /**
     * Both tests share this server and the player built in start().
     */
    static GameHost host;
    static ServerPlayer player;
    static Item helmetA;
    static Item bootsA;
    static Item helmetB;
    static Item wornHelmet;

    /** A player with an intermediate armor core (columns 0-2), a worn helmet, stored helmets in columns 0 and 2 and boots in column 1. */
    @BeforeAll
    static void start() {
        // The four armor items use different namespaces, so worn and stored pieces belong to
        // separate mods.
        host = GameHost.start(run);
        helmetA = armor("moda", "helmet", ArmorItem.Type.HELMET);
        bootsA = armor("moda", "boots", ArmorItem.Type.BOOTS);
        helmetB = armor("modb", "helmet", ArmorItem.Type.HELMET);
        wornHelmet = armor("wornmod", "helmet", ArmorItem.Type.HELMET);
        player = host.joinPlayer("Alex");
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).orElseThrow()
                .getStacks().setStackInSlot(0, new ItemStack(PhantomEquipmentItems.INTERMEDIATE_PHANTOM_EQUIPMENT.get()));
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        // The stored helmets are in slots 0 and 2, and the boots are in slot 19.
        storage.setStackInSlot(0, new ItemStack(helmetA));
        storage.setStackInSlot(2, new ItemStack(helmetB));
        storage.setStackInSlot(19, new ItemStack(bootsA));
        // The worn helmet is the baseline that each phantom column is compared against.
        player.setItemSlot(HEAD, new ItemStack(wornHelmet));
        // One tick lets the equipment state settle before any plan runs.
        host.tick(1);
    }

    @Test
    void registeredPlansAreFoundAndRunEachMechanismOverWornAndStoredArmor() {
        // Each test makes a new registry, so registrations in one test do not affect the other.
        EquipmentSemanticPlanRegistry registry = new EquipmentSemanticPlanRegistry();
        EquipmentSemanticPlan any = registry.register(plan("wearsHelmet", ANY, '1'));
        EquipmentSemanticPlan fold = registry.register(plan("armorItems", FOLD, 'b'));
        EquipmentSemanticPlan column = registry.register(plan("fullSet", COLUMN, '3'));
        EquipmentSemanticPlan discovery = registry.register(plan("providers", DISCOVERY, '4'));
        EquipmentSemanticPlan visit = registry.register(plan("tickArmor", RECONCILED_VISIT, '5'));
        // Lookup ignores surrounding spaces and letter case: a plan registered with 64 lowercase
        // b's is found by 64 capital B's padded with spaces.
        assertEquals(Optional.of(fold), registry.findByFingerprint("  " + "B".repeat(64) + " "));
        // A target made of owner, method and descriptor finds the plan registered for that method.
        assertEquals(Optional.of(column), registry.findByTarget(new EquipmentSemanticTarget(OWNER, "fullSet", DESCRIPTOR)));

        // This is true because helmetB is stored in column 2, even though the worn helmet does not
        // match.
        assertTrue(EquipmentSemanticRuntime.any(any, player, HEAD, stack -> stack.is(helmetB)));
        // The fold visits the worn stack first and then the stored ones in column order.
        assertEquals(List.of(wornHelmet, helmetA, helmetB), EquipmentSemanticRuntime.fold(fold, player, HEAD, List.<Item>of(),
                (items, stack) -> append(items, stack.getItem())));
        // No boots are worn, so the worn stack is empty and shows up as AIR before the stored
        // boots.
        assertEquals(List.of(Items.AIR, bootsA), EquipmentSemanticRuntime.fold(fold, player, FEET, List.<Item>of(),
                (items, stack) -> append(items, stack.getItem())));

        // Each phantom column is seen over the worn baseline: column 1's boots with the worn helmet, which columns 0 and 2 replace.
        assertTrue(EquipmentSemanticRuntime.anyCoherentColumnMatches(column, player, view -> view.stack(FEET).is(bootsA)
                && view.usesPhantomProvider(FEET) && view.stack(HEAD).is(wornHelmet) && !view.usesPhantomProvider(HEAD)));
        // helmetA and bootsA never appear together: column 0 has the helmet but no boots.
        assertFalse(EquipmentSemanticRuntime.anyCoherentColumnMatches(column, player, view -> view.stack(HEAD).is(helmetA) && view.stack(FEET).is(bootsA)));
        // Every column's view has some helmet, either a stored one or the worn baseline.
        assertTrue(EquipmentSemanticRuntime.allCoherentColumnsMatch(column, player, view -> !view.stack(HEAD).isEmpty()));
        // Columns 0 and 2 replace the worn helmet, so not every view shows it.
        assertFalse(EquipmentSemanticRuntime.allCoherentColumnsMatch(column, player, view -> view.stack(HEAD).is(wornHelmet)));

        List<PhantomArmorProviderId> ids = new ArrayList<>();
        EquipmentSemanticRuntime.discoverPhantomProviders(discovery, player, (id, stack) -> ids.add(id));
        // Discovery reports each stored slot once, in slot order.
        assertEquals(List.of(PhantomArmorProviderId.of(0), PhantomArmorProviderId.of(2), PhantomArmorProviderId.of(19)), ids);

        List<Item> visited = new ArrayList<>();
        EquipmentSemanticRuntime.reconciledVisit(visit, player, HEAD, stack -> visited.add(stack.getItem()));
        // The reconciled visit sees stacks in the same order as the fold over HEAD.
        assertEquals(List.of(wornHelmet, helmetA, helmetB), visited);
    }

    @Test
    void conflictingMissingAndMisshapenPlansAreRefusedBeforeAnythingRuns() {
        EquipmentSemanticPlanRegistry registry = new EquipmentSemanticPlanRegistry();
        EquipmentSemanticPlan first = registry.register(plan("wearsHelmet", ANY, 'a'));
        // Registering an identical plan again returns the plan already stored, not a new one.
        assertSame(first, registry.register(plan("wearsHelmet", ANY, 'a')));

        // The same fingerprint on a different method is a fingerprint conflict.
        EquipmentSemanticPlan clash = registry.register(plan("otherCheck", ANY, 'a'));
        assertEquals(FINGERPRINT_CONFLICT, clash.failureReason());
        // The same target with a different fingerprint is a target conflict.
        assertEquals(TARGET_CONFLICT, registry.register(plan("wearsHelmet", ANY, 'b')).failureReason());
        // A 63-character proof is refused as an invalid fingerprint, where the usual length is 64.
        EquipmentSemanticPlan badProof = registry.register(plan("shortProof", ANY, 'c', 63));
        assertEquals(INVALID_PROOF_FINGERPRINT, badProof.failureReason());
        // Refused plans are not stored, so only the first plan can be found.
        assertEquals(Optional.of(first), registry.findByFingerprint("a".repeat(64)));
        assertEquals(Optional.empty(), registry.findByFingerprint("b".repeat(64)));
        assertEquals(Optional.empty(), registry.findByTarget(new EquipmentSemanticTarget(OWNER, "otherCheck", DESCRIPTOR)));
        assertEquals(1, registry.size());
        // Registering null does not throw; it returns a plan that carries MISSING_PLAN.
        assertEquals(MISSING_PLAN, registry.register(null).failureReason());

        // The predicate throws if called, which proves each refusal happens before any stack is
        // examined.
        Predicate<ItemStack> untouched = stack -> {
            throw new AssertionError("ran " + stack);
        };
        // A plan refused at registration throws with the same reason when it is run.
        assertRefused(FINGERPRINT_CONFLICT, () -> EquipmentSemanticRuntime.any(clash, player, HEAD, untouched));
        assertRefused(INVALID_PROOF_FINGERPRINT, () -> EquipmentSemanticRuntime.any(badProof, player, HEAD, untouched));
        assertRefused(MISSING_PLAN, () -> EquipmentSemanticRuntime.any(null, player, HEAD, untouched));
        // A valid ANY plan used for a reconciled visit is refused as the wrong execution shape.
        assertRefused(EXECUTION_SHAPE_MISMATCH, () -> EquipmentSemanticRuntime.reconciledVisit(first, player, HEAD, untouched::test));
        // A fresh DISCOVERY plan registers cleanly, so the mismatch comes only from using it for a
        // column check.
        assertRefused(EXECUTION_SHAPE_MISMATCH, () -> EquipmentSemanticRuntime.allCoherentColumnsMatch(
                registry.register(plan("providers", DISCOVERY, 'd')), player, view -> {
                    throw new AssertionError("ran " + view);
                }));
    }

    private static void assertRefused(EquipmentSemanticFailureReason reason, Executable call) {
        // The call must throw EquipmentSemanticPlanException, and its reason must match the
        // expected one.
        assertEquals(reason, assertThrows(EquipmentSemanticPlanException.class, call).reason());
    }

    private static EquipmentSemanticPlan plan(String method, EquipmentSemanticKind kind, char proof) {
        return plan(method, kind, proof, 64);
    }

    private static EquipmentSemanticPlan plan(String method, EquipmentSemanticKind kind, char proof, int length) {
        // The proof is one character repeated length times, which gives a fingerprint that is easy
        // to compare.
        return EquipmentSemanticPlan.fromReviewedProof(OWNER, method, DESCRIPTOR, kind, String.valueOf(proof).repeat(length));
    }

    private static List<Item> append(List<Item> items, Item item) {
        // The fold builds a new list each step instead of adding to the accumulator, since the
        // seed List.of() cannot be changed.
        List<Item> more = new ArrayList<>(items);
        more.add(item);
        return more;
    }

    private static Item armor(String namespace, String path, ArmorItem.Type type) {
        // Each call registers a new armor item under the given namespace.
        Item item = new ArmorItem(Holder.direct(new ArmorMaterial(Map.of(), 0)), type, new Item.Properties());
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath(namespace, path), item);
        return item;
    }
}
