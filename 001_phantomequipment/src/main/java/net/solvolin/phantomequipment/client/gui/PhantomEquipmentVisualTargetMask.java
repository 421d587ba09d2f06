/*
 * Records which absolute slots inside one equipment kind's range [start, endExclusive) are
 * targets, stored as bits offset by kind.start(). from tests every slot in the range once with the
 * given predicate and freezes the result. The query methods visit only the set bits and add start
 * back to report absolute slots. The constructor clones the bit set and no method changes it, so a
 * mask never changes after creation.
 */
package net.solvolin.phantomequipment.client.gui;

import java.util.BitSet;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import net.solvolin.phantomequipment.armor.PhantomEquipmentKind;

public final class PhantomEquipmentVisualTargetMask {
    private final PhantomEquipmentKind kind;
    private final BitSet localSlots;

    private PhantomEquipmentVisualTargetMask(PhantomEquipmentKind kind, BitSet localSlots) {
        this.kind = Objects.requireNonNull(kind, "kind");
        // Cloning means later changes to the passed BitSet cannot alter this mask.
        this.localSlots = (BitSet) Objects.requireNonNull(localSlots, "localSlots").clone();
    }

    public static PhantomEquipmentVisualTargetMask from(
            PhantomEquipmentKind kind,
            IntPredicate absoluteSlotTarget
    ) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(absoluteSlotTarget, "absoluteSlotTarget");
        // Bit i stands for absolute slot start + i; for example, with start 36, slot 38 sets bit
        // 2.
        BitSet targets = new BitSet(kind.endExclusive() - kind.start());
        for (int absoluteSlot = kind.start(); absoluteSlot < kind.endExclusive(); absoluteSlot++) {
            if (absoluteSlotTarget.test(absoluteSlot)) {
                targets.set(absoluteSlot - kind.start());
            }
        }
        return new PhantomEquipmentVisualTargetMask(kind, targets);
    }

    public PhantomEquipmentKind kind() {
        return this.kind;
    }

    public boolean isTarget(int absoluteSlot) {
        // Slots outside the kind's range return false instead of being mapped to a negative or
        // out-of-range bit.
        return absoluteSlot >= this.kind.start()
                && absoluteSlot < this.kind.endExclusive()
                && this.localSlots.get(absoluteSlot - this.kind.start());
    }

    public boolean hasAny() {
        return !this.localSlots.isEmpty();
    }

    public boolean anyMatch(IntPredicate predicate) {
        Objects.requireNonNull(predicate, "predicate");
        // nextSetBit visits only target slots, in ascending order, and stops when it returns -1.
        for (int localSlot = this.localSlots.nextSetBit(0); localSlot >= 0;
             localSlot = this.localSlots.nextSetBit(localSlot + 1)) {
            if (predicate.test(this.kind.start() + localSlot)) {
                return true;
            }
        }
        return false;
    }

    public boolean allMatch(IntPredicate predicate) {
        Objects.requireNonNull(predicate, "predicate");
        // An empty mask gives false here, unlike the vacuous true that "all" usually means.
        if (this.localSlots.isEmpty()) {
            return false;
        }
        for (int localSlot = this.localSlots.nextSetBit(0); localSlot >= 0;
             localSlot = this.localSlots.nextSetBit(localSlot + 1)) {
            if (!predicate.test(this.kind.start() + localSlot)) {
                return false;
            }
        }
        return true;
    }

    public int firstMatch(IntPredicate predicate) {
        Objects.requireNonNull(predicate, "predicate");
        for (int localSlot = this.localSlots.nextSetBit(0); localSlot >= 0;
             localSlot = this.localSlots.nextSetBit(localSlot + 1)) {
            int absoluteSlot = this.kind.start() + localSlot;
            if (predicate.test(absoluteSlot)) {
                return absoluteSlot;
            }
        }
        // -1 means no target slot satisfied the predicate.
        return -1;
    }

    public void forEach(IntConsumer action) {
        Objects.requireNonNull(action, "action");
        for (int localSlot = this.localSlots.nextSetBit(0); localSlot >= 0;
             localSlot = this.localSlots.nextSetBit(localSlot + 1)) {
            action.accept(this.kind.start() + localSlot);
        }
    }
}
