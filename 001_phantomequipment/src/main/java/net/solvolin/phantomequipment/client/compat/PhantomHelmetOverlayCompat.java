/*
 * Draws helmet overlays for virtual head armor and answers whether the worn helmet or any visible
 * virtual helmet satisfies a predicate. Rendering takes the player's read-only visible virtual
 * passes. It keeps those whose head stack is non-empty, is not a carved pumpkin, and has an item
 * extension that redefines renderHelmetOverlay. Each kept pass is drawn inside the virtual armor
 * render context for that pass. Whether an extension class redefines the method is computed once
 * per class and cached in a ClassValue.
 */
package net.solvolin.phantomequipment.client.compat;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.solvolin.phantomequipment.PhantomEquipmentClientStateBridge;
import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** 只有 item extension 重写了 {@code renderHelmetOverlay} 时才为虚拟头盔渲染 overlay；
 * 是否重写的判断按类型缓存在 ClassValue 中。 */
public final class PhantomHelmetOverlayCompat {
    /**
     * True when either overload is declared somewhere other than IClientItemExtensions itself: the
     * one taking GuiGraphics and DeltaTracker, or the one taking two ints and a float.
     */
    private static final ClassValue<Boolean> CUSTOM_HELMET_OVERLAY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(final Class<?> type) {
            return overrides(type, ItemStack.class, Player.class, GuiGraphics.class, DeltaTracker.class)
                    || overrides(type, ItemStack.class, Player.class, int.class, int.class, float.class);
        }
    };

    private PhantomHelmetOverlayCompat() {}

    /** 检查可见的实体头盔或任一可见虚拟头盔是否满足谓词。 */
    public static boolean anyVisibleHeadMatches(
            final Player player,
            final Predicate<ItemStack> predicate
    ) {
        // The predicate is checked before the player, so a null predicate fails even for a null
        // player.
        Objects.requireNonNull(predicate, "predicate");
        if (player == null) {
            return false;
        }
        return anyVisibleHeadMatches(
                PhantomEquipmentVirtualEquipment.rawArmorStack(player, EquipmentSlot.HEAD),
                PhantomEquipmentClientStateBridge.isWornArmorSlotVisible(player, EquipmentSlot.HEAD),
                PhantomEquipmentVirtualEquipment.readOnlyVisibleArmorRenderPasses(player),
                predicate
        );
    }

    /**
     * Tests the physical helmet first, and only when it is visible and non-empty, then each pass's
     * head stack in order, so the predicate never sees an empty stack. For example, a hidden
     * physical helmet plus one pass whose head stack matches returns true from the loop.
     */
    static boolean anyVisibleHeadMatches(
            final ItemStack physicalHead,
            final boolean physicalVisible,
            final Iterable<PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass> visiblePhantomPasses,
            final Predicate<ItemStack> predicate
    ) {
        Objects.requireNonNull(physicalHead, "physicalHead");
        Objects.requireNonNull(visiblePhantomPasses, "visiblePhantomPasses");
        final Predicate<ItemStack> requiredPredicate = Objects.requireNonNull(predicate, "predicate");

        if (physicalVisible && !physicalHead.isEmpty() && requiredPredicate.test(physicalHead)) {
            return true;
        }
        for (final var pass : visiblePhantomPasses) {
            final ItemStack phantomHead = pass.stack(EquipmentSlot.HEAD);
            if (!phantomHead.isEmpty() && requiredPredicate.test(phantomHead)) {
                return true;
            }
        }
        return false;
    }

    public static void renderPhantomHelmetOverlays(
            final Player player,
            final GuiGraphics graphics,
            final DeltaTracker deltaTracker
    ) {
        if (player == null) {
            return;
        }
        final List<PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass> readOnlyPasses =
                PhantomEquipmentVirtualEquipment.readOnlyVisibleArmorRenderPasses(player);
        // An empty head stack is rejected before its extension is looked up, and a carved pumpkin
        // is never drawn through this path.
        visitMatchingProviders(readOnlyPasses, pass -> {
            final ItemStack stack = pass.stack(EquipmentSlot.HEAD);
            return !stack.isEmpty()
                    && !stack.is(Items.CARVED_PUMPKIN)
                    && hasCustomHelmetOverlay(IClientItemExtensions.of(stack));
        }, pass -> renderProvider(player, graphics, deltaTracker, pass));
    }

    private static void renderProvider(
            final Player player,
            final GuiGraphics graphics,
            final DeltaTracker deltaTracker,
            final PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass
    ) {
        // The head stack is read again from the pass; an empty stack draws nothing.
        final ItemStack focal = pass.stack(EquipmentSlot.HEAD);
        if (focal.isEmpty()) {
            return;
        }
        // The extension is looked up again for the focal stack and called within the virtual armor
        // render context for this player and pass.
        PhantomEquipmentVirtualEquipment.runWithPhantomArmorRenderContext(player, pass, () -> IClientItemExtensions.of(focal)
                .renderHelmetOverlay(focal, player, graphics, deltaTracker));
    }

    /**
     * Null and the default extension never count. Any other extension is answered from the
     * per-class cache, so instances of one class share a single reflective check.
     */
    static boolean hasCustomHelmetOverlay(final IClientItemExtensions extensions) {
        return extensions != null
                && extensions != IClientItemExtensions.DEFAULT
                && CUSTOM_HELMET_OVERLAY.get(extensions.getClass());
    }

    /**
     * Generic filter-then-consume loop: each provider is tested once and, if it matches, passed to
     * the consumer in iteration order.
     */
    static <T> void visitMatchingProviders(
            final Iterable<? extends T> providers,
            final Predicate<? super T> predicate,
            final Consumer<? super T> consumer
    ) {
        Objects.requireNonNull(providers, "providers");
        final Predicate<? super T> requiredPredicate = Objects.requireNonNull(predicate, "predicate");
        final Consumer<? super T> requiredConsumer = Objects.requireNonNull(consumer, "consumer");
        for (final T provider : providers) {
            if (requiredPredicate.test(provider)) {
                requiredConsumer.accept(provider);
            }
        }
    }

    private static boolean overrides(
            final Class<?> type,
            final Class<?>... parameterTypes
    ) {
        try {
            // getMethod also finds inherited public methods, including interface defaults, so an
            // overload left at its default reports IClientItemExtensions as its declaring class.
            final Method method = type.getMethod("renderHelmetOverlay", parameterTypes);
            return method.getDeclaringClass() != IClientItemExtensions.class;
        } catch (final ReflectiveOperationException | LinkageError | SecurityException exception) {
            // 反射失败时按已重写处理，避免漏掉自定义 overlay。
            return true;
        }
    }
}
