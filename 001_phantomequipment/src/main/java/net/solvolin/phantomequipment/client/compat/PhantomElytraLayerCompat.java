/*
 * Filters virtual armor render passes down to those holding a chest entry and hands each one to a
 * caller-supplied consumer, in iteration order.
 */
package net.solvolin.phantomequipment.client.compat;

import java.util.Objects;
import java.util.function.Consumer;

import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.minecraft.world.entity.EquipmentSlot;

/** 只把含有 chest 条目的虚拟盔甲渲染 pass 交给调用方。 */
public final class PhantomElytraLayerCompat {
    private PhantomElytraLayerCompat() {}

    /**
     * A pass with several chest entries is still delivered once. A null iterable or consumer
     * throws NullPointerException up front; a null pass throws only when iteration reaches it.
     */
    public static void visitChestPasses(
            final Iterable<? extends PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass> passes,
            final Consumer<? super PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass> consumer
    ) {
        final Iterable<? extends PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass> requiredPasses =
                Objects.requireNonNull(passes, "passes");
        final Consumer<? super PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass> requiredConsumer =
                Objects.requireNonNull(consumer, "consumer");
        for (final var pass : requiredPasses) {
            Objects.requireNonNull(pass, "pass");
            if (hasChestProvider(pass)) {
                requiredConsumer.accept(pass);
            }
        }
    }

    /**
     * Stops at the first CHEST entry; a pass with no entries returns false.
     */
    private static boolean hasChestProvider(
            final PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass
    ) {
        for (final var entry : pass.entries()) {
            if (entry.slot() == EquipmentSlot.CHEST) {
                return true;
            }
        }
        return false;
    }
}
