package net.solvolin.phantomequipment.combat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.solvolin.phantomequipment.PhantomEquipment;
import net.solvolin.phantomequipment.armor.PhantomArmorEffectView;
import net.solvolin.phantomequipment.armor.PhantomDurabilityEnchantments;
import net.solvolin.phantomequipment.mixin.LivingEntityAttackStrengthAccessor;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;

@EventBusSubscriber(modid = "phantom_equipment")
public final class PhantomWeaponCombat {
    // Access-ordered, bounded map of the next game tick at which a callback failure may be logged again.
    private static final Map<SwordCallbackFailureKey, Long> NEXT_SWORD_CALLBACK_WARNING = new LinkedHashMap<>(
            32,
            0.75F,
            true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<SwordCallbackFailureKey, Long> eldest) {
            // Beyond 256 keys the least recently accessed one is dropped, so its next failure logs
            // immediately.
            return size() > 256;
        }
    };

    private record SwordCallbackFailureKey(ResourceLocation itemId, String phase) {
    }

    private record SwordContribution(
            int storageSlot,
            ItemStack expectedStoredStack,
            ItemStack sourceWeapon,
            float damage,
            ActiveSword activeSword) {
    }

    private record SwordDamageEvaluation(
            float damage,
            List<SwordContribution> contributions) {
    }

    private record SwordStrikeResult(
            boolean applied,
            List<SwordContribution> participants) {
    }

    private record FullSwordDamage(
            float unscaledDamage,
            boolean sweeping,
            boolean sprintKnockback,
            float sweepBaseDamage) {
    }

    private record ProjectileTargetMotionState(LivingEntity target, Vec3 deltaMovement,
                                               boolean hasImpulse) {
        private static ProjectileTargetMotionState capture(LivingEntity target) {
            // A null target yields a state with zero motion and no impulse.
            return target == null ? new ProjectileTargetMotionState(null, Vec3.ZERO, false)
                    : new ProjectileTargetMotionState(
                            target, target.getDeltaMovement(), target.hasImpulse);
        }
    }

    private record LootingSnapshot(int level) {
    }

    private record LootingContext(
            LivingEntity target,
            ItemStack visibleWeapon,
            ItemStack damageSourceWeapon,
            int level) {
    }

    private static final class PhantomDamageSource extends DamageSource {
        private final ItemStack weapon;

        private PhantomDamageSource(Holder<DamageType> type, Player attacker, ItemStack weapon) {
            this(type, attacker, attacker, weapon);
        }

        private PhantomDamageSource(
                Holder<DamageType> type,
                Entity directEntity,
                Entity causingEntity,
                ItemStack weapon) {
            super(type, directEntity, causingEntity);
            this.weapon = PhantomArmorEffectView
                    .copyPreservingNonDurabilityEffectView(weapon);
        }

        @Override
        public ItemStack getWeaponItem() {
            return weapon;
        }
    }

    private static SwordStrikeResult applyFullEquivalentSwordStrikes(
            ServerPlayer attacker,
            LivingEntity target,
            List<SwordContribution> contributions,
            boolean vanillaCriticalCandidate,
            boolean vanillaSweepMovementCandidate,
            boolean vanillaSprintKnockbackCandidate,
            boolean allowImpactFeedback
    ) {
        boolean applied = false;
        List<SwordContribution> participants = new ArrayList<>(contributions.size());
        for (SwordContribution contribution : contributions) {
            // Once the target dies, the remaining swords are not applied and are left out of the
            // participants.
            if (!target.isAlive()) {
                break;
            }
            if (applyFullEquivalentSwordStrike(
                    attacker,
                    target,
                    contribution,
                    vanillaCriticalCandidate,
                    vanillaSweepMovementCandidate,
                    vanillaSprintKnockbackCandidate,
                    allowImpactFeedback)) {
                applied = true;
                participants.add(contribution);
            }
        }
        // The participants list is returned as an immutable copy.
        return new SwordStrikeResult(applied, List.copyOf(participants));
    }

    private static boolean applyFullEquivalentSwordStrike(
            ServerPlayer attacker,
            LivingEntity target,
            SwordContribution contribution,
            boolean vanillaCriticalCandidate,
            boolean vanillaSweepMovementCandidate,
            boolean vanillaSprintKnockbackCandidate,
            boolean allowImpactFeedback
    ) {
        ActiveSword active = contribution.activeSword;
        PhantomAttackStrengthSnapshot snapshot = active.attackStrengthSnapshot;
        LivingEntityAttackStrengthAccessor accessor = attacker
                instanceof LivingEntityAttackStrengthAccessor live ? live : null;
        // A value of -1 marks that the attacker has no accessor, and the finally block restores
        // the ticker only when the saved value is zero or more.
        int originalTicker = accessor == null ? -1 : accessor.phantomEquipment$getAttackStrengthTicker();
        // Motion is captured only when impact feedback is disallowed, so the target's velocity and
        // impulse flag can be put back afterwards. When feedback is allowed, null is passed to the
        // restore step.
        ProjectileTargetMotionState projectileMotion = allowImpactFeedback
                ? null
                : ProjectileTargetMotionState.capture(target);
        enterPhantomEffect(allowImpactFeedback);
        pushWeaponContext(
                attacker,
                contribution.sourceWeapon,
                snapshot,
                active.attributeProjection);
        PhantomEquivalentAttackContext.Frame equivalentFrame =
                PhantomEquivalentAttackContext.push(
                        attacker,
                        contribution.sourceWeapon,
                        active.finalDamageScale);
        try {
            // A one-element array lets the lambda hand its result back out.
            final boolean[] accepted = new boolean[1];
            try {
                PhantomDurabilityEnchantments.runWithRawDurability(
                        contribution.sourceWeapon,
                        () -> accepted[0] = CommonHooks.onPlayerAttackTarget(
                                attacker,
                                target));
            } catch (RuntimeException | LinkageError exception) {
                recordSwordCallbackFailure(
                        attacker,
                        contribution.sourceWeapon,
                        "pre-attack item hook",
                        exception);
                // A failing pre-attack hook drops only this sword; the caller's loop moves on to
                // the next contribution.
                return false;
            }
            if (!accepted[0]) {
                return false;
            }

            // Each sword gets its own damage source carrying that sword as its weapon.
            PhantomDamageSource source = new PhantomDamageSource(
                    attacker.damageSources().playerAttack(attacker).typeHolder(),
                    attacker,
                    contribution.sourceWeapon);
            FullSwordDamage calculated;
            try {
                calculated = prepareFullSwordDamage(
                        attacker,
                        target,
                        contribution,
                        source,
                        vanillaCriticalCandidate,
                        vanillaSweepMovementCandidate,
                        vanillaSprintKnockbackCandidate);
            } catch (RuntimeException | LinkageError exception) {
                recordSwordCallbackFailure(
                        attacker,
                        contribution.sourceWeapon,
                        "damage and critical hooks",
                        exception);
                return false;
            }
            // A zero result means invalid input or no positive damage, and the sword neither hurts
            // nor counts.
            if (calculated.unscaledDamage <= 0.0F) {
                return false;
            }

            LootingSnapshot looting = captureMainHandLooting(attacker, contribution.sourceWeapon);
            boolean lootingActive = looting != null;
            if (lootingActive) {
                pushLootingContext(new LootingContext(
                        target,
                        contribution.sourceWeapon,
                        source.getWeaponItem(),
                        looting.level));
            }
            boolean hurt;
            // The looting context wraps only the hurt call, and it is popped in finally even if
            // hurt throws.
            try {
                hurt = target.hurt(source, calculated.unscaledDamage);
            } finally {
                if (lootingActive) {
                    popLootingContext();
                }
            }
            if (!hurt) {
                return false;
            }

            // From here on the damage has already landed. Each later hook failure is logged but
            // still ends in success, so the sword stays a participant.
            try {
                applyFullSwordKnockback(
                        attacker,
                        target,
                        source,
                        contribution.sourceWeapon,
                        calculated.sprintKnockback);
            } catch (RuntimeException | LinkageError exception) {
                recordSwordCallbackFailure(
                        attacker,
                        contribution.sourceWeapon,
                        "knockback enchantment hook",
                        exception);
            }
            if (calculated.sweeping) {
                try {
                    performFullSwordSweep(
                            attacker,
                            target,
                            source,
                            contribution,
                            calculated.sweepBaseDamage);
                } catch (RuntimeException | LinkageError exception) {
                    recordSwordCallbackFailure(
                            attacker,
                            contribution.sourceWeapon,
                            "sweep attack hook",
                            exception);
                }
            }
            attacker.setLastHurtMob(target);

            final boolean[] visibleItemDamaged = new boolean[1];
            try {
                PhantomDurabilityEnchantments.runWithRawDurability(
                        contribution.sourceWeapon,
                        () -> visibleItemDamaged[0] = contribution.sourceWeapon.hurtEnemy(target, attacker));
            } catch (RuntimeException | LinkageError exception) {
                recordSwordCallbackFailure(
                        attacker,
                        contribution.sourceWeapon,
                        "post-hit item hook",
                        exception);
            }
            try {
                PhantomDurabilityEnchantments.runWithRawDurability(
                        contribution.sourceWeapon,
                        () -> EnchantmentHelper.doPostAttackEffectsWithItemSource(
                            attacker.serverLevel(),
                            target,
                            source,
                            contribution.sourceWeapon));
            } catch (RuntimeException | LinkageError exception) {
                recordSwordCallbackFailure(
                        attacker,
                        contribution.sourceWeapon,
                        "post-attack enchantment hook",
                        exception);
            }
            // postHurtEnemy runs only when hurtEnemy reported true, and not when hurtEnemy threw.
            if (visibleItemDamaged[0]) {
                try {
                    PhantomDurabilityEnchantments.runWithRawDurability(
                            contribution.sourceWeapon,
                            () -> contribution.sourceWeapon.postHurtEnemy(target, attacker));
                } catch (RuntimeException | LinkageError exception) {
                    recordSwordCallbackFailure(
                            attacker,
                            contribution.sourceWeapon,
                            "post-hurt item hook",
                            exception);
                }
            }
            // The allowed state is captured only after a completed strike.
            active.captureAllowedState(contribution.sourceWeapon);
            return true;
        } finally {
            try {
                PhantomEquivalentAttackContext.pop(equivalentFrame);
            } finally {
                try {
                    popWeaponContext();
                } finally {
                    try {
                        if (accessor != null && originalTicker >= 0) {
                            accessor.phantomEquipment$setAttackStrengthTicker(originalTicker);
                        }
                    } finally {
                        try {
                            restoreTargetMotion(projectileMotion);
                        } finally {
                            exitPhantomEffect();
                        }
                    }
                }
            }
        }
    }

    private static FullSwordDamage prepareFullSwordDamage(
            ServerPlayer attacker,
            LivingEntity target,
            SwordContribution contribution,
            DamageSource source,
            boolean vanillaCriticalCandidate,
            boolean vanillaSweepMovementCandidate,
            boolean vanillaSprintKnockbackCandidate
    ) {
        float baseDamage = contribution.damage;
        float enchantmentModifiedDamage = enchantmentModifiedDamage(
                attacker,
                target,
                source,
                contribution.sourceWeapon,
                baseDamage);
        float strength = contribution.activeSword.attackStrengthSnapshot.scale(0.5F);
        // For base 8, strength 1 gives 8*(0.2+0.8) = 8 and strength 0.5 gives 8*(0.2+0.2) = 3.2.
        float primaryBase = saturatingPositiveFloat(baseDamage
                * (0.2 + (double) strength * strength * 0.8));
        float bonus = contribution.sourceWeapon.getItem().getAttackDamageBonus(
                target,
                primaryBase,
                source);
        // The critical, sweep and sprint-knockback candidates each also require stored strength
        // above 0.9. A non-critical candidate fires the event with a multiplier of 1.0.
        boolean storedCriticalCandidate = vanillaCriticalCandidate && strength > 0.9F;
        CriticalHitEvent critical = CommonHooks.fireCriticalHit(
                attacker,
                target,
                storedCriticalCandidate,
                storedCriticalCandidate ? 1.5F : 1.0F);
        float criticalMultiplier = critical.isCriticalHit() ? critical.getDamageMultiplier() : 1.0F;
        float primaryBeforeEnchantments = saturatingPositiveFloat(
                ((double) primaryBase + bonus) * criticalMultiplier);
        float before = fullSwordDamageBeforeCore(
                baseDamage,
                bonus,
                enchantmentModifiedDamage,
                criticalMultiplier,
                strength);
        boolean vanillaSweepCandidate = vanillaSweepMovementCandidate && strength > 0.9F
                && (!critical.isCriticalHit() || !critical.disableSweep())
                && contribution.sourceWeapon.canPerformAction(ItemAbilities.SWORD_SWEEP);
        SweepAttackEvent sweep = CommonHooks.fireSweepAttack(
                attacker,
                target,
                vanillaSweepCandidate);
        // The sweep base uses the pre-enchantment primary damage, critical included. Ratio 0.5 on
        // 8 gives 1 + 4 = 5.
        float sweepBase = saturatingPositiveFloat(1.0
                + attacker.getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO)
                        * primaryBeforeEnchantments);
        return new FullSwordDamage(
                before,
                sweep.isSweeping(),
                vanillaSprintKnockbackCandidate && strength > 0.9F,
                sweepBase);
    }

    static float fullSwordDamageBeforeCore(
            float baseDamage,
            float itemAttackBonus,
            float enchantmentModifiedDamage,
            float criticalMultiplier,
            float attackStrength) {
        // Any non-finite input, or a non-positive base or enchanted damage, yields 0, which the
        // caller treats as no hit. The item bonus may be negative, and a critical multiplier of 0
        // leaves only the enchantment delta.
        if (!Float.isFinite(baseDamage)
                || !Float.isFinite(itemAttackBonus)
                || !Float.isFinite(enchantmentModifiedDamage)
                || !Float.isFinite(criticalMultiplier)
                || !Float.isFinite(attackStrength)
                || baseDamage <= 0.0F
                || enchantmentModifiedDamage <= 0.0F
                || criticalMultiplier < 0.0F
                || attackStrength < 0.0F) {
            return 0.0F;
        }
        // Strength is clamped to 1 and squared for the base part, but the enchantment delta scales
        // linearly. For example, base 6, bonus 0, enchanted 8 (delta 2), critical 1.5 and strength
        // 1 give 6*1.5 + 2 = 11. With strength 0.5 the base part becomes 6*0.4 = 2.4, so the
        // result is 2.4*1.5 + 2*0.5 = 4.6.
        double strength = Math.min(1.0, attackStrength);
        double primaryBase = baseDamage * (0.2 + strength * strength * 0.8);
        double enchantmentDelta = (double) enchantmentModifiedDamage - baseDamage;
        double value = (primaryBase + itemAttackBonus) * criticalMultiplier
                + enchantmentDelta * strength;
        return saturatingPositiveFloat(value);
    }

    private static void applyFullSwordKnockback(
            ServerPlayer attacker,
            LivingEntity target,
            DamageSource source,
            ItemStack sourceWeapon,
            boolean sprintKnockback
    ) {
        // With impact feedback disallowed, no knockback is applied at all.
        if (!currentImpactFeedbackAllowed()) {
            return;
        }
        // Knockback is the attribute value, then enchantment-modified, then +1 for sprint, and
        // finally halved. It is skipped for non-finite or non-positive results.
        float knockback = (float) attacker.getAttributeValue(Attributes.ATTACK_KNOCKBACK);
        knockback = EnchantmentHelper.modifyKnockback(
                attacker.serverLevel(),
                sourceWeapon,
                target,
                source,
                knockback);
        if (sprintKnockback) {
            knockback += 1.0F;
        }
        if (!Float.isFinite(knockback) || knockback <= 0.0F) {
            return;
        }
        // Degrees to radians; the sine and negative cosine of yaw give the attacker's facing
        // direction.
        float yawRadians = attacker.getYRot() * ((float) Math.PI / 180.0F);
        target.knockback(
                knockback * 0.5,
                Math.sin(yawRadians),
                -Math.cos(yawRadians));
    }

    private static void performFullSwordSweep(
            ServerPlayer attacker,
            LivingEntity target,
            DamageSource source,
            SwordContribution contribution,
            float sweepBase
    ) {
        if (sweepBase <= 0.0F) {
            return;
        }
        float strength = contribution.activeSword.attackStrengthSnapshot.scale(0.5F);
        AABB area = contribution.sourceWeapon.getSweepHitBox(attacker, target);
        if (area == null) {
            return;
        }
        float yawRadians = attacker.getYRot() * ((float) Math.PI / 180.0F);
        int processed = 0;
        for (LivingEntity candidate : attacker.level().getEntitiesOfClass(
                LivingEntity.class,
                area)) {
            // At most 64 candidates are struck, and candidates rejected by the policy do not count
            // toward the cap.
            if (processed >= 64) {
                break;
            }
            if (!PhantomSwordAoePolicy.canHit(
                    attacker,
                    candidate,
                    target.getUUID())) {
                continue;
            }
            processed++;
            float damage = enchantmentModifiedDamage(
                    attacker,
                    candidate,
                    source,
                    contribution.sourceWeapon,
                    sweepBase);
            // Sweep damage scales linearly with strength, unlike the quadratic primary scaling.
            damage = saturatingPositiveFloat((double) damage * strength);
            if (damage <= 0.0F) {
                continue;
            }
            // Knockback is applied before hurt, whether or not the hurt succeeds.
            if (currentImpactFeedbackAllowed()) {
                candidate.knockback(
                        0.4,
                        Math.sin(yawRadians),
                        -Math.cos(yawRadians));
            }
            // Post-attack enchantment effects run only for candidates that were actually hurt.
            if (candidate.hurt(source, damage)) {
                EnchantmentHelper.doPostAttackEffectsWithItemSource(
                        attacker.serverLevel(),
                        candidate,
                        source,
                        contribution.sourceWeapon);
            }
        }
    }

    /**
     * Warnings are limited to one per item id and phase every 1200 game ticks. The full exception
     * goes only to the debug log.
     */
    private static void recordSwordCallbackFailure(
            ServerPlayer attacker,
            ItemStack sourceWeapon,
            String phase,
            Throwable exception
    ) {
        ResourceLocation itemId;
        try {
            itemId = BuiltInRegistries.ITEM.getKey(sourceWeapon.getItem());
        } catch (RuntimeException | LinkageError idFailure) {
            // If the registry lookup throws, the failure is still logged under a fixed fallback
            // id.
            itemId = ResourceLocation.fromNamespaceAndPath("minecraft", "air");
        }
        SwordCallbackFailureKey key = new SwordCallbackFailureKey(itemId, phase);
        long now = attacker.serverLevel().getGameTime();
        long nextWarning = NEXT_SWORD_CALLBACK_WARNING
                .getOrDefault(key, Long.MIN_VALUE);
        if (now < nextWarning) {
            return;
        }
        NEXT_SWORD_CALLBACK_WARNING.put(key, now + 1200L);
        PhantomEquipment.LOGGER.warn(
                "Stored phantom sword {} skipped its {} after a third-party compatibility failure; the completed damage settlement and other swords remain valid.",
                itemId,
                phase);
        PhantomEquipment.LOGGER.debug(
                "Stored phantom sword callback failure detail for {} during {}.",
                itemId,
                phase,
                exception);
    }

    private static SwordDamageEvaluation contextualSwordDamage(
            ServerPlayer attacker,
            LivingEntity target,
            List<SwordContribution> contributions,
            PhantomAttackStrengthSnapshot attackStrengthSnapshot) {
        PhantomSwordCallbackIsolation.Outcome<SwordContribution> outcome =
                PhantomSwordCallbackIsolation.evaluate(
                        contributions,
                        contribution -> {
                            PhantomDamageSource source = new PhantomDamageSource(
                                    attacker.damageSources().playerAttack(attacker).typeHolder(),
                                    attacker,
                                    contribution.sourceWeapon);
                            float damage = contextualEnchantmentModifiedDamage(
                                    attacker,
                                    target,
                                    source,
                                    contribution.sourceWeapon,
                                    contribution.damage,
                                    attackStrengthSnapshot,
                                    contribution.activeSword.attributeProjection);
                            return fullSwordFinalContribution(
                                    damage,
                                    contribution.activeSword.finalDamageScale);
                        },
                        (contribution, exception) -> recordSwordCallbackFailure(
                                attacker,
                                contribution.sourceWeapon,
                                "damage enchantment hook",
                                exception));
        // Only contributions whose hooks completed are returned, and the total is saturated to a
        // positive float.
        return new SwordDamageEvaluation(
                saturatingPositiveFloat(outcome.total()),
                outcome.successful());
    }

    static float fullSwordFinalContribution(
            float enchantmentModifiedDamage,
            double finalDamageScale) {
        // Non-finite or non-positive inputs give 0. Otherwise the result is damage times scale,
        // for example 10*0.5 = 5.
        if (!Float.isFinite(enchantmentModifiedDamage)
                || enchantmentModifiedDamage <= 0.0F
                || !Double.isFinite(finalDamageScale)
                || finalDamageScale <= 0.0) {
            return 0.0F;
        }
        return saturatingPositiveFloat(
                (double) enchantmentModifiedDamage * finalDamageScale);
    }

    private static SwordContribution lootingRepresentative(
            ServerPlayer attacker,
            List<SwordContribution> contributions) {
        // The list must not be empty, because getFirst throws on an empty list.
        SwordContribution selected = contributions.getFirst();
        int selectedLevel = -1;
        for (SwordContribution contribution : contributions) {
            LootingSnapshot snapshot = captureMainHandLooting(
                    attacker,
                    contribution.sourceWeapon);
            // A missing snapshot counts as level 0.
            int level = snapshot == null ? 0 : snapshot.level;
            // The strict comparison keeps the earliest sword among equal levels.
            if (level > selectedLevel) {
                selected = contribution;
                selectedLevel = level;
            }
        }
        return selected;
    }

}
