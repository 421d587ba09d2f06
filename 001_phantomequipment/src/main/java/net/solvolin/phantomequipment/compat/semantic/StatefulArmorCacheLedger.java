/*
 * Stores cache field arrays per receiver, per plan key and per armor column, and tracks which
 * column state the current thread is running under. Receivers are held weakly by identity, and
 * their entries are dropped after the collector enqueues them. Map structure is locked on
 * receiverStates, each plan's columns on its PlanState, and withColumn locks the field array
 * itself. withColumn and withPhysical push a per-thread frame for the length of an operation;
 * contextualField and activeColumn read the innermost matching frame.
 */
package net.solvolin.phantomequipment.compat.semantic;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/** Holds the per-receiver cache state and the per-thread active-frame stack for stateful fanout. */
final class StatefulArmorCacheLedger {
  /**
   * Only stored map keys are registered with this queue, so temporary lookup references are never
   * enqueued.
   */
  private final ReferenceQueue<Object> staleReceivers = new ReferenceQueue<>();
  private final Map<IdentityWeakReference, Map<String, PlanState>> receiverStates = new HashMap<>();
  /**
   * Per-thread stack of open frames; the ThreadLocal value is removed whenever the stack empties,
   * so idle threads keep none.
   */
  private final ThreadLocal<Deque<ActiveState>> activeStates = new ThreadLocal<>();

  /**
   * Returns the column's existing array or builds one from the factory. The first array created
   * for a plan fixes its fieldCount, so if one column got 3 fields and a later factory returns 2,
   * IllegalStateException is thrown and nothing is stored.
   */
  Object[] columnState(
      Object receiver, String planKey, int armorColumn, Supplier<Object[]> factory) {
    Objects.requireNonNull(receiver, "receiver");
    Objects.requireNonNull(planKey, "planKey");
    Objects.requireNonNull(factory, "factory");
    PlanState plan = planState(receiver, planKey, true);
    synchronized (plan) {
      // A plan dropped from the map after lookup must not receive columns; look it up again.
      if (plan.removed) return columnState(receiver, planKey, armorColumn, factory);
      Object[] existing = plan.columns.get(armorColumn);
      if (existing != null) return existing;
      Object[] created = Objects.requireNonNull(factory.get(), "cache state");
      if (created.length == 0) {
        throw new IllegalArgumentException("A stateful armor cache needs at least one field");
      }
      // The ledger stores and returns a copy, so the factory may hand back the same array each
      // time without columns sharing it.
      Object[] owned = created.clone();
      for (int i = 0; i < owned.length; i++) {
        if (owned[i] == null) throw new IllegalArgumentException("Cache field " + i + " is null");
      }
      if (plan.fieldCount < 0) {
        plan.fieldCount = owned.length;
      } else if (plan.fieldCount != owned.length) {
        throw new IllegalStateException("Cache field count changed for " + planKey);
      }
      plan.columns.put(armorColumn, owned);
      return owned;
    }
  }

  /**
   * Never creates state; returns null when the receiver, plan or column is unknown.
   */
  Object[] existingColumnState(Object receiver, String planKey, int armorColumn) {
    PlanState plan = planState(receiver, planKey, false);
    if (plan == null) return null;
    synchronized (plan) {
      return plan.columns.get(armorColumn);
    }
  }

  List<Integer> knownColumns(Object receiver, String planKey) {
    PlanState plan = planState(receiver, planKey, false);
    if (plan == null) return List.of();
    synchronized (plan) {
      // The snapshot is taken under the plan lock, so callers can iterate while other threads
      // change the columns.
      return List.copyOf(new ArrayList<>(plan.columns.keySet()));
    }
  }

  /**
   * Removes only if the stored array is the exact instance expected, so a column another thread
   * replaced stays. Returns false in that case or when no plan exists.
   */
  boolean removeColumn(
      Object receiver, String planKey, int armorColumn, Object[] expectedState) {
    PlanState plan = planState(receiver, planKey, false);
    if (plan == null) return false;
    boolean empty;
    synchronized (plan) {
      if (plan.columns.get(armorColumn) != expectedState) return false;
      plan.columns.remove(armorColumn);
      empty = plan.columns.isEmpty();
    }
    // This runs after the plan lock is released, so removePlan re-checks emptiness under both
    // locks in case a column was added meanwhile.
    if (empty) removePlan(receiver, planKey, plan);
    return true;
  }

  void withColumn(
      Object receiver, String planKey, int armorColumn, Object[] fields, Runnable operation) {
    Objects.requireNonNull(receiver, "receiver");
    Objects.requireNonNull(planKey, "planKey");
    Objects.requireNonNull(fields, "fields");
    Objects.requireNonNull(operation, "operation");
    // Locking the field array makes threads that run under the same column state take turns.
    synchronized (fields) {
      withState(receiver, planKey, armorColumn, fields, operation);
    }
  }

  void withPhysical(Object receiver, String planKey, Runnable operation) {
    Objects.requireNonNull(receiver, "receiver");
    Objects.requireNonNull(planKey, "planKey");
    Objects.requireNonNull(operation, "operation");
    // The physical frame has column -1 and null fields, so contextualField returns the original
    // field while that frame is innermost.
    withState(receiver, planKey, -1, null, operation);
  }

  /**
   * Pushes a frame, runs the operation and pops. The popped frame must match every pushed value;
   * otherwise the whole stack is discarded and IllegalStateException replaces any exception the
   * operation threw. Both exit paths apply this check.
   */
  private void withState(
      Object receiver, String planKey, int armorColumn, Object[] fields, Runnable operation) {
    Deque<ActiveState> frames = activeStates.get();
    if (frames == null) {
      frames = new ArrayDeque<>();
      activeStates.set(frames);
    }
    frames.push(new ActiveState(receiver, planKey, armorColumn, fields));
    try {
      operation.run();
    } catch (Throwable exception) {
      ActiveState removed = frames.pop();
      if (removed.receiver != receiver
          || !removed.planKey.equals(planKey)
          || removed.armorColumn != armorColumn
          || removed.fields != fields) {
        frames.clear();
        activeStates.remove();
        throw new IllegalStateException("Stateful armor cache frames closed out of order");
      }
      if (frames.isEmpty()) activeStates.remove();
      throw exception;
    }
    ActiveState removed = frames.pop();
    if (removed.receiver != receiver
        || !removed.planKey.equals(planKey)
        || removed.armorColumn != armorColumn
        || removed.fields != fields) {
      frames.clear();
      activeStates.remove();
      throw new IllegalStateException("Stateful armor cache frames closed out of order");
    }
    if (frames.isEmpty()) activeStates.remove();
  }

  boolean isActive(Object receiver, String planKey) {
    return activeState(receiver, planKey) != null;
  }

  /**
   * Uses the innermost frame for this receiver and plan key. The index is checked only when that
   * frame carries column fields, so any index returns physicalField outside a column frame.
   */
  Object contextualField(
      Object receiver, Object physicalField, String planKey, int fieldIndex) {
    Objects.requireNonNull(receiver, "receiver");
    Objects.requireNonNull(planKey, "planKey");
    ActiveState active = activeState(receiver, planKey);
    if (active == null) return physicalField;
    if (active.fields == null) return physicalField;
    if (fieldIndex < 0 || fieldIndex >= active.fields.length) {
      throw new IllegalArgumentException("Invalid stateful cache field index " + fieldIndex);
    }
    return active.fields[fieldIndex];
  }

  int activeColumn(Object receiver, String planKey) {
    ActiveState active = activeState(receiver, planKey);
    // Integer.MIN_VALUE means no frame is open for this pair; -1 means the physical baseline
    // frame.
    return active == null ? Integer.MIN_VALUE : active.armorColumn;
  }

  int receiverCount() {
    synchronized (receiverStates) {
      expungeStaleReceivers();
      return receiverStates.size();
    }
  }

  private ActiveState activeState(Object receiver, String planKey) {
    Deque<ActiveState> frames = activeStates.get();
    if (frames == null) return null;
    // ArrayDeque iterates from the most recent push, so a nested frame for the same receiver and
    // key shadows outer ones.
    for (ActiveState frame : frames) {
      if (frame.receiver == receiver && frame.planKey.equals(planKey)) return frame;
    }
    return null;
  }

  private PlanState planState(Object receiver, String planKey, boolean create) {
    Objects.requireNonNull(receiver, "receiver");
    Objects.requireNonNull(planKey, "planKey");
    synchronized (receiverStates) {
      expungeStaleReceivers();
      // A reference without a queue is enough for lookup, because equality compares referents by
      // identity; only a newly stored key gets the queue.
      IdentityWeakReference lookup = new IdentityWeakReference(receiver);
      Map<String, PlanState> plans = receiverStates.get(lookup);
      if (plans == null && create) {
        plans = new LinkedHashMap<>();
        receiverStates.put(new IdentityWeakReference(receiver, staleReceivers), plans);
      }
      if (plans == null) return null;
      PlanState plan = plans.get(planKey);
      if (plan == null && create) {
        plan = new PlanState();
        plans.put(planKey, plan);
      }
      return plan;
    }
  }

  /**
   * Drops the plan only if it is still the mapped instance and still empty. It marks the plan
   * removed so columnState retries, and drops the receiver entry when its last plan goes.
   */
  private void removePlan(Object receiver, String planKey, PlanState expected) {
    synchronized (receiverStates) {
      expungeStaleReceivers();
      IdentityWeakReference lookup = new IdentityWeakReference(receiver);
      Map<String, PlanState> plans = receiverStates.get(lookup);
      if (plans == null || plans.get(planKey) != expected) return;
      synchronized (expected) {
        if (!expected.columns.isEmpty()) return;
        plans.remove(planKey);
        expected.removed = true;
        if (plans.isEmpty()) receiverStates.remove(lookup);
      }
    }
  }

  private void expungeStaleReceivers() {
    IdentityWeakReference stale;
    // A polled reference has a cleared referent, yet removal still finds it, because equals
    // matches the same reference object and its hash was fixed at construction.
    while ((stale = (IdentityWeakReference) staleReceivers.poll()) != null) {
      receiverStates.remove(stale);
    }
  }

  private static final class PlanState {
    private final Map<Integer, Object[]> columns = new LinkedHashMap<>();
    /**
     * Stays -1 until the first column is stored; removed becomes true once removePlan has unmapped
     * this state.
     */
    private int fieldCount = -1;
    private boolean removed;
  }

  private record ActiveState(
      Object receiver, String planKey, int armorColumn, Object[] fields) {}

  /**
   * Hashes by the identityHashCode captured at construction, so the hash stays stable after the
   * referent is collected. Two references are equal only while both point to the same live object;
   * a cleared reference equals only itself.
   */
  private static final class IdentityWeakReference extends WeakReference<Object> {
    private final int identityHash;

    private IdentityWeakReference(Object referent) {
      super(referent);
      identityHash = System.identityHashCode(referent);
    }

    private IdentityWeakReference(Object referent, ReferenceQueue<Object> queue) {
      super(referent, queue);
      identityHash = System.identityHashCode(referent);
    }

    @Override
    public int hashCode() {
      return identityHash;
    }

    @Override
    public boolean equals(Object candidate) {
      if (this == candidate) return true;
      if (!(candidate instanceof IdentityWeakReference other)) return false;
      Object receiver = get();
      return receiver != null && receiver == other.get();
    }
  }
}
