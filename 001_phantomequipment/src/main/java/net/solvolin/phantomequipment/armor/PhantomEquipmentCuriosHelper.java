package net.solvolin.phantomequipment.armor;

import java.util.Map;
import java.util.WeakHashMap;

import net.solvolin.phantomequipment.PhantomEquipmentConfig;
import net.solvolin.phantomequipment.config.PhantomEquipmentRules;
import net.solvolin.phantomequipment.item.PhantomEquipmentCoreItem;
import net.solvolin.phantomequipment.item.PhantomEquipmentItems;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Curios-backed lookup of equipped phantom-equipment cores.
 * <p>
 * Only the first core found per kind counts. A thread-local cache, weakly keyed by entity,
 * avoids scanning the Curios inventory more than once per entity tick.
 */
public final class PhantomEquipmentCuriosHelper {
    /**
     * Each thread keeps its own map, so the cache needs no locking. Weak keys let an entity's
     * entry be dropped once nothing else holds the entity.
     */
    private static final ThreadLocal<Map<LivingEntity, CachedCoreState>> CORE_STATE_CACHE =
            ThreadLocal.withInitial(WeakHashMap::new);

    private PhantomEquipmentCuriosHelper() {
    }

    /**
     * Whether an entity currently satisfies a slot-family gate.
     * @param wearer entity currently being queried.
     * @param kind slot family to query.
     * @return availability under the entity's effective rules.
     */
    public static boolean hasCore(LivingEntity wearer, PhantomEquipmentKind kind) {
        PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRulesView(wearer);
        return hasCore(rules, coreState(wearer), kind);
    }

    /**
     * Evaluates slot-family availability from an already resolved rules and core snapshot.
     * @param rules effective rule snapshot.
     * @param cores equipped tier state for all families.
     * @param kind slot family to query.
     * @return availability with disabled families always denied.
     */
    public static boolean hasCore(PhantomEquipmentRules rules, CoreState cores, PhantomEquipmentKind kind) {
        // Either argument null means the family counts as unavailable.
        if (rules == null || kind == null) {
            return false;
        }
        if (!rules.enabled(kind)) {
            return false;
        }
        // A family that needs no core counts as available even with no core equipped.
        if (!rules.requiresCore(kind)) {
            return true;
        }
        PhantomEquipmentTier tier = cores == null ? null : cores.tier(kind);
        // A core being equipped is not enough; the rules may still reject its tier.
        return tier != null && rules.needsCoreSlot(kind, tier);
    }

    /**
     * Whether the wearer has a family core in Curios, independent of the current rule set.
     * @param wearer entity currently being queried.
     * @param kind family to find.
     * @return {@code true} when a matching core item entry exists.
     */
    public static boolean hasEquippedCore(LivingEntity wearer, PhantomEquipmentKind kind) {
        // A null wearer gets the EMPTY snapshot and a null kind maps to a null tier, so both give
        // false.
        return coreState(wearer).tier(kind) != null;
    }

    /**
     * Returns the tier of the first equipped core of a family.
     * @param wearer entity currently being queried.
     * @param kind family to find.
     * @return matched tier, or {@code null}.
     */
    public static PhantomEquipmentTier equippedCoreTier(LivingEntity wearer, PhantomEquipmentKind kind) {
        if (wearer == null || kind == null) {
            return null;
        }
        return coreState(wearer).tier(kind);
    }

    /**
     * Produces a snapshot of the equipped core tiers and scale overrides for all families.
     * <p>
     * The result is cached per entity and tick; the cache does not keep `ItemStack` or slot references.
     *
     * @param wearer entity currently being queried.
     * @return immutable core-tier snapshot.
     */
    public static CoreState coreState(LivingEntity wearer) {
        if (wearer == null) {
            return CoreState.EMPTY;
        }
        Map<LivingEntity, CachedCoreState> cache = CORE_STATE_CACHE.get();
        CachedCoreState cached = cache.get(wearer);
        // A snapshot is reused for the whole tick it was built in. A Curios change within that
        // tick is not seen unless invalidateCoreState is called first.
        if (cached != null && cached.tickCount() == wearer.tickCount) {
            return cached.state();
        }

        PhantomEquipmentTier armor = null;
        PhantomEquipmentTier sword = null;
        PhantomEquipmentTier bow = null;
        // NaN means "no override", so the configured tier scale applies.
        double armorOverride = Double.NaN;
        double swordOverride = Double.NaN;
        double bowOverride = Double.NaN;
        ICuriosItemHandler handler = CuriosApi.getCuriosInventory(wearer).orElse(null);
        if (handler != null) {
            // The first match in findCurios order wins for each family. Later cores of the same
            // family are ignored even if they have a higher tier.
            for (SlotResult result : handler.findCurios(stack -> stack.getItem() instanceof PhantomEquipmentCoreItem)) {
                PhantomEquipmentCoreItem core = (PhantomEquipmentCoreItem) result.stack().getItem();
                switch (core.kind()) {
                    case ARMOR -> {
                        if (armor == null) {
                            armor = core.tier();
                            armorOverride = customScaleOverridePercent(result.stack(), core);
                        }
                    }
                    case SWORD -> {
                        if (sword == null) {
                            sword = core.tier();
                            swordOverride = customScaleOverridePercent(result.stack(), core);
                        }
                    }
                    case BOW -> {
                        if (bow == null) {
                            bow = core.tier();
                            bowOverride = customScaleOverridePercent(result.stack(), core);
                        }
                    }
                }
                // Stop once every family has its first core.
                if (armor != null && sword != null && bow != null) {
                    break;
                }
            }
        }
        CoreState state;
        // With no cores at all, the shared EMPTY instance is returned instead of a new record.
        if (armor == null && sword == null && bow == null) {
            state = CoreState.EMPTY;
        } else if (cached != null && cached.state().matches(
                armor, sword, bow, armorOverride, swordOverride, bowOverride)) {
            state = cached.state();
        } else {
            state = new CoreState(armor, sword, bow, armorOverride, swordOverride, bowOverride);
        }
        // The holder is updated in place rather than replaced, so a steady state allocates nothing
        // per tick.
        if (cached == null) {
            cache.put(wearer, new CachedCoreState(wearer.tickCount, state));
        } else {
            cached.update(wearer.tickCount, state);
        }
        return state;
    }

    /**
     * Drops the thread-local cached core snapshot of an entity.
     * @param wearer entity whose cached snapshot is stale.
     */
    public static void invalidateCoreState(LivingEntity wearer) {
        if (wearer == null) {
            return;
        }
        // This clears only the calling thread's cache. Another thread's entry stays until that
        // entity's tick count moves on.
        CORE_STATE_CACHE.get().remove(wearer);
    }

    /**
     * Returns the capacity for a family using current equipped cores.
     * @param wearer entity currently being queried.
     * @param kind family to evaluate.
     * @return capacity for the requested family.
     */
    public static int slotCapacity(LivingEntity wearer, PhantomEquipmentKind kind) {
        if (wearer == null || kind == null) {
            return 0;
        }
        PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRulesView(wearer);
        return slotCapacity(rules, coreState(wearer), kind);
    }

    /**
     * Returns slot capacity from a resolved rules snapshot and core state.
     * @param rules effective rule snapshot.
     * @param cores equipped tier state.
     * @param kind family to evaluate.
     * @return zero when disabled or unavailable, otherwise configured family capacity.
     */
    public static int slotCapacity(PhantomEquipmentRules rules, CoreState cores, PhantomEquipmentKind kind) {
        if (rules == null || kind == null) {
            return 0;
        }
        if (!rules.enabled(kind)) {
            return 0;
        }
        if (!rules.requiresCore(kind)) {
            return rules.maxSlots(kind);
        }
        // The tier is null when no core of this family is equipped; the rules decide the capacity
        // for that case.
        return rules.coreSlotCapacity(kind, cores == null ? null : cores.tier(kind));
    }

    /**
     * Builds the bitmask of active families.
     * @param wearer entity currently being queried.
     * @return active-family bitmask.
     */
    public static int coreMask(LivingEntity wearer) {
        PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRulesView(wearer);
        CoreState cores = coreState(wearer);
        int mask = 0;
        for (PhantomEquipmentKind kind : PhantomEquipmentKind.all()) {
            if (hasCore(rules, cores, kind)) {
                // Each available family sets its own bit from kind.mask().
                mask |= kind.mask();
            }
        }
        return mask;
    }

    /**
     * Whether the armor family is currently available.
     * @param wearer entity currently being queried.
     * @return {@code true} when the armor family is available.
     */
    public static boolean hasArmorCore(LivingEntity wearer) {
        return hasCore(wearer, PhantomEquipmentKind.ARMOR);
    }

    /**
     * Resolves the current armor projection scale after core requirement handling.
     * @param wearer entity currently being queried.
     * @return normalized armor scale.
     */
    public static double armorScale(LivingEntity wearer) {
        PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRulesView(wearer);
        // The coreless armor scale is returned unchanged, while the core path below divides a
        // percent by 100.
        if (!rules.requirePhantomArmorCore()) {
            return rules.corelessPhantomArmorScale();
        }
        // For example, a 150 percent core scale gives 1.5.
        return coreScalePercent(rules, PhantomEquipmentKind.ARMOR, coreState(wearer)) / 100.0;
    }

    /**
     * Resolves the damage scale contributed by a weapon family.
     * @param wearer entity currently being queried.
     * @param kind weapon family.
     * @return normalized scale, or zero when unavailable.
     */
    public static double weaponScale(LivingEntity wearer, PhantomEquipmentKind kind) {
        // Armor is routed to armorScale, so this method covers all three families.
        if (kind == PhantomEquipmentKind.ARMOR) {
            return armorScale(wearer);
        }
        PhantomEquipmentRules rules = PhantomEquipmentConfig.effectiveRulesView(wearer);
        if (!rules.enabled(kind)) {
            return 0;
        }
        if (!rules.requiresCore(kind)) {
            // Any kind that reaches here and is not SWORD is BOW.
            double percent = kind == PhantomEquipmentKind.SWORD
                    ? rules.corelessPhantomSwordScalePercent()
                    : rules.corelessPhantomBowScalePercent();
            return percent / 100.0;
        }
        return coreScalePercent(rules, kind, coreState(wearer)) / 100.0;
    }

    /**
     * Whether a stack is a phantom-equipment core.
     * @param stack stack to test.
     * @return {@code true} for either core items or stacks carrying the core tag.
     */
    public static boolean isPhantomEquipmentCore(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && (stack.getItem() instanceof PhantomEquipmentCoreItem
                || stack.is(PhantomEquipmentConstants.PHANTOM_EQUIPMENT_CORE_TAG));
    }

    /**
     * Resolves the scale produced by one existing stack.
     * @param rules effective rules.
     * @param stack stack candidate.
     * @return zero for non-core stacks, custom override when present, else tier-family scale.
     */
    public static double coreScalePercent(PhantomEquipmentRules rules, ItemStack stack) {
        // Stacks accepted by isPhantomEquipmentCore only through the tag are not core items, so
        // they give 0 here.
        if (!(stack.getItem() instanceof PhantomEquipmentCoreItem core)) {
            return 0;
        }
        double customScale = customScaleOverridePercent(stack, core);
        if (!Double.isNaN(customScale)) {
            return customScale;
        }
        return coreScalePercent(rules, core.kind(), core.tier());
    }

    /**
     * Resolves the scale produced by the first equipped family core.
     * @param rules effective rules.
     * @param kind family to resolve.
     * @param cores equipped cores.
     * @return zero when missing or unknown, otherwise matching scale.
     */
    private static double coreScalePercent(PhantomEquipmentRules rules, PhantomEquipmentKind kind, CoreState cores) {
        if (cores == null) {
            return 0;
        }
        double customScale = cores.scaleOverridePercent(kind);
        return Double.isNaN(customScale) ? coreScalePercent(rules, kind, cores.tier(kind)) : customScale;
    }

    private static double customScaleOverridePercent(ItemStack stack, PhantomEquipmentCoreItem core) {
        // Registered tier items return NaN so the configured tier scale applies. Any other core
        // item overrides it: armor uses core.armorScale() times 100 (0.75 gives 75), and sword and
        // bow use 0.0, which is not NaN and so replaces the tier scale.
        if (isRegisteredTierCore(stack, core.kind())) {
            return Double.NaN;
        }
        return core.kind() == PhantomEquipmentKind.ARMOR ? core.armorScale() * 100.0 : 0.0;
    }

    private static boolean isRegisteredTierCore(ItemStack stack, PhantomEquipmentKind kind) {
        return switch (kind) {
            case ARMOR -> stack.is(PhantomEquipmentItems.PRIMARY_PHANTOM_EQUIPMENT.get())
                    || stack.is(PhantomEquipmentItems.INTERMEDIATE_PHANTOM_EQUIPMENT.get())
                    || stack.is(PhantomEquipmentItems.ADVANCED_PHANTOM_EQUIPMENT.get());
            case SWORD -> stack.is(PhantomEquipmentItems.PRIMARY_PHANTOM_SWORD.get())
                    || stack.is(PhantomEquipmentItems.INTERMEDIATE_PHANTOM_SWORD.get())
                    || stack.is(PhantomEquipmentItems.ADVANCED_PHANTOM_SWORD.get());
            case BOW -> stack.is(PhantomEquipmentItems.PRIMARY_PHANTOM_BOW.get())
                    || stack.is(PhantomEquipmentItems.INTERMEDIATE_PHANTOM_BOW.get())
                    || stack.is(PhantomEquipmentItems.ADVANCED_PHANTOM_BOW.get());
        };
    }

    /**
     * Direct tier-to-scale mapping from the configured rules.
     * @param rules effective rules.
     * @param kind family.
     * @param tier tier to resolve.
     * @return zero when any argument is {@code null}, otherwise configured percent scale.
     */
    public static double coreScalePercent(PhantomEquipmentRules rules, PhantomEquipmentKind kind, PhantomEquipmentTier tier) {
        // The nested switches are exhaustive, so a new kind or tier fails to compile until it is
        // mapped here.
        if (rules == null || kind == null || tier == null) {
            return 0;
        }
        return switch (kind) {
            case ARMOR -> switch (tier) {
                case PRIMARY -> rules.primaryPhantomArmorScalePercent();
                case INTERMEDIATE -> rules.intermediatePhantomArmorScalePercent();
                case ADVANCED -> rules.advancedPhantomArmorScalePercent();
            };
            case SWORD -> switch (tier) {
                case PRIMARY -> rules.primaryPhantomSwordScalePercent();
                case INTERMEDIATE -> rules.intermediatePhantomSwordScalePercent();
                case ADVANCED -> rules.advancedPhantomSwordScalePercent();
            };
            case BOW -> switch (tier) {
                case PRIMARY -> rules.primaryPhantomBowScalePercent();
                case INTERMEDIATE -> rules.intermediatePhantomBowScalePercent();
                case ADVANCED -> rules.advancedPhantomBowScalePercent();
            };
        };
    }

    /**
     * Immutable per-family equipped tiers and scale overrides.
     * @param armor equipped armor-family tier.
     * @param sword equipped sword-family tier.
     * @param bow equipped bow-family tier.
     */
    public record CoreState(
            PhantomEquipmentTier armor,
            PhantomEquipmentTier sword,
            PhantomEquipmentTier bow,
            double armorScaleOverridePercent,
            double swordScaleOverridePercent,
            double bowScaleOverridePercent
    ) {
        /**
         * EMPTY is shared by every entity that has no cores.
         */
        private static final CoreState EMPTY = new CoreState(null, null, null, Double.NaN, Double.NaN, Double.NaN);

        public CoreState(PhantomEquipmentTier armor, PhantomEquipmentTier sword, PhantomEquipmentTier bow) {
            this(armor, sword, bow, Double.NaN, Double.NaN, Double.NaN);
        }

        /**
         * Returns the stored equipped tier for one family.
         * @param kind family to query.
         * @return tier, or {@code null} when missing or kind is {@code null}.
         */
        public PhantomEquipmentTier tier(PhantomEquipmentKind kind) {
            if (kind == null) {
                return null;
            }
            return switch (kind) {
                case ARMOR -> armor;
                case SWORD -> sword;
                case BOW -> bow;
            };
        }

        /**
         * NaN means the family has no per-stack override.
         */
        private double scaleOverridePercent(PhantomEquipmentKind kind) {
            if (kind == null) {
                return Double.NaN;
            }
            return switch (kind) {
                case ARMOR -> armorScaleOverridePercent;
                case SWORD -> swordScaleOverridePercent;
                case BOW -> bowScaleOverridePercent;
            };
        }

        private boolean matches(PhantomEquipmentTier armor, PhantomEquipmentTier sword, PhantomEquipmentTier bow,
                                double armorScale, double swordScale, double bowScale) {
            // Tiers are compared by reference. Scales are compared by bit pattern so that NaN
            // matches NaN; a plain == would never match NaN and would force a new record every
            // tick.
            return this.armor == armor
                    && this.sword == sword
                    && this.bow == bow
                    && Double.doubleToLongBits(armorScaleOverridePercent) == Double.doubleToLongBits(armorScale)
                    && Double.doubleToLongBits(swordScaleOverridePercent) == Double.doubleToLongBits(swordScale)
                    && Double.doubleToLongBits(bowScaleOverridePercent) == Double.doubleToLongBits(bowScale);
        }
    }

    /**
     * This mutable holder is only read and written by the thread that owns its map.
     */
    private static final class CachedCoreState {
        private int tickCount;
        private CoreState state;

        private CachedCoreState(int tickCount, CoreState state) {
            this.tickCount = tickCount;
            this.state = state;
        }

        private int tickCount() {
            return tickCount;
        }

        private CoreState state() {
            return state;
        }

        private void update(int tickCount, CoreState state) {
            this.tickCount = tickCount;
            this.state = state;
        }
    }

}
