/*
 * Gates armor operations behind semantic plans: every public method first calls requireExecutable
 * with the one plan kind it serves, then null-checks its other arguments and delegates to
 * PhantomArmorProviderFanout or PhantomArmorDiscovery. Because the plan check runs first, a bad
 * plan is reported before a null player or callback. Both column methods accept COLUMN plans; fold
 * reads in READ_ONLY access mode, while reconciledVisit uses RECONCILED mode.
 */
package net.solvolin.phantomequipment.compat.semantic;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.solvolin.phantomequipment.armor.PhantomArmorDiscovery;
import net.solvolin.phantomequipment.armor.PhantomArmorProviderFanout;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Executor facade. The plan's target and fingerprint do not affect these methods; only the plan
 * kind is checked against the requested mechanism.
 */
public final class EquipmentSemanticRuntime {
  /**
   * Static-only facade; the private constructor blocks instantiation.
   */
  private EquipmentSemanticRuntime() {}

  public static boolean any(
      EquipmentSemanticPlan plan,
      Player player,
      EquipmentSlot slot,
      Predicate<ItemStack> predicate) {
    requireExecutable(plan, EquipmentSemanticKind.ANY);
    return PhantomArmorProviderFanout.anyMatch(
        Objects.requireNonNull(player, "player"),
        Objects.requireNonNull(slot, "slot"),
        Objects.requireNonNull(predicate, "predicate"));
  }

  public static <T> T fold(
      EquipmentSemanticPlan plan,
      Player player,
      EquipmentSlot slot,
      T initialValue,
      PhantomArmorProviderFanout.ArmorFold<T> operation) {
    requireExecutable(plan, EquipmentSemanticKind.FOLD);
    // initialValue has no null check and is handed to the fold as given, so a null seed passes
    // through.
    return PhantomArmorProviderFanout.fold(
        Objects.requireNonNull(player, "player"),
        Objects.requireNonNull(slot, "slot"),
        PhantomArmorProviderFanout.AccessMode.READ_ONLY,
        initialValue,
        Objects.requireNonNull(operation, "operation"));
  }

  public static boolean anyCoherentColumnMatches(
      EquipmentSemanticPlan plan,
      Player player,
      Predicate<PhantomArmorProviderFanout.ArmorColumnView> predicate) {
    requireExecutable(plan, EquipmentSemanticKind.COLUMN);
    return PhantomArmorProviderFanout.anyCoherentColumnMatches(
        Objects.requireNonNull(player, "player"), Objects.requireNonNull(predicate, "predicate"));
  }

  public static boolean allCoherentColumnsMatch(
      EquipmentSemanticPlan plan,
      Player player,
      Predicate<PhantomArmorProviderFanout.ArmorColumnView> predicate) {
    requireExecutable(plan, EquipmentSemanticKind.COLUMN);
    return PhantomArmorProviderFanout.allCoherentColumnsMatch(
        Objects.requireNonNull(player, "player"), Objects.requireNonNull(predicate, "predicate"));
  }

  /**
   * Unlike the other methods, this one visits effective providers through PhantomArmorDiscovery
   * rather than the fanout, and it needs a DISCOVERY plan.
   */
  public static void discoverPhantomProviders(
      EquipmentSemanticPlan plan, Player player, PhantomArmorDiscovery.Visitor visitor) {
    requireExecutable(plan, EquipmentSemanticKind.DISCOVERY);
    PhantomArmorDiscovery.visitEffectiveProviders(
        Objects.requireNonNull(player, "player"), Objects.requireNonNull(visitor, "visitor"));
  }

  public static void reconciledVisit(
      EquipmentSemanticPlan plan, Player player, EquipmentSlot slot, Consumer<ItemStack> operation) {
    requireExecutable(plan, EquipmentSemanticKind.RECONCILED_VISIT);
    PhantomArmorProviderFanout.visit(
        Objects.requireNonNull(player, "player"),
        Objects.requireNonNull(slot, "slot"),
        PhantomArmorProviderFanout.AccessMode.RECONCILED,
        Objects.requireNonNull(operation, "operation"));
  }

  /**
   * Checks run in a fixed order: null gives MISSING_PLAN, a non-executable plan throws with its
   * own failureReason, and only an executable plan of the wrong kind gives
   * EXECUTION_SHAPE_MISMATCH. For example, an executable COLUMN plan passed to fold throws with
   * the message "Semantic plan kind COLUMN cannot execute as FOLD".
   */
  private static void requireExecutable(
      EquipmentSemanticPlan plan, EquipmentSemanticKind expectedKind) {
    if (plan == null) {
      throw new EquipmentSemanticPlanException(
          EquipmentSemanticFailureReason.MISSING_PLAN, "No semantic plan was supplied");
    }
    if (!plan.executable()) {
      throw new EquipmentSemanticPlanException(
          plan.failureReason(), "Rejected semantic plan: " + plan.failureReason());
    }
    if (plan.kind() != expectedKind) {
      throw new EquipmentSemanticPlanException(
          EquipmentSemanticFailureReason.EXECUTION_SHAPE_MISMATCH,
          "Semantic plan kind " + plan.kind() + " cannot execute as " + expectedKind);
    }
  }
}
