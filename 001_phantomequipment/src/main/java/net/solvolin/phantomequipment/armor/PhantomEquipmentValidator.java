/*
 * Decides whether an item may be placed into, and whether it stays active in, a slot of the
 * Phantom Equipment grid. The grid is one absolute slot range split into armor, sword and bow
 * bands. Each public check builds or receives an EvaluationContext, which snapshots rules, core
 * state, capacities, worn armor and held items, and then runs one chain: network budget, enabled
 * family, core, capacity, allow-list, slot semantics and finally quotas. Placement quotas count
 * every other matching slot. Effectiveness quotas count only earlier slots, so the first matching
 * entries in slot order win. For repeated effectiveness checks, the context lazily builds an
 * EffectivenessPrefixIndex for each storage revision, which turns prefix counts into binary
 * searches over sorted slot lists.
 */
package net.solvolin.phantomequipment.armor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.solvolin.phantomequipment.PhantomEquipmentClientStateBridge;
import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.compat.PhantomModSpecificItemAdmission;
import net.solvolin.phantomequipment.config.PhantomEquipmentRuleSelectors;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.network.PhantomEquipmentStackNetworkBudget;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ItemAbilities;

/**
 * Structural validation and quota counting for Phantom Equipment slots.
 *
 * <p>Per-mod limits, per-item limits and the worn-armor quota are evaluated over slot order:
 * an entry is effective only while the matching entries before it stay below the limit.
 */
public final class PhantomEquipmentValidator {
    /**
     * Static helpers only; the class is never instantiated.
     */
    private PhantomEquipmentValidator() {
    }

    /**
     * An empty stack is always placeable, so clearing a slot never fails here. Any other stack
     * builds a fresh context on each call; callers that check many slots against one storage can
     * build a context once and use the overload below.
     */
    public static boolean mayPlace(Player player, PhantomEquipmentStorage storage, PhantomEquipmentKind kind, int absoluteSlot, boolean hasCore, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return true;
        }
        return mayPlace(evaluationContext(player, storage), kind, absoluteSlot, hasCore, stack);
    }

    /**
     * The checks run from cheapest or most decisive to most expensive: network admission, core,
     * capacity, enabled family, allow-list, slot semantics, and then the quota scan. The quota
     * step derives the kind from absoluteSlot itself, while the earlier steps use the kind
     * argument.
     */
    public static boolean mayPlace(
            EvaluationContext context,
            PhantomEquipmentKind kind,
            int absoluteSlot,
            boolean hasCore,
            ItemStack stack
    ) {
        if (stack == null || stack.isEmpty()) {
            return true;
        }
        // Runs before the core check, so a stack the network budget refuses is rejected even in a
        // fully valid slot. It passes automatically for non-server players and for contexts
        // without a budget snapshot.
        if (!context.canAdmitStorageMutation(absoluteSlot, stack)) {
            return false;
        }
        if (!hasCore) {
            return false;
        }
        if (!isWithinConfiguredSlotLimit(context, kind, absoluteSlot)) {
            return false;
        }
        PhantomEquipmentRules rules = context.rules();
        if (!rules.enabled(kind)) {
            return false;
        }
        if (!isAllowedPhantomEquipmentItem(context, kind, stack)) {
            return false;
        }
        // Placement passes requireCanEquip as true, so the item must also agree to be equipped by
        // this player. The effectiveness path passes false and judges stored items only by the
        // equipment slot they map to.
        if (!isValidForKind(context.player(), rules, kind, absoluteSlot, stack, true)) {
            return false;
        }

        return withinPlacementLimit(context, absoluteSlot, stack);
    }

    /**
     * Unlike mayPlace, an empty stack yields false here: an empty slot is never effective.
     */
    public static boolean canRemainEffective(Player player, PhantomEquipmentStorage storage, int absoluteSlot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return canRemainEffective(
                evaluationContext(player, storage),
                absoluteSlot,
                stack
        );
    }

    public static boolean canRemainEffective(
            EvaluationContext context,
            int absoluteSlot,
            ItemStack stack
    ) {
        // Discards the reason and keeps only the active flag from the full evaluation.
        return evaluateEffectiveness(context, absoluteSlot, stack).active();
    }

    public static Effectiveness evaluateEffectiveness(Player player, PhantomEquipmentStorage storage, int absoluteSlot, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            // Short-circuits before a context is built, so a null storage never reaches
            // evaluationContext for empty stacks.
            return new Effectiveness(false, EffectivenessReason.EMPTY);
        }
        return evaluateEffectiveness(evaluationContext(player, storage), absoluteSlot, stack);
    }

    public static Effectiveness evaluateEffectiveness(
            EvaluationContext context,
            int absoluteSlot,
            ItemStack stack
    ) {
        // The order of the checks below fixes which reason is reported when several apply. A stack
        // outside capacity in a disabled family, for example, reports FAMILY_DISABLED.
        if (stack == null || stack.isEmpty()) {
            return new Effectiveness(false, EffectivenessReason.EMPTY);
        }
        Player clientPlayer = context.player();
        // On the logical client, a verdict synchronized from the server takes precedence over any
        // local evaluation. The local checks below run only when the bridge has no entry for the
        // slot and returns null.
        if (clientPlayer != null && clientPlayer.level().isClientSide()) {
            Boolean synchronizedActive = PhantomEquipmentClientStateBridge.slotActive(clientPlayer, absoluteSlot);
            if (synchronizedActive != null) {
                return new Effectiveness(
                        synchronizedActive,
                        synchronizedActive ? EffectivenessReason.ACTIVE : EffectivenessReason.SERVER_INACTIVE
                );
            }
        }
        // A slot the server's network budget did not accept is inactive before any rule is
        // consulted. Client and player-less contexts have no budget snapshot and always pass this
        // step.
        if (!context.isWithinNetworkBudget(absoluteSlot)) {
            return new Effectiveness(false, EffectivenessReason.NETWORK_QUARANTINED);
        }
        PhantomEquipmentKind kind = kindForSlot(absoluteSlot);
        PhantomEquipmentRules rules = context.rules();
        if (!rules.enabled(kind)) {
            return new Effectiveness(false, EffectivenessReason.FAMILY_DISABLED);
        }
        if (!context.hasCore(kind)) {
            return new Effectiveness(false, EffectivenessReason.NO_CORE);
        }
        if (!isWithinConfiguredSlotLimit(context, kind, absoluteSlot)) {
            return new Effectiveness(false, EffectivenessReason.OUTSIDE_CAPACITY);
        }
        if (!isAllowedPhantomEquipmentItem(context, kind, stack)) {
            return new Effectiveness(false, EffectivenessReason.ITEM_NOT_ALLOWED);
        }
        // Passes false for requireCanEquip, so a stored item stays effective as long as it maps to
        // the row's equipment slot, even if canEquip would now refuse it.
        if (!isValidForKind(context.player(), rules, kind, absoluteSlot, stack, false)) {
            return new Effectiveness(false, EffectivenessReason.WRONG_SLOT);
        }
        // On a quota failure, checks whether a held weapon alone tipped the count. With a sword
        // mod limit of 2, one earlier stored sword and a matching sword in hand, the stored count
        // is 1 (below 2) but the count with the held sword is 2 (reaching 2), so the reason
        // becomes HELD_WEAPON_CONFLICT rather than QUOTA_LIMIT.
        if (!withinEffectiveLimit(context, absoluteSlot, stack)) {
            EffectivenessReason reason = heldWeaponBlocksEntry(context, kind, absoluteSlot, stack)
                    ? EffectivenessReason.HELD_WEAPON_CONFLICT : EffectivenessReason.QUOTA_LIMIT;
            return new Effectiveness(false, reason);
        }
        return new Effectiveness(true, EffectivenessReason.ACTIVE);
    }

    public static boolean conflictsWithPhantomEquipment(Player player, PhantomEquipmentStorage storage, EquipmentSlot vanillaSlot, ItemStack candidate) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }
        // Convenience overload that builds a one-shot context for the given storage.
        return conflictsWithPhantomEquipment(evaluationContext(player, storage), vanillaSlot, candidate);
    }

    public static boolean mayEquipPhysicalArmor(Player player, EquipmentSlot slot, ItemStack candidate) {
        // Without a player there is no storage to consult, so equipping is allowed. An empty
        // candidate is also always allowed. Otherwise the result is the inverse of the conflict
        // test against the player's own Phantom storage.
        if (player == null || candidate == null || candidate.isEmpty()) {
            return true;
        }
        return !conflictsWithPhantomEquipment(
                player,
                PhantomEquipmentApi.storage(player),
                slot,
                candidate
        );
    }

    static boolean conflictsWithPhantomEquipment(
            EvaluationContext context,
            EquipmentSlot vanillaSlot,
            ItemStack candidate
    ) {
        // A worn candidate blocks equipping only when stored Phantom armor already uses up a limit
        // it would share. The three limits are the mod limit, the unique-item rule and the
        // item-selector limit. Every count here passes referenceSlot -1 with beforeOnly false, and
        // since no slot equals -1, all stored slots are counted.
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }
        Player player = context.player();
        // An equipment slot that maps to no armor part (a null part) can never conflict, so the
        // method returns false without touching the rules.
        PhantomEquipmentPart part = PhantomEquipmentPart.fromEquipmentSlot(vanillaSlot);
        if (part == null || !isAllowedPhantomEquipmentItem(
                context, PhantomEquipmentKind.ARMOR, candidate) ||
                !isArmorForPart(
                        player,
                        candidate,
                        part,
                        false
                )) {
            return false;
        }

        PhantomEquipmentRules rules = context.rules();
        // If worn armor is not counted toward Phantom limits, wearing anything leaves the stored
        // quotas untouched, so there is nothing to conflict with.
        if (!rules.countWornArmorTowardLimit()) {
            return false;
        }

        String namespace = PhantomEquipmentIdentityResolver.namespace(candidate);
        int limit = rules.phantomEquipmentModLimit(namespace, PhantomEquipmentKind.ARMOR);
        // With armor-set limits the quota applies per part row, so only stored pieces in the
        // candidate's own row count. Otherwise every stored armor piece of the namespace counts.
        // For example, with a limit of 2 and two stored helmets from the mod, a worn helmet
        // conflicts, but worn boots do not.
        int storedPhantomCount = rules.usesArmorSetLimit(namespace)
                ? countPhantomArmorPartNamespace(context, namespace, part, -1, false)
                : countPhantomNamespace(context, PhantomEquipmentKind.ARMOR, namespace, -1, false);
        // Only a positive, finite limit can produce a conflict here. A limit of zero or below is
        // ignored on this path.
        if (limit > 0 && limit != Integer.MAX_VALUE && storedPhantomCount >= limit) {
            return true;
        }

        // Under the unique-item rule, a single stored copy of the same item is enough to block
        // wearing it.
        if (usesUniqueArmorItems(rules, candidate)
                && countPhantomArmorItem(context, candidate.getItem(), -1, false) > 0) {
            return true;
        }
        PhantomEquipmentRules.ItemLimitRule itemLimit = rules.phantomEquipmentItemLimit(candidate);
        // The item-selector limit conflicts once the stored matches alone reach the limit. A limit
        // of zero or below never conflicts here.
        return !itemLimit.isUnlimited() && itemLimit.limit() > 0
                && countPhantomSelector(context, itemLimit.selector(), -1, false) >= itemLimit.limit();
    }

    /**
     * Resolve the Phantom Equipment kind that owns an absolute grid slot.
     */
    public static PhantomEquipmentKind kindForSlot(int absoluteSlot) {
        // Bands are tested from the highest offset down, which relies on BOW_OFFSET being above
        // SWORD_OFFSET. Every slot below SWORD_OFFSET, including negative values, is treated as
        // armor.
        if (absoluteSlot >= PhantomEquipmentConstants.BOW_OFFSET) {
            return PhantomEquipmentKind.BOW;
        }
        if (absoluteSlot >= PhantomEquipmentConstants.SWORD_OFFSET) {
            return PhantomEquipmentKind.SWORD;
        }
        return PhantomEquipmentKind.ARMOR;
    }

    /**
     * Resolve the armor part whose row contains the given Phantom armor slot.
     */
    public static PhantomEquipmentPart armorPartForSlot(int absoluteSlot) {
        // Negative offsets are clamped to zero. Taking the remainder by the page size repeats the
        // same row layout on every page, and integer division by the column count gives the row.
        // With a hypothetical armor offset of 0, a page of 24 slots and 6 columns, slot 31 gives
        // 31 % 24 = 7, then 7 / 6 = 1, so it lands in the second row.
        int local = Math.max(0, absoluteSlot - PhantomEquipmentConstants.ARMOR_OFFSET) % PhantomEquipmentConstants.ARMOR_PAGE_SIZE;
        return PhantomEquipmentPart.byRow(local / PhantomEquipmentConstants.PAGE_COLUMNS);
    }

    public static PhantomEquipmentPart armorPartForStack(Player player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        // Returns the first part, in PhantomEquipmentPart.all() order, that accepts the stack with
        // canEquip required, or null when none does.
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            if (isArmorForPart(player, stack, part, true)) {
                return part;
            }
        }
        return null;
    }

    private static boolean mayPlaceArmor(Player player, int absoluteSlot, ItemStack stack, boolean requireCanEquip) {
        // The row of the target slot, not the item, chooses the part, so a helmet fits only slots
        // in the head row.
        PhantomEquipmentPart part = armorPartForSlot(absoluteSlot);
        return isArmorForPart(player, stack, part, requireCanEquip);
    }

    private static boolean isAllowedPhantomEquipmentItem(
            EvaluationContext context,
            PhantomEquipmentKind kind,
            ItemStack stack
    ) {
        // Cores and blacklist-tagged items are refused before the rules are consulted, so no rule
        // setting can admit them.
        if (PhantomEquipmentCuriosHelper.isPhantomEquipmentCore(stack)
                || stack.is(PhantomEquipmentConstants.PHANTOM_EQUIPMENT_BLACKLIST)) {
            return false;
        }
        PhantomEquipmentRules rules = context.rules();
        // The mod-specific admission veto runs before the general allow rule, so it can refuse
        // items the rules would otherwise allow.
        if (PhantomModSpecificItemAdmission.blocks(rules, kind, stack)) {
            return false;
        }
        return rules.isPhantomEquipmentItemAllowed(stack, kind);
    }

    /**
     * Check that the stack fits the slot semantics of the given kind, before any quota counting.
     */
    private static boolean isValidForKind(
            Player player,
            PhantomEquipmentRules rules,
            PhantomEquipmentKind kind,
            int absoluteSlot,
            ItemStack stack,
            boolean requireEquipmentSlotCanAccept
    ) {
        // The switch is exhaustive over the three kinds. Bow acceptance ignores the rules
        // entirely, while sword acceptance can be widened by the rules.
        return switch (kind) {
            case ARMOR -> mayPlaceArmor(player, absoluteSlot, stack, requireEquipmentSlotCanAccept);
            case SWORD -> isSword(rules, stack);
            case BOW -> isBow(stack);
        };
    }

    /**
     * The combined per-mod, per-item and worn-armor quota for placing a stack, counting every
     * other matching slot.
     */
    private static boolean withinPlacementLimit(EvaluationContext context, int absoluteSlot, ItemStack stack) {
        // Counts every other matching slot (beforeOnly false) plus worn armor. A slot placed late
        // can therefore be refused because of entries in later slots. Held weapons are not counted
        // on this path.
        PhantomEquipmentRules rules = context.rules();
        String namespace = PhantomEquipmentIdentityResolver.namespace(stack);
        PhantomEquipmentKind kind = kindForSlot(absoluteSlot);
        // Armor whose namespace uses armor-set limits is limited per part row. With a limit of 1
        // and a worn helmet from the same mod, the worn count of 1 plus 0 stored gives 1 >= 1, so
        // a Phantom helmet from that mod is refused.
        if (kind == PhantomEquipmentKind.ARMOR && rules.usesArmorSetLimit(namespace)) {
            PhantomEquipmentPart part = armorPartForSlot(absoluteSlot);
            int modLimit = rules.phantomEquipmentModLimit(namespace, kind);
            if (modLimit != Integer.MAX_VALUE &&
                    countWornArmorNamespaceForPart(
                            context, namespace, part) +
                            countPhantomArmorPartNamespace(
                                    context,
                                    namespace,
                                    part,
                                    absoluteSlot,
                                    false
                            ) >= modLimit) {
                return false;
            }
        } else {
            int modLimit = rules.phantomEquipmentModLimit(
                    namespace,
                    kind
            );
            // Worn armor counts toward the limit only when the slot's kind is ARMOR and the rules
            // enable worn counting. Sword and bow placements get 0 here.
            int wornModCount = countWornArmorForScope(
                    context,
                    kind,
                    namespace
            );
            // The >= test leaves room for the stack being placed. With a limit of 3, one worn
            // piece and two other stored pieces, 1 + 2 = 3 >= 3 refuses the placement; with only
            // one other stored piece, 2 < 3 allows it.
            if (modLimit != Integer.MAX_VALUE && wornModCount + countPhantomNamespace(context, kind, namespace, absoluteSlot, false) >= modLimit) {
                return false;
            }
        }
        // The unique-item rule is applied after the mod limit, and only to armor.
        if (!withinArmorItemMultiplicity(
                context,
                kind,
                absoluteSlot,
                stack,
                false
        )) {
            return false;
        }
        PhantomEquipmentRules.ItemLimitRule itemLimit = rules.phantomEquipmentItemLimit(stack);
        // An unlimited selector passes at once. Otherwise worn matches plus the other stored
        // matches must stay strictly below the limit, which again leaves room for the new stack.
        return itemLimit.isUnlimited() ||
                countWornArmorForSelector(
                        context,
                        itemLimit.selector()
                ) + countPhantomSelector(
                        context,
                        itemLimit.selector(),
                        absoluteSlot,
                        false
                ) < itemLimit.limit();
    }

    /**
     * Like {@link #withinPlacementLimit}, but counts only earlier slots and also counts matching
     * held weapons.
     */
    private static boolean withinEffectiveLimit(EvaluationContext context, int absoluteSlot, ItemStack stack) {
        // Same stages as withinPlacementLimit, but with beforeOnly true, so only slots before this
        // one count. Matching held weapons also count toward finite sword and bow mod limits.
        // Earlier entries therefore keep priority over later ones.
        PhantomEquipmentRules rules = context.rules();
        String namespace = PhantomEquipmentIdentityResolver.namespace(stack);
        PhantomEquipmentKind kind = kindForSlot(absoluteSlot);
        if (kind == PhantomEquipmentKind.ARMOR && rules.usesArmorSetLimit(namespace)) {
            PhantomEquipmentPart part = armorPartForSlot(absoluteSlot);
            int modLimit = rules.phantomEquipmentModLimit(namespace, kind);
            if (modLimit != Integer.MAX_VALUE &&
                    countWornArmorNamespaceForPart(
                            context, namespace, part) +
                            countPhantomArmorPartNamespace(
                                    context,
                                    namespace,
                                    part,
                                    absoluteSlot,
                                    true
                            ) >= modLimit) {
                return false;
            }
        } else {
            int modLimit = rules.phantomEquipmentModLimit(namespace, kind);
            int wornModCount = countWornArmorForScope(context, kind, namespace);
            // Contributes at most 1, even when both hands hold a matching weapon.
            int heldWeaponModCount = countHeldWeaponNamespace(context, kind, namespace);
            // With a sword mod limit of 2 and a matching held sword, only the first stored sword
            // is effective: it gets 0 + 1 + 0 = 1 < 2, while the second gets 0 + 1 + 1 = 2 >= 2.
            if (modLimit != Integer.MAX_VALUE &&
                    wornModCount + heldWeaponModCount + countPhantomNamespace(context, kind, namespace, absoluteSlot, true) >= modLimit) {
                return false;
            }
        }
        if (!withinArmorItemMultiplicity(
                context,
                kind,
                absoluteSlot,
                stack,
                true
        )) {
            return false;
        }
        // Selector counting in prefix mode uses only earlier entries that already passed the mod
        // and unique-item stages, so an entry those stages reject never uses up selector quota.
        PhantomEquipmentRules.ItemLimitRule itemLimit = rules.phantomEquipmentItemLimit(stack);
        return itemLimit.isUnlimited() ||
                countWornArmorForSelector(
                        context,
                        itemLimit.selector()
                ) + countPhantomSelector(
                        context,
                        itemLimit.selector(),
                        absoluteSlot,
                        true
                ) < itemLimit.limit();
    }

    /**
     * Count Phantom Equipment of one kind that shares a mod namespace. With {@code beforeOnly} only
     * slots before {@code referenceSlot} are counted; otherwise every slot except it.
     */
    private static int countPhantomNamespace(
            EvaluationContext context,
            PhantomEquipmentKind kind,
            String namespace,
            int referenceSlot,
            boolean beforeOnly
    ) {
        // The prefix index answers the same question by binary search when it is enabled. It must
        // count exactly the slots the loop below would count.
        if (beforeOnly && context.usesEffectivenessPrefixIndex()) {
            return context.effectivenessPrefixIndex().namespaceBefore(kind, namespace, referenceSlot);
        }
        int count = 0;
        int start = kind.start();
        int end = kind.endExclusive();
        // In prefix mode the scan stops at referenceSlot, which is exclusive, so the reference
        // slot and everything after it are skipped.
        if (beforeOnly) {
            end = Math.min(end, referenceSlot);
        }
        PhantomEquipmentStorage storage = context.storage();
        // nextOccupiedSlot visits only occupied slots and signals the end with a negative value,
        // so sparse storage is walked without touching empty slots.
        for (int slot = storage.nextOccupiedSlot(start, end);
                slot >= 0;
                slot = storage.nextOccupiedSlot(slot + 1, end)) {
            // In full mode only the reference slot itself is left out. A referenceSlot of -1
            // excludes nothing.
            if (!beforeOnly && slot == referenceSlot) {
                continue;
            }
            ItemStack stored = storage.getStackInSlot(slot);
            // Each stored entry must itself pass the non-quota gates (core, capacity, allow-list,
            // slot semantics) to count, so invalid or out-of-capacity entries never use up a
            // quota.
            if (countsTowardNamespaceLimit(context, slot, stored, namespace)) {
                count++;
            }
        }
        return count;
    }

    private static int countPhantomArmorPartNamespace(
            EvaluationContext context,
            String namespace,
            PhantomEquipmentPart part,
            int referenceSlot,
            boolean beforeOnly
    ) {
        // Answered from the index's per-part lists when it is available.
        if (beforeOnly && context.usesEffectivenessPrefixIndex()) {
            return context.effectivenessPrefixIndex().armorPartNamespaceBefore(namespace, part, referenceSlot);
        }
        int count = 0;
        // The end of the scan is capped at the top of the armor band in both modes.
        int end = beforeOnly ? Math.min(referenceSlot, PhantomEquipmentKind.ARMOR.endExclusive())
                : PhantomEquipmentKind.ARMOR.endExclusive();
        PhantomEquipmentStorage storage = context.storage();
        for (int slot = storage.nextOccupiedSlot(PhantomEquipmentKind.ARMOR.start(), end);
                slot >= 0;
                slot = storage.nextOccupiedSlot(slot + 1, end)) {
            if (!beforeOnly && slot == referenceSlot) {
                continue;
            }
            // Skips slots in other rows, so only the part row the limit applies to is counted.
            if (armorPartForSlot(slot) != part) {
                continue;
            }
            ItemStack stored = storage.getStackInSlot(slot);
            if (countsTowardNamespaceLimit(context, slot, stored, namespace)) {
                count++;
            }
        }
        return count;
    }

    /** Count Phantom Equipment items matched by an item-limit selector. */
    private static int countPhantomSelector(
            EvaluationContext context,
            String selector,
            int referenceSlot,
            boolean beforeOnly
    ) {
        // Selectors may match items of any kind, so the index path and the scan below both cover
        // the whole storage rather than one band.
        if (beforeOnly && context.usesEffectivenessPrefixIndex()) {
            return context.effectivenessPrefixIndex().selectorBefore(selector, referenceSlot);
        }
        int count = 0;
        PhantomEquipmentStorage storage = context.storage();
        // In prefix mode the end is capped at the storage size so that a referenceSlot beyond the
        // storage stays in range.
        int end = beforeOnly ? Math.min(referenceSlot, storage.getSlots()) : storage.getSlots();
        for (int slot = storage.nextOccupiedSlot(0, end);
                slot >= 0;
                slot = storage.nextOccupiedSlot(slot + 1, end)) {
            if (!beforeOnly && slot == referenceSlot) {
                continue;
            }
            ItemStack stored = storage.getStackInSlot(slot);
            if (countsTowardItemLimit(context, slot, stored, selector)) {
                // In prefix mode a matching earlier entry counts only if it also survives its own
                // mod and unique-item stages. In full mode every matching entry counts.
                if (!beforeOnly || withinPreSelectorEffectiveLimits(context, slot, stored)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean withinPreSelectorEffectiveLimits(
            EvaluationContext context,
            int absoluteSlot,
            ItemStack stack
    ) {
        // Every quota stage that runs before the selector stage, evaluated for an earlier slot. It
        // mirrors the uniqueEligible flag computed by the prefix index build.
        return withinModEffectiveLimitOnly(context, absoluteSlot, stack)
                && withinArmorItemMultiplicity(
                        context,
                        kindForSlot(absoluteSlot),
                        absoluteSlot,
                        stack,
                        true
                );
    }

    private static boolean withinArmorItemMultiplicity(
            EvaluationContext context,
            PhantomEquipmentKind kind,
            int absoluteSlot,
            ItemStack stack,
            boolean beforeOnly
    ) {
        PhantomEquipmentRules rules = context.rules();
        // Applies only to armor, and only when the unique-item rule is active for the stack's
        // namespace. In every other case any number of copies is fine.
        if (kind != PhantomEquipmentKind.ARMOR || !usesUniqueArmorItems(rules, stack)) {
            return true;
        }
        // The sum must be 0: a single worn or counted stored copy of the same item blocks this
        // one.
        return countWornArmorItem(
                context,
                stack.getItem()
        ) + countPhantomArmorItem(
                context,
                stack.getItem(),
                absoluteSlot,
                beforeOnly
        ) < 1;
    }

    private static boolean usesUniqueArmorItems(
            PhantomEquipmentRules rules,
            ItemStack stack
    ) {
        // Uniqueness applies only while duplicates are disallowed and the namespace has no finite
        // armor mod limit. A finite mod limit replaces the one-copy rule for that mod.
        return !rules.allowDuplicateArmorItems()
                && rules.phantomEquipmentModLimit(
                        PhantomEquipmentIdentityResolver.namespace(stack),
                        PhantomEquipmentKind.ARMOR
                ) == Integer.MAX_VALUE;
    }

    private static int countPhantomArmorItem(
            EvaluationContext context,
            Item item,
            int referenceSlot,
            boolean beforeOnly
    ) {
        if (beforeOnly && context.usesEffectivenessPrefixIndex()) {
            // Answered from the index's per-item lists, which hold only mod-eligible armor slots.
            return context.effectivenessPrefixIndex().armorItemBefore(item, referenceSlot);
        }
        int count = 0;
        int end = beforeOnly ? Math.min(referenceSlot, PhantomEquipmentKind.ARMOR.endExclusive())
                : PhantomEquipmentKind.ARMOR.endExclusive();
        PhantomEquipmentStorage storage = context.storage();
        for (int slot = storage.nextOccupiedSlot(PhantomEquipmentKind.ARMOR.start(), end);
                slot >= 0;
                slot = storage.nextOccupiedSlot(slot + 1, end)) {
            if (!beforeOnly && slot == referenceSlot) {
                continue;
            }
            ItemStack stored = storage.getStackInSlot(slot);
            if (countsTowardExactItem(context, slot, stored, item)) {
                // In prefix mode an earlier copy that its own mod limit turns off does not block
                // later copies of the same item.
                if (!beforeOnly || withinModEffectiveLimitOnly(context, slot, stored)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean withinModEffectiveLimitOnly(
            EvaluationContext context,
            int absoluteSlot,
            ItemStack stack
    ) {
        // An empty stack never counts as within the limit.
        if (stack.isEmpty()) {
            return false;
        }
        PhantomEquipmentRules rules = context.rules();
        PhantomEquipmentKind kind = kindForSlot(absoluteSlot);
        String namespace = PhantomEquipmentIdentityResolver.namespace(stack);
        // This is the mod stage of withinEffectiveLimit on its own, used when counting earlier
        // entries. Unlike that method, an unlimited mod limit returns true before any counting.
        if (kind == PhantomEquipmentKind.ARMOR && rules.usesArmorSetLimit(namespace)) {
            PhantomEquipmentPart part = armorPartForSlot(absoluteSlot);
            int limit = rules.phantomEquipmentModLimit(namespace, kind);
            if (limit == Integer.MAX_VALUE) {
                return true;
            }
            return countWornArmorNamespaceForPart(
                    context,
                    namespace,
                    part
            ) + countPhantomArmorPartNamespace(
                    context,
                    namespace,
                    part,
                    absoluteSlot,
                    true
            ) < limit;
        }
        int limit = rules.phantomEquipmentModLimit(
                namespace,
                kind
        );
        // With an unlimited mod limit no counts are needed. Otherwise worn armor, held weapons and
        // earlier counted entries must stay strictly below the limit.
        return limit == Integer.MAX_VALUE ||
                countWornArmorForScope(
                        context,
                        kind,
                        namespace
                ) + countHeldWeaponNamespace(
                        context,
                        kind,
                        namespace
                ) + countPhantomNamespace(
                        context,
                        kind,
                        namespace,
                        absoluteSlot,
                        true
                ) < limit;
    }

    private static boolean countsTowardNamespaceLimit(
            EvaluationContext context,
            int absoluteSlot,
            ItemStack stack,
            String namespace
    ) {
        PhantomEquipmentKind kind = kindForSlot(absoluteSlot);
        PhantomEquipmentRules rules = context.rules();
        // The kind comes from the stored slot, not from the candidate, so a sword slot never
        // counts toward an armor namespace limit. The namespace comparison sits between the
        // capacity and allow-list checks.
        return !stack.isEmpty() && rules.enabled(kind)
                && context.hasCore(kind)
                && isWithinConfiguredSlotLimit(context, kind, absoluteSlot)
                && namespace.equals(PhantomEquipmentIdentityResolver.namespace(stack))
                && isAllowedPhantomEquipmentItem(context, kind, stack)
                && isValidForKind(context.player(), rules, kind, absoluteSlot, stack, false);
    }

    private static boolean countsTowardExactItem(
            EvaluationContext context,
            int absoluteSlot,
            ItemStack stack,
            Item item
    ) {
        PhantomEquipmentKind kind = kindForSlot(absoluteSlot);
        PhantomEquipmentRules rules = context.rules();
        // Matches by Item identity, so two stacks of the same item with different components both
        // count as copies.
        return kind == PhantomEquipmentKind.ARMOR && !stack.isEmpty()
                && stack.getItem() == item && rules.enabled(kind)
                && context.hasCore(kind)
                && isWithinConfiguredSlotLimit(context, kind, absoluteSlot)
                && isAllowedPhantomEquipmentItem(context, kind, stack)
                && isValidForKind(context.player(), rules, kind, absoluteSlot, stack, false);
    }

    private static boolean countsTowardItemLimit(
            EvaluationContext context,
            int absoluteSlot,
            ItemStack stack,
            String selector
    ) {
        PhantomEquipmentKind kind = kindForSlot(absoluteSlot);
        PhantomEquipmentRules rules = context.rules();
        // Same gates as countsTowardNamespaceLimit, with the namespace test replaced by the
        // normalized selector match.
        return !stack.isEmpty() && rules.enabled(kind)
                && context.hasCore(kind)
                && isWithinConfiguredSlotLimit(context, kind, absoluteSlot)
                && PhantomEquipmentRuleSelectors.matchesNormalized(stack, selector)
                && isAllowedPhantomEquipmentItem(context, kind, stack)
                && isValidForKind(context.player(), rules, kind, absoluteSlot, stack, false);
    }

    private static boolean countsTowardEffectivePrefix(
            EvaluationContext context,
            int absoluteSlot,
            ItemStack stack
    ) {
        // The namespace-independent gate that the prefix index build and
        // preservesSanctionedArmorClassification use to decide whether an entry takes part in
        // counting at all.
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        PhantomEquipmentKind kind = kindForSlot(absoluteSlot);
        PhantomEquipmentRules rules = context.rules();
        return rules.enabled(kind)
                && context.hasCore(kind)
                && isWithinConfiguredSlotLimit(context, kind, absoluteSlot)
                && isAllowedPhantomEquipmentItem(context, kind, stack)
                && isValidForKind(context.player(), rules, kind, absoluteSlot, stack, false);
    }

    /**
     * Whether an absolute grid slot lies within the configured family capacity.
     */
    public static boolean isWithinConfiguredSlotLimit(Player player, PhantomEquipmentKind kind, int absoluteSlot) {
        // Without a player no slot is within capacity.
        if (player == null) {
            return false;
        }
        return isWithinConfiguredSlotLimit(
                evaluationContext(player, PhantomEquipmentApi.storage(player)),
                kind,
                absoluteSlot
        );
    }

    private static boolean isWithinConfiguredSlotLimit(
            EvaluationContext context,
            PhantomEquipmentKind kind,
            int absoluteSlot
    ) {
        // Rejects a null kind and any slot outside the kind's own band, so a sword slot is never
        // within the armor capacity.
        if (kind == null || absoluteSlot < kind.start() || absoluteSlot >= kind.endExclusive()) {
            return false;
        }
        int localSlot = absoluteSlot - kind.start();
        int slotCapacity = context.slotCapacity(kind);
        // Sword and bow bands fill linearly, so the first slotCapacity local slots are usable.
        if (kind != PhantomEquipmentKind.ARMOR) {
            return localSlot < slotCapacity;
        }

        // Armor pages hold 6 sets as columns, one row per part.
        int page = localSlot / PhantomEquipmentConstants.ARMOR_PAGE_SIZE;
        int withinPage = localSlot % PhantomEquipmentConstants.ARMOR_PAGE_SIZE;
        int column = withinPage % PhantomEquipmentConstants.PAGE_COLUMNS;
        // Armor capacity is measured in whole sets, one column across all rows, and sets are
        // numbered column by column across pages. With hypothetical values of 4 rows, 6 columns
        // and a capacity of 32, there are 8 sets. A slot in column 1 of page 1 is set 1 * 6 + 1 =
        // 7 < 8 and usable, while column 2 of page 1 is set 8 and is not.
        int armorSets = slotCapacity / PhantomEquipmentConstants.ARMOR_ROWS;
        return page * PhantomEquipmentConstants.PAGE_COLUMNS + column < armorSets;
    }

    /**
     * Returns 1 when a held main- or off-hand weapon of the same kind and namespace counts toward a
     * finite mod limit, otherwise 0.
     */
    private static int countHeldWeaponNamespace(EvaluationContext context, PhantomEquipmentKind kind, String namespace) {
        // Armor never counts held weapons. Held weapons also contribute nothing when the rules do
        // not count them for this kind or when the mod limit is unlimited.
        PhantomEquipmentRules rules = context.rules();
        Player player = context.player();
        if (player == null || kind == PhantomEquipmentKind.ARMOR
                || !rules.countHeldWeaponTowardLimit(kind)
                || rules.phantomEquipmentModLimit(namespace, kind) == Integer.MAX_VALUE) {
            return 0;
        }
        return isMatchingHeldWeapon(rules, kind, namespace, context.mainHand())
                || isMatchingHeldWeapon(rules, kind, namespace, context.offHand()) ? 1 : 0;
    }

    private static boolean heldWeaponBlocksEntry(
            EvaluationContext context,
            PhantomEquipmentKind kind,
            int absoluteSlot,
            ItemStack stack
    ) {
        // True only when the held weapon alone pushes the count to the limit, that is, when the
        // count without it is below the limit and the count with it reaches the limit.
        PhantomEquipmentRules rules = context.rules();
        String namespace = PhantomEquipmentIdentityResolver.namespace(stack);
        int heldCount = countHeldWeaponNamespace(context, kind, namespace);
        if (heldCount <= 0) {
            return false;
        }
        int limit = rules.phantomEquipmentModLimit(namespace, kind);
        if (limit == Integer.MAX_VALUE) {
            return false;
        }
        // Counts worn armor plus earlier stored entries, which is the same total
        // withinEffectiveLimit uses but without the held weapon.
        int countWithoutHeld = countWornArmorForScope(
                context,
                kind,
                namespace
        ) + countPhantomNamespace(
                context,
                kind,
                namespace,
                absoluteSlot,
                true
        );
        return countWithoutHeld < limit && countWithoutHeld + heldCount >= limit;
    }

    private static boolean isMatchingHeldWeapon(
            PhantomEquipmentRules rules,
            PhantomEquipmentKind kind,
            String namespace,
            ItemStack stack
    ) {
        // A hand item counts only if it is from the same namespace and would itself be accepted in
        // a slot of this kind.
        if (stack.isEmpty() || !namespace.equals(
                PhantomEquipmentIdentityResolver.namespace(stack))) {
            return false;
        }
        return switch (kind) {
            case SWORD -> isSword(rules, stack);
            case BOW -> isBow(stack);
            case ARMOR -> false;
        };
    }

    private static int countWornArmorForScope(EvaluationContext context,
                                              PhantomEquipmentKind candidateKind,
                                              String namespace) {
        PhantomEquipmentRules rules = context.rules();
        // Worn armor affects only armor quotas and only when the rules enable worn counting. Sword
        // and bow scopes always get 0.
        if (!rules.countWornArmorTowardLimit() || candidateKind != PhantomEquipmentKind.ARMOR) {
            return 0;
        }
        return countRawArmorNamespace(
                context,
                namespace
        );
    }

    private static int countWornArmorNamespaceForPart(
            EvaluationContext context,
            String namespace,
            PhantomEquipmentPart part
    ) {
        PhantomEquipmentRules rules = context.rules();
        Player player = context.player();
        // Looks only at the single worn piece in the given part's slot, so the result is 0 or 1.
        if (player == null || !rules.countWornArmorTowardLimit()) {
            return 0;
        }
        // Reads the worn stack from the context's snapshot, not from the live player.
        ItemStack stack = context.wornArmor(part);
        return !stack.isEmpty() && namespace.equals(PhantomEquipmentIdentityResolver.namespace(stack)) ? 1 : 0;
    }

    private static int countWornArmorForSelector(
            EvaluationContext context,
            String selector
    ) {
        PhantomEquipmentRules rules = context.rules();
        // Every worn armor piece whose stack matches the selector counts, at most one per part.
        if (!rules.countWornArmorTowardLimit()) {
            return 0;
        }
        int count = 0;
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            ItemStack stack = context.wornArmor(part);
            if (!stack.isEmpty() && PhantomEquipmentRuleSelectors.matchesNormalized(stack, selector)) {
                count++;
            }
        }
        return count;
    }

    private static int countWornArmorItem(EvaluationContext context, Item item) {
        PhantomEquipmentRules rules = context.rules();
        // Counts worn pieces whose Item is identical to the given one.
        if (!rules.countWornArmorTowardLimit()) {
            return 0;
        }
        int count = 0;
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            ItemStack stack = context.wornArmor(part);
            if (!stack.isEmpty() && stack.getItem() == item) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does not check countWornArmorTowardLimit itself; its only caller, countWornArmorForScope,
     * checks it first.
     */
    private static int countRawArmorNamespace(EvaluationContext context, String namespace) {
        Player player = context.player();
        if (player == null) {
            return 0;
        }
        int count = 0;
        for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
            ItemStack stack = context.wornArmor(part);
            if (!stack.isEmpty() && namespace.equals(PhantomEquipmentIdentityResolver.namespace(stack))) {
                count++;
            }
        }
        return count;
    }

    private static boolean isArmorForPart(
            Player player,
            ItemStack stack,
            PhantomEquipmentPart part,
            boolean requireCanEquip
    ) {
        // The order matters: the part's tag wins first, then the player-free ArmorItem fallback,
        // then the player's own slot mapping.
        if (part == null || stack == null || stack.isEmpty()) {
            return false;
        }
        // The part's valid tag grants armor semantics regardless of the vanilla equipment slot.
        if (stack.is(part.validTag())) {
            return true;
        }
        // Without a player, fall back to the ArmorItem's declared equipment slot.
        if (player == null) {
            return stack.getItem() instanceof ArmorItem armor
                    && armor.getEquipmentSlot() == part.equipmentSlot();
        }
        // Asks the player which slot the item belongs in, which also covers non-ArmorItem
        // wearables that declare an equipment slot.
        if (player.getEquipmentSlotForItem(stack) != part.equipmentSlot()) {
            return false;
        }
        // When requireCanEquip is true, the stack must also accept being equipped in that slot by
        // this player.
        return !requireCanEquip || stack.canEquip(part.equipmentSlot(), player);
    }

    private static boolean isSword(PhantomEquipmentRules rules, ItemStack stack) {
        // Any single signal qualifies. If the rules allow any item in sword slots, every stack
        // counts as a sword.
        return rules.allowAnyItemInPhantomSwordSlots()
                || stack.getItem() instanceof SwordItem
                || stack.is(ItemTags.SWORDS)
                || stack.is(PhantomEquipmentConstants.PHANTOM_VALID_SWORDS)
                || stack.canPerformAction(ItemAbilities.SWORD_DIG);
    }

    public static boolean isBow(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Item item = stack.getItem();
        // Projectile weapons and tagged items are accepted without inspecting the use animation.
        if (item instanceof ProjectileWeaponItem
                || stack.is(PhantomEquipmentConstants.PHANTOM_VALID_BOWS)) {
            return true;
        }
        UseAnim animation;
        // getUseAnimation runs item code, so a failure there is treated as "not a bow" instead of
        // being passed on.
        try {
            animation = stack.getUseAnimation();
        } catch (RuntimeException | LinkageError exception) {
            // A malformed or unusually linked item must not crash validation.
            return false;
        }
        // Passes false for the tag flag because the tag was already checked above.
        return hasSupportedBowEvidence(item.getClass(), animation, false);
    }

    static boolean hasSupportedBowEvidence(
            Class<?> itemType,
            UseAnim animation,
            boolean explicitlyTagged
    ) {
        // Accept tagged items, projectile weapons, and custom bows with a BOW/CROSSBOW animation
        // that override both use and releaseUsing.
        return explicitlyTagged
                || itemType != null && ProjectileWeaponItem.class.isAssignableFrom(itemType)
                || hasStandardReleaseLifecycle(itemType, animation);
    }

    /**
     * Requires a BOW or CROSSBOW animation together with overrides of both use and releaseUsing.
     * An item with a bow animation that inherits either method from Item is rejected.
     */
    static boolean hasStandardReleaseLifecycle(Class<?> itemType, UseAnim animation) {
        return itemType != null
                && (animation == UseAnim.BOW || animation == UseAnim.CROSSBOW)
                && STANDARD_RELEASE_LIFECYCLE.get(itemType);
    }

    // The reflective lifecycle-method check is cached per concrete item class.
    private static final ClassValue<Boolean> STANDARD_RELEASE_LIFECYCLE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> itemType) {
            // Runs once per concrete item class, and the Boolean is then reused for every later
            // stack of that class.
            return overridesItemMethod(itemType, "use", Level.class, Player.class, InteractionHand.class)
                    && overridesItemMethod(itemType, "releaseUsing", ItemStack.class, Level.class, LivingEntity.class, int.class);
        }
    };

    private static boolean overridesItemMethod(
            Class<?> itemType,
            String name,
            Class<?>... parameterTypes
    ) {
        // Only Item subclasses are inspected; null or unrelated classes never count as overriding.
        if (itemType == null || !Item.class.isAssignableFrom(itemType)) {
            return false;
        }
        try {
            // getMethod resolves the public method, inherited ones included. If the resolved
            // declaring class is still Item, the subclass did not override it. Lookup or linkage
            // failures count as not overriding.
            return itemType.getMethod(name, parameterTypes).getDeclaringClass() != Item.class;
        } catch (ReflectiveOperationException | LinkageError exception) {
            return false;
        }
    }

    /** Build one consistent rule/core/storage view for a series of evaluations. */
    public static EvaluationContext evaluationContext(
            Player player,
            PhantomEquipmentStorage storage
    ) {
        // The player may be null; only the storage is mandatory.
        if (storage == null) {
            throw new IllegalArgumentException("Phantom Equipment storage is required");
        }
        // Rules and core state are resolved once, up front, so every check made through this
        // context sees the same values.
        PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRulesView(player);
        PhantomEquipmentCuriosHelper.CoreState cores =
                PhantomEquipmentCuriosHelper.coreState(player);
        return new EvaluationContext(player, storage, rules, cores);
    }

    /**
     * Holds a snapshot of one evaluation environment. Its only mutable state is the sanctioned
     * storage revision and the cached prefix index with its build counters.
     */
    public static final class EvaluationContext {
        private final Player player;
        private final PhantomEquipmentStorage storage;
        private final PhantomEquipmentRules rules;
        private final String rulesFingerprint;
        private final PhantomEquipmentCuriosHelper.CoreState cores;
        private final int armorCapacity;
        private final int swordCapacity;
        private final int bowCapacity;
        private final ItemStack head;
        private final ItemStack chest;
        private final ItemStack legs;
        private final ItemStack feet;
        private final ItemStack mainHand;
        private final ItemStack offHand;
        private final PhantomEquipmentStackNetworkBudget.StorageBudgetSnapshot
                storageNetworkBudget;
        private final boolean useEffectivenessPrefixIndex;
        /**
         * Rebuilt whenever the storage revision differs from cachedPrefixStorageRevision.
         */
        private EffectivenessPrefixIndex cachedEffectivenessPrefixIndex;
        /**
         * The storage revision this context has approved. It starts at the revision seen on
         * construction and is advanced only by acceptSanctionedStorageRevision.
         */
        private long sanctionedStorageRevision;
        private long cachedPrefixStorageRevision = Long.MIN_VALUE;
        /**
         * These two counters accumulate index rebuilds and the occupied slots visited while
         * building, across the context's lifetime.
         */
        private int effectivenessPrefixBuildCount;
        private int effectivenessPrefixVisitedSlots;

        EvaluationContext(
                Player player,
                PhantomEquipmentStorage storage,
                PhantomEquipmentRules rules,
                PhantomEquipmentCuriosHelper.CoreState cores
        ) {
            // The prefix index is enabled by default. The five-argument constructor can turn it
            // off, which forces plain scans.
            this(player, storage, rules, cores, true);
        }

        EvaluationContext(
                Player player,
                PhantomEquipmentStorage storage,
                PhantomEquipmentRules rules,
                PhantomEquipmentCuriosHelper.CoreState cores,
                boolean useEffectivenessPrefixIndex
        ) {
            this.player = player;
            this.storage = storage;
            this.rules = rules;
            // The rules fingerprint is stored so that later rule changes can be detected by
            // matchesSanctionedMutationEnvironment.
            this.rulesFingerprint = rules.fingerprint();
            this.cores = cores;
            this.sanctionedStorageRevision = storage.revision();
            this.useEffectivenessPrefixIndex = useEffectivenessPrefixIndex;
            // The capacities of all three kinds are computed once from the snapshotted rules and
            // cores.
            this.armorCapacity = PhantomEquipmentCuriosHelper.slotCapacity(
                    rules,
                    cores,
                    PhantomEquipmentKind.ARMOR
            );
            this.swordCapacity = PhantomEquipmentCuriosHelper.slotCapacity(
                    rules,
                    cores,
                    PhantomEquipmentKind.SWORD
            );
            this.bowCapacity = PhantomEquipmentCuriosHelper.slotCapacity(
                    rules,
                    cores,
                    PhantomEquipmentKind.BOW
            );
            // Only server players get a budget snapshot. A null budget makes every budget check in
            // this class pass.
            this.storageNetworkBudget = player instanceof ServerPlayer serverPlayer
                    ? PhantomEquipmentStackNetworkBudget.storageBudget(serverPlayer, storage)
                    : null;
            // A null player means no worn armor and no held items, so every worn and held count
            // comes out 0.
            if (player == null) {
                this.head = ItemStack.EMPTY;
                this.chest = ItemStack.EMPTY;
                this.legs = ItemStack.EMPTY;
                this.feet = ItemStack.EMPTY;
                this.mainHand = ItemStack.EMPTY;
                this.offHand = ItemStack.EMPTY;
            } else {
                // Worn and held stacks are copied, so later changes to the live inventory cannot
                // alter this snapshot.
                this.head = snapshotStack(PhantomEquipmentVirtualEquipment.rawArmorStack(
                        player,
                        EquipmentSlot.HEAD
                ));
                this.chest = snapshotStack(PhantomEquipmentVirtualEquipment.rawArmorStack(
                        player,
                        EquipmentSlot.CHEST
                ));
                this.legs = snapshotStack(PhantomEquipmentVirtualEquipment.rawArmorStack(
                        player,
                        EquipmentSlot.LEGS
                ));
                this.feet = snapshotStack(PhantomEquipmentVirtualEquipment.rawArmorStack(
                        player,
                        EquipmentSlot.FEET
                ));
                this.mainHand = snapshotStack(player.getInventory().getSelected());
                // An empty offhand list is guarded before taking its first element.
                this.offHand = player.getInventory().offhand.isEmpty()
                        ? ItemStack.EMPTY
                        : snapshotStack(player.getInventory().offhand.getFirst());
            }
        }

        public Player player() {
            return player;
        }

        public PhantomEquipmentStorage storage() {
            return storage;
        }

        public PhantomEquipmentRules rules() {
            return rules;
        }

        public boolean hasCore(PhantomEquipmentKind kind) {
            // Core presence is re-derived on each call from the snapshotted rules and cores rather
            // than being stored as booleans.
            return PhantomEquipmentCuriosHelper.hasCore(
                    rules,
                    cores,
                    kind
            );
        }

        public int slotCapacity(PhantomEquipmentKind kind) {
            return switch (kind) {
                case ARMOR -> armorCapacity;
                case SWORD -> swordCapacity;
                case BOW -> bowCapacity;
            };
        }

        /**
         * Whether a sanctioned mutation session may start: the storage is still at the sanctioned
         * revision and the network budget accepted every slot.
         */
        boolean canStartSanctionedMutationSession() {
            // Fails once the storage has moved past the sanctioned revision, or when the budget
            // snapshot did not accept every slot.
            return storage.revision() == sanctionedStorageRevision
                    && (storageNetworkBudget == null || storageNetworkBudget.isFullyAccepted());
        }

        /**
         * Whether the current effective rules, cores, worn armor and held items still equal the
         * snapshot taken when this context was built.
         */
        boolean matchesSanctionedMutationEnvironment() {
            // Without a player, only the rules can have changed, so only the fingerprint is
            // compared.
            if (player == null) {
                return rulesFingerprint.equals(PhantomEquipmentConfig.effectiveRulesView(player).fingerprint());
            }
            return matchesSanctionedMutationEnvironment(
                    PhantomEquipmentConfig.effectiveRulesView(player).fingerprint(),
                    PhantomEquipmentCuriosHelper.coreState(player),
                    PhantomEquipmentVirtualEquipment.rawArmorStack(player, EquipmentSlot.HEAD),
                    PhantomEquipmentVirtualEquipment.rawArmorStack(player, EquipmentSlot.CHEST),
                    PhantomEquipmentVirtualEquipment.rawArmorStack(player, EquipmentSlot.LEGS),
                    PhantomEquipmentVirtualEquipment.rawArmorStack(player, EquipmentSlot.FEET),
                    player.getInventory().getSelected(),
                    player.getInventory().offhand.isEmpty()
                            ? ItemStack.EMPTY
                            : player.getInventory().offhand.getFirst()
            );
        }

        boolean matchesSanctionedMutationEnvironment(
                String currentRulesFingerprint,
                PhantomEquipmentCuriosHelper.CoreState currentCores,
                ItemStack currentHead,
                ItemStack currentChest,
                ItemStack currentLegs,
                ItemStack currentFeet,
                ItemStack currentMainHand,
                ItemStack currentOffHand
        ) {
            // ItemStack.matches compares item, count and components, so even a changed durability
            // on a worn piece breaks the match.
            return rulesFingerprint.equals(currentRulesFingerprint)
                    && cores.equals(currentCores)
                    && ItemStack.matches(head, currentHead)
                    && ItemStack.matches(chest, currentChest)
                    && ItemStack.matches(legs, currentLegs)
                    && ItemStack.matches(feet, currentFeet)
                    && ItemStack.matches(mainHand, currentMainHand)
                    && ItemStack.matches(offHand, currentOffHand);
        }

        /**
         * Whether replacing an armor stack with one of the same item, count, namespace and armor
         * classification keeps both effective in the given slot.
         */
        boolean preservesSanctionedArmorClassification(int absoluteSlot, ItemStack expected, ItemStack replacement) {
            // The replacement must keep the item, count, namespace, the set of armor parts it fits
            // and its prefix-gate outcome. Any difference could shift the counts of later slots.
            if (expected == null || expected.isEmpty() || replacement == null || replacement.isEmpty()
                    || expected.getItem() != replacement.getItem()
                    || expected.getCount() != replacement.getCount()
                    || kindForSlot(absoluteSlot) != PhantomEquipmentKind.ARMOR
                    || !PhantomEquipmentIdentityResolver.namespace(expected).equals(PhantomEquipmentIdentityResolver.namespace(replacement))
                    || armorValidityMask(expected) != armorValidityMask(replacement)
                    || countsTowardEffectivePrefix(this, absoluteSlot, expected) != countsTowardEffectivePrefix(this, absoluteSlot, replacement)) {
                return false;
            }
            // Beyond keeping the classification, both the old and the new stack must be effective
            // in this slot.
            return canRemainEffective(this, absoluteSlot, expected)
                    && canRemainEffective(this, absoluteSlot, replacement);
        }

        boolean acceptSanctionedStorageRevision(long expectedRevision, long replacementRevision) {
            // Accepts exactly one storage step, from expectedRevision to expectedRevision + 1, and
            // only if the storage is now at that new revision.
            if (sanctionedStorageRevision != expectedRevision || storage.revision() != replacementRevision
                    || replacementRevision != expectedRevision + 1L) {
                return false;
            }
            // A cached index built for the expected revision is relabeled with the new revision,
            // so it is reused without a rebuild. An index from any other revision refuses the
            // step.
            if (cachedEffectivenessPrefixIndex != null) {
                if (cachedPrefixStorageRevision != expectedRevision) {
                    return false;
                }
                cachedPrefixStorageRevision = replacementRevision;
            }
            sanctionedStorageRevision = replacementRevision;
            return true;
        }

        long sanctionedStorageRevision() {
            return sanctionedStorageRevision;
        }

        public boolean canAdmitStorageMutation(int absoluteSlot, ItemStack candidate) {
            // Non-server players and contexts without a budget snapshot admit every replacement.
            if (!(player instanceof ServerPlayer serverPlayer) || storageNetworkBudget == null) {
                return true;
            }
            return storageNetworkBudget.canAdmitReplacement(serverPlayer, storage, absoluteSlot, candidate);
        }

        private boolean isWithinNetworkBudget(int absoluteSlot) {
            // A missing budget accepts every slot.
            return storageNetworkBudget == null || storageNetworkBudget.isSlotAccepted(absoluteSlot);
        }

        private ItemStack wornArmor(PhantomEquipmentPart part) {
            // Reads the constructor's snapshot. It never reads the live player.
            return switch (part) {
                case HEAD -> head;
                case CHEST -> chest;
                case LEGS -> legs;
                case FEET -> feet;
            };
        }

        private ItemStack mainHand() {
            return mainHand;
        }

        private ItemStack offHand() {
            return offHand;
        }

        private boolean usesEffectivenessPrefixIndex() {
            return useEffectivenessPrefixIndex;
        }

        private EffectivenessPrefixIndex effectivenessPrefixIndex() {
            // Builds the index lazily on first use and rebuilds it only when the storage revision
            // changes.
            EffectivenessPrefixIndex current = cachedEffectivenessPrefixIndex;
            long currentStorageRevision = storage.revision();
            if (current == null || cachedPrefixStorageRevision != currentStorageRevision) {
                current = EffectivenessPrefixIndex.build(this);
                cachedEffectivenessPrefixIndex = current;
                cachedPrefixStorageRevision = currentStorageRevision;
                // Rebuild statistics only; lookups never read them.
                effectivenessPrefixBuildCount++;
                effectivenessPrefixVisitedSlots += current.visitedSlots();
            }
            return current;
        }

        int effectivenessPrefixBuildCountForTests() {
            return effectivenessPrefixBuildCount;
        }

        int effectivenessPrefixVisitedSlotsForTests() {
            return effectivenessPrefixVisitedSlots;
        }

        private int armorValidityMask(ItemStack stack) {
            // Sets one bit per part the stack fits, at the index of that part's equipment slot.
            // Two stacks with the same mask fit exactly the same rows.
            int mask = 0;
            for (PhantomEquipmentPart part : PhantomEquipmentPart.all()) {
                if (isArmorForPart(player, stack, part, false)) {
                    mask |= 1 << part.equipmentSlot().getIndex();
                }
            }
            return mask;
        }

        private static ItemStack snapshotStack(ItemStack stack) {
            // Null and empty stacks both become the shared EMPTY stack; everything else is copied.
            return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
        }
    }

    /**
     * Occupied-slot index for one storage revision, built from the slots accepted by
     * {@link #countsTowardEffectivePrefix}, so prefix counts become binary searches.
     */
    private static final class EffectivenessPrefixIndex {
        /**
         * All slot lists are in ascending order, because build visits occupied slots in increasing
         * order and only appends. countBefore depends on that order.
         */
        private final int visitedSlots;
        private final Map<KindNamespaceKey, List<Integer>> namespaceSlots;
        private final Map<ArmorPartNamespaceKey, List<Integer>> armorPartNamespaceSlots;
        private final Map<Item, List<Integer>> armorItemSlots;
        private final List<Integer> preSelectorSlots;
        private final Map<ResourceLocation, List<Integer>> exactSelectorSlots;
        private final List<PreSelectorEntry> preSelectorEntries;
        /**
         * The one mutable part of the index: a cache of wildcard and tag selector results, filled
         * on first use of each selector.
         */
        private final Map<String, List<Integer>> compiledSelectorSlots = new HashMap<>();

        private EffectivenessPrefixIndex(
                int visitedSlots,
                Map<KindNamespaceKey, List<Integer>> namespaceSlots,
                Map<ArmorPartNamespaceKey, List<Integer>> armorPartNamespaceSlots,
                Map<Item, List<Integer>> armorItemSlots,
                List<Integer> preSelectorSlots,
                Map<ResourceLocation, List<Integer>> exactSelectorSlots,
                List<PreSelectorEntry> preSelectorEntries
        ) {
            this.visitedSlots = visitedSlots;
            this.namespaceSlots = namespaceSlots;
            this.armorPartNamespaceSlots = armorPartNamespaceSlots;
            this.armorItemSlots = armorItemSlots;
            this.preSelectorSlots = preSelectorSlots;
            this.exactSelectorSlots = exactSelectorSlots;
            this.preSelectorEntries = preSelectorEntries;
        }

        /**
         * A single pass over the occupied slots in increasing order. Each accepted slot is judged
         * against the entries already added, which reproduces the earlier-only counts of the scan
         * methods.
         */
        private static EffectivenessPrefixIndex build(EvaluationContext context) {
            Map<KindNamespaceKey, List<Integer>> namespaceSlots = new HashMap<>();
            Map<ArmorPartNamespaceKey, List<Integer>> armorPartNamespaceSlots = new HashMap<>();
            Map<Item, List<Integer>> armorItemSlots = new HashMap<>();
            List<Integer> preSelectorSlots = new ArrayList<>();
            Map<ResourceLocation, List<Integer>> exactSelectorSlots = new HashMap<>();
            List<PreSelectorEntry> preSelectorEntries = new ArrayList<>();
            PhantomEquipmentStorage storage = context.storage();
            PhantomEquipmentRules rules = context.rules();
            int visitedSlots = 0;
            for (int absoluteSlot = storage.nextOccupiedSlot(0, storage.getSlots());
                    absoluteSlot >= 0;
                    absoluteSlot = storage.nextOccupiedSlot(absoluteSlot + 1, storage.getSlots())) {
                visitedSlots++;
                ItemStack stack = storage.getStackInSlot(absoluteSlot);
                // Entries that fail the non-quota gates are left out of every list, matching the
                // counts-toward predicates.
                if (!countsTowardEffectivePrefix(context, absoluteSlot, stack)) {
                    continue;
                }
                PhantomEquipmentKind kind = kindForSlot(absoluteSlot);
                String namespace = PhantomEquipmentIdentityResolver.namespace(stack);
                KindNamespaceKey namespaceKey = new KindNamespaceKey(kind, namespace);
                PhantomEquipmentPart part = kind == PhantomEquipmentKind.ARMOR
                        ? armorPartForSlot(absoluteSlot) : null;
                ArmorPartNamespaceKey partNamespaceKey = part == null ? null
                        : new ArmorPartNamespaceKey(namespace, part);
                int modLimit = rules.phantomEquipmentModLimit(namespace, kind);
                boolean modEligible;
                // prior is the number of earlier accepted entries with the same key, which is
                // exactly what countPhantomArmorPartNamespace or countPhantomNamespace returns in
                // prefix mode. This makes modEligible equal to withinModEffectiveLimitOnly for
                // this slot.
                if (kind == PhantomEquipmentKind.ARMOR
                        && rules.usesArmorSetLimit(namespace)) {
                    int prior = listSize(armorPartNamespaceSlots.get(partNamespaceKey));
                    modEligible = modLimit == Integer.MAX_VALUE
                            || countWornArmorNamespaceForPart(
                                    context,
                                    namespace,
                                    part
                            ) + prior < modLimit;
                } else {
                    int prior = listSize(namespaceSlots.get(namespaceKey));
                    modEligible = modLimit == Integer.MAX_VALUE
                            || countWornArmorForScope(
                                    context,
                                    kind,
                                    namespace
                            ) + countHeldWeaponNamespace(
                                    context,
                                    kind,
                                    namespace
                            ) + prior < modLimit;
                }
                // Adds the unique-item stage, which counts only earlier armor copies that were
                // mod-eligible, mirroring withinPreSelectorEffectiveLimits.
                boolean uniqueEligible = modEligible
                        && (kind != PhantomEquipmentKind.ARMOR
                                || !usesUniqueArmorItems(rules, stack)
                                || countWornArmorItem(
                                        context,
                                        stack.getItem()
                                ) + listSize(armorItemSlots.get(stack.getItem())) < 1);

                // Namespace lists take every accepted slot whatever its eligibility, because
                // countsTowardNamespaceLimit ignores quotas.
                addSlot(namespaceSlots, namespaceKey, absoluteSlot);
                if (partNamespaceKey != null) {
                    addSlot(armorPartNamespaceSlots, partNamespaceKey, absoluteSlot);
                }
                // The item lists hold only mod-eligible armor, matching the filter
                // countPhantomArmorItem applies in prefix mode.
                if (modEligible && kind == PhantomEquipmentKind.ARMOR) {
                    addSlot(armorItemSlots, stack.getItem(), absoluteSlot);
                }
                // Only entries that clear both pre-selector stages can count toward selectors,
                // whether exact, "*" or compiled.
                if (uniqueEligible) {
                    preSelectorSlots.add(absoluteSlot);
                    // Unregistered items get no exact-id entry, but they are still available to
                    // wildcard and tag selectors through preSelectorEntries.
                    ResourceLocation itemId = BuiltInRegistries.ITEM
                            .getKey(stack.getItem());
                    if (itemId != null) {
                        addSlot(exactSelectorSlots, itemId, absoluteSlot);
                    }
                    preSelectorEntries.add(new PreSelectorEntry(absoluteSlot, stack));
                }
            }
            // The lists and maps are frozen, so later lookups cannot change what the build
            // recorded.
            return new EffectivenessPrefixIndex(
                    visitedSlots,
                    freezeSlotMap(namespaceSlots),
                    freezeSlotMap(armorPartNamespaceSlots),
                    freezeSlotMap(armorItemSlots),
                    List.copyOf(preSelectorSlots),
                    freezeSlotMap(exactSelectorSlots),
                    List.copyOf(preSelectorEntries)
            );
        }

        private int visitedSlots() {
            return visitedSlots;
        }

        private int namespaceBefore(PhantomEquipmentKind kind, String namespace, int referenceSlot) {
            return countBefore(
                    namespaceSlots.get(new KindNamespaceKey(
                            kind,
                            namespace
                    )),
                    referenceSlot
            );
        }

        private int armorPartNamespaceBefore(String namespace, PhantomEquipmentPart part, int referenceSlot) {
            return countBefore(
                    armorPartNamespaceSlots.get(new ArmorPartNamespaceKey(
                            namespace,
                            part
                    )),
                    referenceSlot
            );
        }

        private int armorItemBefore(Item item, int referenceSlot) {
            return countBefore(armorItemSlots.get(item), referenceSlot);
        }

        private int selectorBefore(String selector, int referenceSlot) {
            // An empty or null selector matches nothing.
            if (selector == null || selector.isEmpty()) {
                return 0;
            }
            // "*" matches every entry that cleared the pre-selector stages.
            if ("*".equals(selector)) {
                return countBefore(preSelectorSlots, referenceSlot);
            }
            ResourceLocation exactId = exactSelectorId(selector);
            if (exactId != null) {
                return countBefore(exactSelectorSlots.get(exactId), referenceSlot);
            }
            // Wildcard and tag selectors are resolved by one scan of the pre-selector entries and
            // then cached for the rest of this index's revision.
            List<Integer> matchingSlots = compiledSelectorSlots.computeIfAbsent(
                    selector,
                    this::compileSelectorSlots
            );
            return countBefore(matchingSlots, referenceSlot);
        }

        private List<Integer> compileSelectorSlots(String selector) {
            List<Integer> result = new ArrayList<>();
            for (PreSelectorEntry entry : preSelectorEntries) {
                if (PhantomEquipmentRuleSelectors.matchesNormalized(entry.stack(), selector)) {
                    result.add(entry.absoluteSlot());
                }
            }
            return List.copyOf(result);
        }

        private static ResourceLocation exactSelectorId(String selector) {
            // Tag selectors and selectors containing a wildcard are not exact ids. tryParse
            // returns null for strings that are not valid ids, which also sends them down the
            // compiled path.
            if (selector.startsWith("#") || selector.indexOf('*') >= 0) {
                return null;
            }
            return ResourceLocation.tryParse(selector);
        }

        /**
         * A lower-bound binary search that returns how many sorted entries are below
         * referenceSlot. For [3, 7, 12] with a reference of 7: the middle index 1 holds 7, which
         * is not below 7, so high becomes 1; index 0 holds 3, which is below 7, so low becomes 1;
         * the result is 1.
         */
        private static int countBefore(List<Integer> slots, int referenceSlot) {
            if (slots == null || slots.isEmpty()) {
                return 0;
            }
            int low = 0;
            int high = slots.size();
            while (low < high) {
                // The unsigned shift keeps the midpoint correct even if low + high overflows int.
                int middle = (low + high) >>> 1;
                if (slots.get(middle) < referenceSlot) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return low;
        }

        /**
         * Treats a missing map entry as an empty list.
         */
        private static int listSize(List<?> values) {
            return values == null ? 0 : values.size();
        }

        private static <K> void addSlot(Map<K, List<Integer>> slotsByKey, K key, int absoluteSlot) {
            slotsByKey.computeIfAbsent(key, ignored -> new ArrayList<>()).add(absoluteSlot);
        }

        /**
         * Copies each list and then the map, so the finished index holds only immutable
         * collections.
         */
        private static <K> Map<K, List<Integer>> freezeSlotMap(Map<K, List<Integer>> mutable) {
            Map<K, List<Integer>> result = new HashMap<>(mutable.size());
            mutable.forEach((key, slots) -> result.put(key, List.copyOf(slots)));
            return Map.copyOf(result);
        }
    }

    /**
     * A record key, so equal kind and namespace pairs find the same map entry.
     */
    private record KindNamespaceKey(PhantomEquipmentKind kind, String namespace) {}

    private record ArmorPartNamespaceKey(String namespace, PhantomEquipmentPart part) {}

    private record PreSelectorEntry(int absoluteSlot, ItemStack stack) {}

    /**
     * The outcome of evaluateEffectiveness: whether the slot is active and the first check that
     * decided it.
     */
    public record Effectiveness(boolean active, EffectivenessReason reason) {}

    /**
     * ACTIVE and SERVER_INACTIVE come from the client bridge or from passing every check. The
     * other values name the first failing check in evaluateEffectiveness.
     */
    public enum EffectivenessReason {
        ACTIVE,
        EMPTY,
        FAMILY_DISABLED,
        OUTSIDE_CAPACITY,
        NO_CORE,
        NETWORK_QUARANTINED,
        SERVER_INACTIVE,
        ITEM_NOT_ALLOWED,
        WRONG_SLOT,
        HELD_WEAPON_CONFLICT,
        QUOTA_LIMIT
    }
}
