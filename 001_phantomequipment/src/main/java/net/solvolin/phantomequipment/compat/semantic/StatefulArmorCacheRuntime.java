package net.solvolin.phantomequipment.compat.semantic;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.solvolin.phantomequipment.armor.PhantomArmorProviderFanout;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * Runtime for the stateful cache pattern. Callers contribute a plan key, a factory for that plan's
 * mutable state, and the cache steps; each visited armor column runs with either its own cached
 * state or the physical baseline.
 */
public final class StatefulArmorCacheRuntime {
  /**
   * One ledger is shared by every plan key and receiver.
   */
  private static final StatefulArmorCacheLedger LEDGER = new StatefulArmorCacheLedger();

  private StatefulArmorCacheRuntime() {}

  /**
   * Returns the selected column's field while a column frame is active. Outside any such frame, or
   * in the physical baseline frame, the original field is returned.
   */
  public static Object contextualField(
      Object stateOwner, Object physicalField, String planKey, int fieldIndex) {
    return LEDGER.contextualField(stateOwner, physicalField, checkedPlanKey(planKey), fieldIndex);
  }

  /**
   * Runs a cache recompute once per armor column, each under that column's state. A call already
   * inside a frame, or without a player owner, runs the step directly.
   */
  public static void runCacheRefresh(
      Object stateOwner,
      Object equipmentOwner,
      String planKey,
      CacheStateFactory factory,
      CacheStep refreshStep) {
    Objects.requireNonNull(stateOwner, "stateOwner");
    String key = checkedPlanKey(planKey);
    Objects.requireNonNull(factory, "factory");
    Objects.requireNonNull(refreshStep, "refreshStep");

    // Already inside a frame for this owner and key: the step runs directly, so the outer frame's
    // column state stays in effect and the fanout is not re-entered.
    if (LEDGER.isActive(stateOwner, key)) {
      refreshStep.run();
      return;
    }

    // Only a player, or an inventory's player, has armor columns to fan out over; any other owner
    // runs the step once.
    Player player = playerOwner(equipmentOwner);
    if (player == null) {
      refreshStep.run();
      return;
    }

    // Filled by the fanout with every column reported present. Known columns missing from it are
    // cleaned up afterwards.
    Set<Integer> presentColumns = new LinkedHashSet<>();
    boolean completed =
        PhantomArmorProviderFanout.visitExclusiveReadOnlyColumns(
            player,
            presentColumns::add,
            view -> {
              if (view.isPhysicalBaseline()) {
                LEDGER.withPhysical(stateOwner, key, refreshStep::run);
                return;
              }

              int armorColumn = view.armorColumn();
              Object[] existing = LEDGER.existingColumnState(stateOwner, key, armorColumn);
              // Retained state is reused; otherwise the column's state is created now.
              Object[] fields =
                  existing == null
                      ? LEDGER.columnState(stateOwner, key, armorColumn, factory::create)
                      : existing;
              try {
                LEDGER.withColumn(stateOwner, key, armorColumn, fields, refreshStep::run);
              } catch (RuntimeException | Error failure) {
                // On failure only state created in this visit is dropped; previously retained
                // state is kept.
                if (existing == null) LEDGER.removeColumn(stateOwner, key, armorColumn, fields);
                throw failure;
              }
            });
    // When the fanout did not complete, cleanup is skipped because presentColumns may be partial.
    if (!completed) return;

    // Columns that were known before but are no longer present get one last refresh in an empty
    // read-only column visit before their retained state is removed.
    for (int armorColumn : LEDGER.knownColumns(stateOwner, key)) {
      if (presentColumns.contains(armorColumn)) continue;
      Object[] fields = LEDGER.existingColumnState(stateOwner, key, armorColumn);
      if (fields == null) continue;
      boolean cleaned =
          PhantomArmorProviderFanout.runEmptyReadOnlyColumn(
              player,
              armorColumn,
              ignored -> LEDGER.withColumn(stateOwner, key, armorColumn, fields, refreshStep::run));
      // State is removed only when the final refresh actually ran; otherwise it is kept for a
      // later pass.
      if (cleaned) LEDGER.removeColumn(stateOwner, key, armorColumn, fields);
    }
  }

  /**
   * Runs one cache dispatch step for the physical baseline and for every column that already has
   * retained state.
   */
  public static void runCacheDispatch(
      Object stateOwner, Object equipmentOwner, String planKey, CacheStep dispatchStep) {
    Objects.requireNonNull(stateOwner, "stateOwner");
    String key = checkedPlanKey(planKey);
    Objects.requireNonNull(dispatchStep, "dispatchStep");
    if (LEDGER.isActive(stateOwner, key)) {
      dispatchStep.run();
      return;
    }

    Player player = playerOwner(equipmentOwner);
    if (player == null) {
      dispatchStep.run();
      return;
    }

    boolean completed =
        PhantomArmorProviderFanout.visitExclusiveReconciledColumns(
            player,
            view -> {
              if (view.isPhysicalBaseline()) {
                LEDGER.withPhysical(stateOwner, key, dispatchStep::run);
                return;
              }
              Object[] fields = LEDGER.existingColumnState(stateOwner, key, view.armorColumn());
              // Dispatch never creates state, so columns without retained state are skipped.
              if (fields == null) return;
              LEDGER.withColumn(stateOwner, key, view.armorColumn(), fields, dispatchStep::run);
            });
    if (!completed) return;
  }

  private static String checkedPlanKey(String planKey) {
    Objects.requireNonNull(planKey, "planKey");
    // Keys are compared with equals, so keys with different text name separate plans.
    if (planKey.isBlank()) {
      throw new IllegalArgumentException("A stateful cache plan key cannot be blank");
    }
    return planKey;
  }

  private static Player playerOwner(Object owner) {
    if (owner instanceof Player player) return player;
    return owner instanceof Inventory inventory ? inventory.player : null;
  }

  @FunctionalInterface
  public interface CacheStateFactory {
    Object[] create();
  }

  @FunctionalInterface
  public interface CacheStep {
    void run();
  }
}
