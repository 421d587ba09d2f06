/*
 * Applies enchantment durability effects, meaning item-damage changes and XP repair, to phantom
 * equipment stacks. These effects are taken from the player's worn armor or main-hand item rather
 * than from the stack's own durability enchantments. Damage paths temporarily rewrite the stack's
 * ENCHANTMENTS component to a visible set and push a thread-local policy pairing the stack with
 * its borrowed enchantments. They then run the damage action, restore the original component and
 * pop the policy. processScopedDurabilityChange finds that policy by stack identity, or falls back
 * to the active armor context, to compute modified damage. repairEveryEffectiveItem collects
 * damaged effective stacks whose borrowed set carries XP repair, then writes repaired copies back
 * under a network replacement budget.
 */
package net.solvolin.phantomequipment.armor;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.PhantomEquipmentStackNetworkBudget;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.apache.commons.lang3.mutable.MutableFloat;

public final class PhantomDurabilityEnchantments {
    /**
     * Per-thread stack of policies; the newest push sits at the head, so iteration finds the
     * innermost scope for a stack first. It is created lazily on the first push and removed from
     * the ThreadLocal once it empties.
     */
    private static final ThreadLocal<Deque<DurabilityPolicy>> ACTIVE_POLICIES = new ThreadLocal<>();
    /**
     * Per-thread identity stack of stacks registered by runWithRawDurability.
     * suppressesDurabilityEnchantments reports true for these. It is cleared from the ThreadLocal
     * when empty, like ACTIVE_POLICIES.
     */
    private static final ThreadLocal<Deque<ItemStack>> RAW_DURABILITY_TARGETS = new ThreadLocal<>();

    private PhantomDurabilityEnchantments() {
    }

    public static DamageResult hurtWeaponAndBreak(ItemStack working,
                                                  int amount,
                                                  ServerLevel level,
                                                  @Nullable LivingEntity owner,
                                                  Consumer<Item> onBreak,
                                                  ItemEnchantments durabilityEnchantments) {
        return hurtWeaponAndBreak(working, amount, level, owner, onBreak, durabilityEnchantments, false);
    }

    /**
     * Weapon damage uses exactly the supplied durability set; when the flag is true, the stack's
     * own non-durability enchantments also stay visible during the hurt call.
     */
    public static DamageResult hurtWeaponAndBreak(ItemStack working,
                                                  int amount,
                                                  ServerLevel level,
                                                  @Nullable LivingEntity owner,
                                                  Consumer<Item> onBreak,
                                                  ItemEnchantments durabilityEnchantments,
                                                  boolean preserveOwnNonDurabilityEnchantments) {
        return hurtAndBreakWith(working, amount, level, owner, onBreak, durabilityEnchantments, preserveOwnNonDurabilityEnchantments);
    }

    /**
     * Resolves the stored-enhancements rule from the player's effective rules. Owners that are not
     * a ServerPlayer, including null, get false, so only the borrowed durability enchantments are
     * visible while damage is applied.
     */
    public static DamageResult hurtArmorAndBreak(ItemStack working,
                                                 int amount,
                                                 ServerLevel level,
                                                 @Nullable LivingEntity owner,
                                                 Consumer<Item> onBreak,
                                                 EquipmentSlot armorSlot,
                                                 ItemStack wornArmorSnapshot,
                                                 boolean inheritWornArmorEnchantments) {
        boolean useFullStoredEnhancements = owner instanceof ServerPlayer player
            && PhantomEquipmentConfig.effectiveRulesView(player)
            .useFullStoredEnhancements(PhantomEquipmentKind.ARMOR);
        return hurtArmorAndBreak(working, amount, level, owner, onBreak, armorSlot, wornArmorSnapshot, useFullStoredEnhancements, inheritWornArmorEnchantments);
    }

    public static DamageResult hurtArmorAndBreak(ItemStack working,
                                                 int amount,
                                                 ServerLevel level,
                                                 @Nullable LivingEntity owner,
                                                 Consumer<Item> onBreak,
                                                 EquipmentSlot armorSlot,
                                                 ItemStack wornArmorSnapshot,
                                                 boolean useFullStoredEnhancements,
                                                 boolean inheritWornArmorEnchantments) {
        // Only the worn armor's durability enchantments that match armorSlot end up here; the
        // working stack's own enchantments are not read by this merge.
        ItemEnchantments durabilityEnchantments = mergedArmorDurabilityEnchantments(
            level,
            working,
            armorSlot,
            wornArmorSnapshot,
            useFullStoredEnhancements,
            inheritWornArmorEnchantments
        );
        // The stored-enhancements flag doubles as the preserve flag. When it is true, the working
        // stack keeps its own non-durability enchantments next to the borrowed durability ones.
        return hurtAndBreakWith(working, amount, level, owner, onBreak, durabilityEnchantments, useFullStoredEnhancements);
    }

    /**
     * Returns EMPTY when inheritance is off. Otherwise it reads the main-hand snapshot's full
     * enchantment set and lets PhantomMainHandEnchantmentView decide which durability enchantments
     * carry over.
     */
    public static ItemEnchantments weaponDurabilityEnchantments(ServerLevel level,
                                                                ItemStack mainHandSnapshot,
                                                                boolean inheritMainHandDurabilityEnchantments) {
        if (!inheritMainHandDurabilityEnchantments) {
            return ItemEnchantments.EMPTY;
        }
        return selectWeaponDurabilityEnchantments(gameplayEnchantments(level, mainHandSnapshot), true);
    }

    static ItemEnchantments selectWeaponDurabilityEnchantments(ItemEnchantments mainHandEnchantments,
                                                               boolean inheritMainHandDurabilityEnchantments) {
        return PhantomMainHandEnchantmentView.selectDurabilityInheritance(
            mainHandEnchantments,
            inheritMainHandDurabilityEnchantments
        );
    }

    /**
     * Counts an enchantment as a durability one when it has an ITEM_DAMAGE or REPAIR_WITH_XP
     * effect component. A null holder yields false.
     */
    public static boolean isDurabilityEnchantment(Holder<Enchantment> enchantment) {
        return enchantment != null
            && (enchantment.value().effects().has(EnchantmentEffectComponents.ITEM_DAMAGE)
            || enchantment.value().effects().has(EnchantmentEffectComponents.REPAIR_WITH_XP));
    }

    /**
     * Returns null when no scope or armor context covers the stack, so the caller can apply its
     * own handling. Returns 0 when the active armor's durability mode is not VANILLA_LIKE.
     * Otherwise it returns the damage after each borrowed enchantment has modified it.
     */
    @Nullable
    public static Integer processScopedDurabilityChange(ServerLevel level,
                                                        ItemStack stack,
                                                        int damage) {
        Deque<DurabilityPolicy> policies = ACTIVE_POLICIES.get();
        if (policies != null && !policies.isEmpty()) {
            // Matching is by reference, not by item equality. A copy of the target falls through
            // to the armor-context lookup.
            for (DurabilityPolicy policy : policies) {
                if (policy == null || policy.target() != stack) {
                    continue;
                }
                return applyDurabilityChange(level, stack, damage, policy.enchantments());
            }
        }

        PhantomEquipmentVirtualEquipment.ActiveArmorDurabilityContext armorContext =
            PhantomEquipmentVirtualEquipment.activeArmorDurabilityContext(stack);
        if (armorContext == null) {
            return null;
        }
        // Durability modes other than VANILLA_LIKE take no damage at all, so the change is forced
        // to 0.
        if (armorContext.durabilityMode() != PhantomEquipmentRules.DurabilityMode.VANILLA_LIKE) {
            return 0;
        }
        ItemEnchantments enchantments = mergedArmorDurabilityEnchantments(
            level,
            stack,
            armorContext.slot(),
            armorContext.wornArmorStack(),
            PhantomEquipmentConfig.effectiveRulesView(armorContext.player())
                .useFullStoredEnhancements(PhantomEquipmentKind.ARMOR),
            armorContext.inheritWornArmorDurabilityEnchantments()
        );
        return applyDurabilityChange(level, stack, damage, enchantments);
    }

    /**
     * Runs each enchantment's modifyDurabilityChange hook in map order over one shared float, then
     * truncates it. For example, 3 damage that a hook reduces to 0.0 returns 0; an empty set
     * returns the damage unchanged.
     */
    private static int applyDurabilityChange(ServerLevel level,
                                             ItemStack stack,
                                             int damage,
                                             ItemEnchantments enchantments) {
        MutableFloat result = new MutableFloat(damage);
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
            entry.getKey().value().modifyDurabilityChange(level, entry.getIntValue(), stack, result);
        }
        return result.intValue();
    }

    /**
     * Null or empty targets run the action without registration. Nested calls with the same stack
     * push it twice, and each exit removes one entry.
     */
    public static void runWithRawDurability(ItemStack target, Runnable action) {
        if (target == null || target.isEmpty()) {
            action.run();
            return;
        }
        Deque<ItemStack> targets = RAW_DURABILITY_TARGETS.get();
        if (targets == null) {
            targets = new ArrayDeque<>();
            RAW_DURABILITY_TARGETS.set(targets);
        }
        targets.push(target);
        try {
            action.run();
        } finally {
            // The fast path pops when the target is on top. If an inner call left entries out of
            // order, the first matching reference is removed instead, so unbalanced nesting does
            // not remove the wrong stack.
            if (!targets.isEmpty() && targets.peek() == target) {
                targets.pop();
            } else {
                var iterator = targets.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() == target) {
                        iterator.remove();
                        break;
                    }
                }
            }
            // Dropping the empty deque from the ThreadLocal keeps no per-thread state alive
            // between calls.
            if (targets.isEmpty()) {
                RAW_DURABILITY_TARGETS.remove();
            }
        }
    }

    /**
     * True only when this exact stack instance is inside some runWithRawDurability call on the
     * current thread. Null or empty stacks are always false.
     */
    public static boolean suppressesDurabilityEnchantments(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Deque<ItemStack> targets = RAW_DURABILITY_TARGETS.get();
        if (targets == null || targets.isEmpty()) {
            return false;
        }
        for (ItemStack target : targets) {
            if (target == stack) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns false when the stack has no active armor context, leaving the caller to handle it.
     * Returns true in every other case. In modes other than VANILLA_LIKE the action is skipped
     * entirely; otherwise it runs with the borrowed enchantments visible and a policy pushed.
     */
    public static boolean runActiveArmorDurabilityAction(ItemStack stack,
                                                         ServerLevel level,
                                                         Runnable originalDurabilityAction) {
        PhantomEquipmentVirtualEquipment.ActiveArmorDurabilityContext armorContext =
            PhantomEquipmentVirtualEquipment.activeArmorDurabilityContext(stack);
        if (armorContext == null) {
            return false;
        }
        if (armorContext.durabilityMode() != PhantomEquipmentRules.DurabilityMode.VANILLA_LIKE) {
            return true;
        }

        ItemEnchantments durabilityEnchantments = mergedArmorDurabilityEnchantments(
            level,
            stack,
            armorContext.slot(),
            armorContext.wornArmorStack(),
            PhantomEquipmentConfig.effectiveRulesView(armorContext.player())
                .useFullStoredEnhancements(PhantomEquipmentKind.ARMOR),
            armorContext.inheritWornArmorDurabilityEnchantments()
        );
        // The same rule lookup as in the merge argument above, kept here to choose which
        // enchantments stay visible.
        boolean useFullStoredEnhancements = PhantomEquipmentConfig.effectiveRulesView(armorContext.player())
            .useFullStoredEnhancements(PhantomEquipmentKind.ARMOR);
        // May be null when the stack has no ENCHANTMENTS component; null makes the restore below
        // remove the component rather than set it.
        ItemEnchantments originalEnchantments = stack.get(DataComponents.ENCHANTMENTS);
        // With full stored enhancements, the stack's own enchantments are kept except its
        // durability ones, which the borrowed set replaces. Without them, only the borrowed
        // durability set is visible.
        ItemEnchantments visibleEnchantments = mergeSerializedWithDurabilityEnchantments(
            useFullStoredEnhancements ? originalEnchantments : ItemEnchantments.EMPTY,
            durabilityEnchantments
        );
        setEnchantments(stack, visibleEnchantments);
        DurabilityPolicy policy = pushPolicy(stack, durabilityEnchantments);
        try {
            originalDurabilityAction.run();
        } finally {
            // The inner finally makes the policy pop even if restoring the component throws. An
            // emptied (broken) stack is left as it is.
            try {
                if (!stack.isEmpty()) {
                    if (originalEnchantments == null) {
                        stack.remove(DataComponents.ENCHANTMENTS);
                    } else {
                        stack.set(DataComponents.ENCHANTMENTS, originalEnchantments);
                    }
                }
            } finally {
                popPolicy(policy);
            }
        }
        return true;
    }

    /**
     * Returns NOT_ATTEMPTED for a null or empty stack, a non-positive amount, or an item that
     * cannot be damaged. Otherwise it reports attempted=true and whether the stack differs from
     * its snapshot once the original enchantments are restored.
     */
    private static DamageResult hurtAndBreakWith(ItemStack working,
                                                 int amount,
                                                 ServerLevel level,
                                                 @Nullable LivingEntity owner,
                                                 Consumer<Item> onBreak,
                                                 ItemEnchantments durabilityEnchantments,
                                                 boolean preserveOwnNonDurabilityEnchantments) {
        if (working == null || working.isEmpty() || amount <= 0 || !working.isDamageableItem()) {
            return DamageResult.NOT_ATTEMPTED;
        }
        // The snapshot is taken before the enchantments are swapped. Because the swap is undone
        // afterwards, the comparison below only picks up real changes such as damage value or a
        // count dropping when the item breaks.
        ItemStack before = working.copy();
        // For example, own Sharpness 3 and Unbreaking 5 with borrowed Unbreaking 3 and Mending 1,
        // when preserved, become Sharpness 3, Unbreaking 3 and Mending 1.
        ItemEnchantments visibleEnchantments = preserveOwnNonDurabilityEnchantments
            ? mergeSerializedWithDurabilityEnchantments(working.get(DataComponents.ENCHANTMENTS), durabilityEnchantments)
            : durabilityEnchantments;
        runWithDurabilityEnchantments(
            working,
            durabilityEnchantments,
            visibleEnchantments,
            () -> working.hurtAndBreak(amount, level, owner, onBreak == null ? ignored -> {
            } : onBreak)
        );
        // ItemStack.matches compares item, count and components, so any damage applied or a break
        // yields changed=true.
        return new DamageResult(true, !ItemStack.matches(before, working));
    }

    /**
     * Uses the same set both as the visible component and as the scoped policy.
     */
    private static void runWithDurabilityEnchantments(ItemStack working,
                                                      ItemEnchantments durabilityEnchantments,
                                                      Runnable action) {
        runWithDurabilityEnchantments(working, durabilityEnchantments, durabilityEnchantments, action);
    }

    /**
     * Empty or null stacks run the action with no component swap and no policy. Otherwise the
     * visible set is installed and the policy pushed for the duration of the action, then both are
     * undone in reverse order.
     */
    private static void runWithDurabilityEnchantments(ItemStack working,
                                                      ItemEnchantments durabilityEnchantments,
                                                      ItemEnchantments visibleEnchantments,
                                                      Runnable action) {
        if (working == null || working.isEmpty()) {
            action.run();
            return;
        }
        ItemEnchantments originalEnchantments = working.get(DataComponents.ENCHANTMENTS);
        // An empty visible set removes the component entirely instead of storing an empty one.
        setEnchantments(working, visibleEnchantments);
        DurabilityPolicy policy = pushPolicy(working, durabilityEnchantments);
        try {
            action.run();
        } finally {
            try {
                // A stack that broke during the action is empty, and its enchantments are not
                // restored.
                if (!working.isEmpty()) {
                    if (originalEnchantments == null) {
                        working.remove(DataComponents.ENCHANTMENTS);
                    } else {
                        working.set(DataComponents.ENCHANTMENTS, originalEnchantments);
                    }
                }
            } finally {
                popPolicy(policy);
            }
        }
    }

    /**
     * Does nothing for zero or negative experience. Every candidate is offered the full experience
     * amount, not a share of it.
     */
    public static void repairEveryEffectiveItem(ServerPlayer player, int experience) {
        if (experience <= 0) {
            return;
        }
        PhantomEquipmentStorage storage = PhantomEquipmentApi.storage(player);
        PhantomEquipmentValidator.EvaluationContext validation = PhantomEquipmentValidator.evaluationContext(player, storage);
        PhantomEquipmentRules rules = validation.rules();

        // The main-hand item is copied only when sword or bow durability is active; otherwise
        // weapon kinds read an empty snapshot.
        ItemStack mainHandSnapshot = ItemStack.EMPTY;
        if (rules.swordDurabilityMode() != PhantomEquipmentRules.DurabilityMode.NONE
            || rules.bowDurabilityMode() != PhantomEquipmentRules.DurabilityMode.NONE) {
            mainHandSnapshot = player.getInventory().getSelected().copy();
        }

        List<RepairCandidate> candidates = new ArrayList<>();
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            // Kinds whose durability mode is NONE are never repaired here.
            if (rules.durabilityMode(kind) == PhantomEquipmentRules.DurabilityMode.NONE) {
                continue;
            }
            for (PhantomEquipmentApi.StoredEntry entry : PhantomEquipmentApi.getEffective(validation, kind)) {
                ItemStack stack = entry.stack();
                if (!stack.isDamaged()) {
                    continue;
                }
                try {
                    ItemEnchantments durabilityEnchantments;
                    if (kind == PhantomEquipmentKind.ARMOR) {
                        // Storage slots with no armor part are skipped.
                        var part = PhantomEquipmentValidator.armorPartForSlot(entry.slot());
                        if (part == null) {
                            continue;
                        }
                        EquipmentSlot armorSlot = part.equipmentSlot();
                        durabilityEnchantments = mergedArmorDurabilityEnchantments(
                            player.serverLevel(),
                            stack,
                            armorSlot,
                            PhantomEquipmentVirtualEquipment.rawArmorStack(player, armorSlot),
                            rules.useFullStoredEnhancements(PhantomEquipmentKind.ARMOR),
                            rules.inheritWornArmorDurabilityEnchantments()
                        );
                    } else {
                        durabilityEnchantments = weaponDurabilityEnchantments(
                            player.serverLevel(),
                            mainHandSnapshot,
                            rules.inheritMainHandDurabilityEnchantments(kind)
                        );
                    }
                    // Only stacks whose borrowed set includes an XP-repair effect become
                    // candidates; the stack and its set are recorded for the apply pass.
                    if (hasEffect(durabilityEnchantments, EnchantmentEffectComponents.REPAIR_WITH_XP)) {
                        candidates.add(new RepairCandidate(
                            entry.slot(),
                            stack,
                            durabilityEnchantments,
                            rules.useFullStoredEnhancements(kind)
                        ));
                    }
                } catch (RuntimeException | LinkageError e) {
                    // A failure reading one entry's enchantments drops only that entry, so the
                    // other slots are still repaired.
                    PhantomEquipment.LOGGER.debug(
                        "Ignored invalid durability enchantments for Phantom Equipment slot {} during XP repair",
                        entry.slot(),
                        e
                    );
                }
            }
        }

        if (candidates.isEmpty()) {
            return;
        }
        // All replacements in this pass go through a single budget session, and a replacement it
        // rejects leaves that slot unchanged.
        PhantomEquipmentStackNetworkBudget.ReplacementBudgetSession replacementBudget =
            PhantomEquipmentStackNetworkBudget.beginReplacementSession(player, storage);

        boolean changed = false;
        try {
            for (RepairCandidate repair : candidates) {
                // The slot is re-read and checked against the recorded stack, its damage and the
                // validator before any write, so a slot that changed between the two passes is
                // left alone.
                ItemStack current = storage.getStackInSlot(repair.absoluteSlot());
                if (current.isEmpty()
                    || !current.isDamaged()
                    || !ItemStack.isSameItemSameComponents(current, repair.expected())
                    || !PhantomEquipmentValidator.canRemainEffective(player, storage, repair.absoluteSlot(), current)) {
                    continue;
                }

                // Runs before the copy is made, so the amount is capped at the current damage
                // value.
                int repairAmount = repairAmount(
                    player.serverLevel(),
                    current,
                    repair.durabilityEnchantments(),
                    repair.preserveOwnNonDurabilityEnchantments(),
                    experience
                );
                if (repairAmount <= 0) {
                    continue;
                }
                // A copy is changed and then stored, so the live stack is not mutated before the
                // budget accepts the replacement.
                ItemStack replacement = current.copy();
                replacement.setDamageValue(current.getDamageValue() - repairAmount);
                if (!replacementBudget.commit(repair.absoluteSlot(), replacement)) {
                    continue;
                }
                storage.setStackInSlot(repair.absoluteSlot(), replacement);
                changed = true;
            }
        } finally {
            // One sync after the loop, in a finally, so slots written before an exception are
            // still sent.
            if (changed) {
                PhantomEquipmentSync.syncIfChanged(player);
            }
        }
    }

    /**
     * Returns 0 when experience is non-positive, the target is undamaged, or no borrowed
     * enchantment has an XP-repair effect. Any exception thrown by an effect also returns 0.
     */
    private static int repairAmount(ServerLevel level,
                                    ItemStack target,
                                    ItemEnchantments durabilityEnchantments,
                                    boolean preserveOwnNonDurabilityEnchantments,
                                    int experience) {
        if (experience <= 0
            || !target.isDamaged()
            || !hasEffect(durabilityEnchantments, EnchantmentEffectComponents.REPAIR_WITH_XP)) {
            return 0;
        }
        // The ratio and the repair hooks read a temporary copy that carries the borrowed
        // enchantments; the target itself is never changed.
        ItemStack effectCarrier = target.copy();
        setEnchantments(
            effectCarrier,
            preserveOwnNonDurabilityEnchantments
                ? mergeSerializedWithDurabilityEnchantments(target.get(DataComponents.ENCHANTMENTS), durabilityEnchantments)
                : durabilityEnchantments
        );
        try {
            // For example, with 5 experience and a ratio of 2.0 the starting capacity is 10. Each
            // enchantment's repair hook may then adjust it.
            MutableFloat repairCapacity = new MutableFloat((int) (experience * effectCarrier.getXpRepairRatio()));
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : durabilityEnchantments.entrySet()) {
                entry.getKey().value().modifyDurabilityToRepairFromXp(level, entry.getIntValue(), effectCarrier, repairCapacity);
            }
            // Clamped to between 0 and the current damage; a capacity of 10 on a stack with damage
            // 7 returns 7.
            return Math.min(Math.max(0, repairCapacity.intValue()), target.getDamageValue());
        } catch (RuntimeException | LinkageError e) {
            PhantomEquipment.LOGGER.debug("Ignored invalid Phantom Equipment XP-repair effect for {}", target.getItem(), e);
            return 0;
        }
    }

    /**
     * attempted is false only when hurtAndBreakWith rejected its input before acting; changed
     * reports whether the stack differs afterwards.
     */
    public record DamageResult(boolean attempted, boolean changed) {
        private static final DamageResult NOT_ATTEMPTED = new DamageResult(false, false);
    }

    /**
     * The slot, the stack seen during collection, its borrowed durability set and the
     * stored-enhancements rule for its kind, kept for the apply pass.
     */
    private record RepairCandidate(int absoluteSlot,
                                   ItemStack expected,
                                   ItemEnchantments durabilityEnchantments,
                                   boolean preserveOwnNonDurabilityEnchantments) {
    }

    /**
     * Neither the armor stack nor the stored-enhancements flag affects the result. It is the worn
     * armor's full enchantment set filtered to durability enchantments for armorSlot, or EMPTY
     * when inheritance is off.
     */
    private static ItemEnchantments mergedArmorDurabilityEnchantments(ServerLevel level,
                                                                      ItemStack ignoredArmor,
                                                                      EquipmentSlot armorSlot,
                                                                      ItemStack wornArmor,
                                                                      boolean ignoredUseFullStoredEnhancements,
                                                                      boolean inheritWornArmorEnchantments) {
        return mergeArmorDurabilityEnchantments(
            ItemEnchantments.EMPTY,
            inheritWornArmorEnchantments ? gameplayEnchantments(level, wornArmor) : ItemEnchantments.EMPTY,
            armorSlot,
            ignoredUseFullStoredEnhancements,
            inheritWornArmorEnchantments
        );
    }

    /**
     * Passes true for the stored-enhancements flag, which the five-argument overload does not
     * read.
     */
    static ItemEnchantments mergeArmorDurabilityEnchantments(ItemEnchantments ignoredOwnEnchantments,
                                                             ItemEnchantments wornEnchantments,
                                                             EquipmentSlot armorSlot,
                                                             boolean inheritWornArmorEnchantments) {
        return mergeArmorDurabilityEnchantments(
            ignoredOwnEnchantments,
            wornEnchantments,
            armorSlot,
            true,
            inheritWornArmorEnchantments
        );
    }

    /**
     * Ignores the own-enchantment and stored-enhancements arguments: EMPTY when inheritance is
     * off, otherwise the worn set filtered for the slot.
     */
    static ItemEnchantments mergeArmorDurabilityEnchantments(ItemEnchantments ignoredOwnEnchantments,
                                                             ItemEnchantments wornEnchantments,
                                                             EquipmentSlot armorSlot,
                                                             boolean ignoredUseFullStoredEnhancements,
                                                             boolean inheritWornArmorEnchantments) {
        if (!inheritWornArmorEnchantments) {
            return ItemEnchantments.EMPTY;
        }
        return filterApplicableDurabilityEnchantments(wornEnchantments, armorSlot);
    }

    /**
     * Treats a null serialized or durability set as empty.
     */
    static ItemEnchantments mergeSerializedWithDurabilityEnchantments(ItemEnchantments serializedEnchantments,
                                                                      ItemEnchantments durabilityEnchantments) {
        ItemEnchantments.Mutable visible = new ItemEnchantments.Mutable(
            serializedEnchantments == null ? ItemEnchantments.EMPTY : serializedEnchantments
        );
        // Every durability enchantment of the stack is dropped first, so a higher own level never
        // outranks the borrowed one.
        visible.removeIf(PhantomDurabilityEnchantments::isDurabilityEnchantment);
        if (durabilityEnchantments != null) {
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : durabilityEnchantments.entrySet()) {
                // After the removal above, each borrowed enchantment is added at its own level.
                visible.upgrade(entry.getKey(), entry.getIntValue());
            }
        }
        return visible.toImmutable();
    }

    /**
     * Null or empty sources give EMPTY; otherwise the stack's complete enchantment set is resolved
     * through the level's enchantment registry.
     */
    private static ItemEnchantments gameplayEnchantments(ServerLevel level, ItemStack source) {
        if (source == null || source.isEmpty()) {
            return ItemEnchantments.EMPTY;
        }
        return source.getAllEnchantments(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT));
    }

    static ItemEnchantments filterApplicableDurabilityEnchantments(ItemEnchantments enchantments,
                                                                   EquipmentSlot activeSlot) {
        if (enchantments == null || enchantments.isEmpty()) {
            return ItemEnchantments.EMPTY;
        }
        ItemEnchantments.Mutable filtered = new ItemEnchantments.Mutable(enchantments);
        // Keeps an enchantment only if it is a durability one and its slot definitions match
        // activeSlot.
        filtered.removeIf(enchantment -> !isDurabilityEnchantment(enchantment)
            || !enchantment.value().matchingSlot(activeSlot));
        return filtered.toImmutable();
    }

    /**
     * Null enchantments are stored as EMPTY, so processScopedDurabilityChange never iterates a
     * null set.
     */
    private static DurabilityPolicy pushPolicy(ItemStack target, ItemEnchantments enchantments) {
        Deque<DurabilityPolicy> policies = ACTIVE_POLICIES.get();
        if (policies == null) {
            policies = new ArrayDeque<>();
            ACTIVE_POLICIES.set(policies);
        }
        DurabilityPolicy policy = new DurabilityPolicy(
            target,
            enchantments == null ? ItemEnchantments.EMPTY : enchantments
        );
        policies.push(policy);
        return policy;
    }

    private static void popPolicy(DurabilityPolicy expected) {
        Deque<DurabilityPolicy> policies = ACTIVE_POLICIES.get();
        if (policies == null) {
            return;
        }
        // Removal is by identity, as in runWithRawDurability; a stale or already-removed policy is
        // a no-op.
        if (!policies.isEmpty() && policies.peek() == expected) {
            policies.pop();
        } else {
            var iterator = policies.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == expected) {
                    iterator.remove();
                    break;
                }
            }
        }
        if (policies.isEmpty()) {
            ACTIVE_POLICIES.remove();
        }
    }

    /**
     * True if any key has the effect component; an empty set gives false.
     */
    private static boolean hasEffect(ItemEnchantments enchantments, DataComponentType<?> effect) {
        for (Holder<Enchantment> enchantment : enchantments.keySet()) {
            if (enchantment.value().effects().has(effect)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or empty sets remove the component, so a temporary swap never leaves an empty
     * enchantment component on the stack.
     */
    private static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        if (enchantments == null || enchantments.isEmpty()) {
            stack.remove(DataComponents.ENCHANTMENTS);
        } else {
            stack.set(DataComponents.ENCHANTMENTS, enchantments);
        }
    }

    /**
     * Binds one stack instance, matched by identity, to the durability enchantments that govern it
     * within a scope.
     */
    private record DurabilityPolicy(ItemStack target, ItemEnchantments enchantments) {
    }
}
