/*
 * Keeps the size and contents of the player's Curios phantom_equipment slot in line with the
 * effective rules, on the server only. sync computes a permanent slot modifier equal to the
 * required core slot count minus the slot type's base size. Only when that modifier or the slot
 * layout is off does it normalize the stacks, replace the modifier and let Curios handle the
 * stacks it rejects. Normalizing keeps at most one slot-needing core per kind, packed at the
 * front, and hands every other stack to loseInvalidStack.
 */
package net.solvolin.phantomequipment.armor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.item.PhantomEquipmentCoreItem;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class PhantomEquipmentCurioSlots {
    /**
     * Fallback base size used when the slot type cannot be found for this level.
     */
    private static final int DEFAULT_BASE_SLOT_COUNT = 3;
    /**
     * Tolerance for comparing double modifier amounts.
     */
    private static final double EPSILON = 0.0001D;
    /**
     * One fixed id lets sync find and replace its own modifier without touching other modifiers on
     * the slot.
     */
    private static final ResourceLocation DYNAMIC_SLOT_MODIFIER_ID = PhantomEquipmentConstants.id("dynamic_required_core_slots");

    private PhantomEquipmentCurioSlots() {
    }

    public static void sync(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) {
            return;
        }

        PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRulesView(player);
        int requiredSlots = rules.requiredCoreSlotCount();
        // Example: with 5 required slots and a base of 3, the modifier adds 2; with 1 required it
        // is -2, which shrinks the slot.
        int baseSlots = CuriosApi.getSlot(PhantomEquipmentConstants.CURIO_SLOT_ID, player.level())
                .map(slot -> slot.getSize())
                .orElse(DEFAULT_BASE_SLOT_COUNT);
        // Slot modifier bridges the configured base size to the required core slot count.
        double requiredModifierAmount = requiredSlots - baseSlots;
        // Does nothing if the player has no Curios inventory or no stacks handler for this slot
        // id.
        CuriosApi.getCuriosInventory(player).ifPresent(handler ->
                handler.getStacksHandler(PhantomEquipmentConstants.CURIO_SLOT_ID).ifPresent(slotHandler -> {
                    AttributeModifier currentModifier = null;
                    for (AttributeModifier modifier : handler.getModifiers().get(PhantomEquipmentConstants.CURIO_SLOT_ID)) {
                        if (modifier.id().equals(DYNAMIC_SLOT_MODIFIER_ID)) {
                            currentModifier = modifier;
                            break;
                        }
                    }

                    boolean modifierMatches = modifierMatches(currentModifier, requiredModifierAmount);
                    boolean layoutMatches = layoutMatches(slotHandler.getStacks(), rules);
                    // Both already correct, so the inventory is left untouched.
                    if (modifierMatches && layoutMatches) {
                        return;
                    }

                    // Normalizing before resizing puts kept cores in the lowest slots, so they
                    // stay in place if the slot count shrinks.
                    normalizeCurrentCores(handler, slotHandler, rules);
                    if (!modifierMatches) {
                        if (currentModifier != null) {
                            handler.removeSlotModifier(PhantomEquipmentConstants.CURIO_SLOT_ID, DYNAMIC_SLOT_MODIFIER_ID);
                        }
                        // An amount near zero adds no modifier, which matches modifierMatches
                        // expecting none in that case.
                        if (Math.abs(requiredModifierAmount) > EPSILON) {
                            handler.addPermanentSlotModifier(
                                    PhantomEquipmentConstants.CURIO_SLOT_ID,
                                    DYNAMIC_SLOT_MODIFIER_ID,
                                    requiredModifierAmount,
                                    AttributeModifier.Operation.ADD_VALUE
                            );
                        }
                        slotHandler.getSlots();
                    }
                    // Runs after loseInvalidStack has queued the rejected stacks and after any
                    // resize, so Curios handles them in one pass.
                    handler.handleInvalidStacks();
                }));
    }

    private static boolean modifierMatches(AttributeModifier modifier, double requiredAmount) {
        // When about zero extra slots are needed, only an absent modifier matches; otherwise it
        // must be ADD_VALUE within EPSILON, so for example 2.00005 matches a required 2.
        if (Math.abs(requiredAmount) <= EPSILON) {
            return modifier == null;
        }
        return modifier != null
                && modifier.operation() == AttributeModifier.Operation.ADD_VALUE
                && Math.abs(modifier.amount() - requiredAmount) <= EPSILON;
    }

    // Valid layout: only cores that need a slot, at most one per kind.
    private static boolean layoutMatches(IDynamicStackHandler stacks, PhantomEquipmentRules rules) {
        EnumSet<PhantomEquipmentKind> occupiedKinds = EnumSet.noneOf(PhantomEquipmentKind.class);
        for (int slot = 0; slot < stacks.getSlots(); slot++) {
            ItemStack stack = stacks.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            // Fails on a non-core, on a core the rules give no slot, or on a second core of a kind
            // already seen; empty gaps between stacks pass, so gaps alone never trigger
            // normalization.
            if (!(stack.getItem() instanceof PhantomEquipmentCoreItem core)
                    || !rules.needsCoreSlot(core.kind(), core.tier())
                    || !occupiedKinds.add(core.kind())) {
                return false;
            }
        }
        return true;
    }

    private static void normalizeCurrentCores(
            ICuriosItemHandler handler,
            ICurioStacksHandler slotHandler,
            PhantomEquipmentRules rules
    ) {
        IDynamicStackHandler stacks = slotHandler.getStacks();
        EnumSet<PhantomEquipmentKind> retainedKinds = EnumSet.noneOf(PhantomEquipmentKind.class);
        List<ItemStack> retained = new ArrayList<>();
        List<ItemStack> returned = new ArrayList<>();
        for (int slot = 0; slot < stacks.getSlots(); slot++) {
            ItemStack stack = stacks.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            // In slot order the first qualifying core of each kind wins; later duplicates go to
            // the returned list.
            if (stack.getItem() instanceof PhantomEquipmentCoreItem core
                    && rules.needsCoreSlot(core.kind(), core.tier())
                    && retainedKinds.add(core.kind())) {
                // Copies are kept because every slot is emptied next.
                retained.add(stack.copy());
            } else {
                returned.add(stack.copy());
            }
        }
        for (int slot = 0; slot < stacks.getSlots(); slot++) {
            stacks.setStackInSlot(slot, ItemStack.EMPTY);
        }
        // Retained stacks came from these same slots, so there are never more of them than slots
        // and they fill from slot 0.
        for (int slot = 0; slot < retained.size(); slot++) {
            stacks.setStackInSlot(slot, retained.get(slot));
        }
        // Every stack not kept is passed to Curios through loseInvalidStack instead of being
        // dropped here.
        returned.forEach(handler::loseInvalidStack);
    }

}
