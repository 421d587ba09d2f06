/*
 * Works out which armor slot bits a render layer may replay, and walks only the render passes
 * inside those bits. A layer's declared four-bit mask counts only if reflection confirms that the
 * exact class declares both the ten-argument render method and a public final synthetic
 * zero-argument int mask accessor. Each class's yes-or-no result is cached. The declared mask is
 * then intersected with a baseline probe in provedReplayMask, and the result is the mask handed to
 * visitMatchingPassesWhile. So the intended order is armorSlotMask, then provedReplayMask, then
 * the visit.
 */
package net.solvolin.phantomequipment.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.function.Predicate;

import net.solvolin.phantomequipment.armor.PhantomEquipmentVirtualEquipment;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.Entity;

/// 幻影装备虚拟态盔甲渲染姿态的唯一候选、mask 与责任判定。
public final class PhantomArmorRenderLayerPolicy {
    /// mask 访问方法名，反射校验时要求它在 render 所属类中以合成方法声明。
    private static final String MASK_METHOD = "phantomEquipment$semanticBody$visualReplayArmorMask";

    /** ClassValue 缓存成功与失败，避免每条渲染候选重复反射和 LinkageError 路径。 */
    private static final ClassValue<Boolean> DECLARED_REPLAY_CONTRACT = new ClassValue<>() {
        /// 按类计算一次合同判定结果。
        @Override
        protected Boolean computeValue(Class<?> type) {
            // The reflective check turns every failure into false instead of throwing. So the
            // cache holds negative results too, and a class that fails is not inspected again on
            // later render candidates.
            return declaresReplayContractForRenderOwner(type);
        }
    };

    /// 私有构造，强制候选判定和责任过滤经过同一静态入口。
    private PhantomArmorRenderLayerPolicy() {
    }

    /**
     * 合同失败归零，声明 mask 只作为后续 baseline 证明输入。
     *
     * @param renderLayer 需要判定的 render layer
     * @return 经完整合同验证后的 armor slot mask
     */
    public static int armorSlotMask(final RenderLayer<?, ?> renderLayer) {
        // Implementing the interface alone is not enough; the runtime class must also pass the
        // reflective contract. For example, a declared value of 0x13 passes through as 0x03, since
        // only the low four bits survive.
        if (renderLayer instanceof PhantomArmorRenderLayerReplay replay
                && DECLARED_REPLAY_CONTRACT.get(renderLayer.getClass())) {
            return replay.phantomEquipment$semanticBody$visualReplayArmorMask() & 0x0F;
        }
        return 0;
    }

    /// 返回 exact baseline 已证明的盔甲责任位。
    public static int provedReplayMask(final int declaredMask, final PhantomEquipmentVirtualEquipment.ArmorRenderLayerProbeResult baseline) {
        Objects.requireNonNull(baseline, "baseline");
        // Without a baseline replay claim nothing counts as proven, whatever the layer declared.
        if (!baseline.replayClaimed()) {
            return 0;
        }
        // Worked example: declared 0b0111 and baseline 0b0101 give 0b0101, so a slot bit survives
        // only when both sides agree.
        return declaredMask & baseline.armorSlotMask() & 0x0F;
    }

    /// 只在已证明责任与虚拟盔甲 slot 相交时访问 pass。
    public static boolean visitMatchingPassesWhile(final Iterable<? extends PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass> passes, final int armorSlotMask,
                                                   final Predicate<? super PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass> visitor) {
        Objects.requireNonNull(passes, "passes");
        Objects.requireNonNull(visitor, "visitor");
        final int sanitizedMask = armorSlotMask & 0x0F;
        // A zero mask returns before iterating, so null elements in passes go undetected in that
        // case.
        if (sanitizedMask == 0) {
            return false;
        }
        var visited = false;
        for (var pass : passes) {
            // A null pass throws, even when it comes after passes that were already visited.
            Objects.requireNonNull(pass, "pass");
            if (!touchesMask(pass, sanitizedMask)) {
                continue;
            }
            // Returns true only if at least one pass matched and every visit returned true. A
            // visitor returning false stops the loop at once and yields false. No match at all,
            // including an empty iterable, also yields false.
            visited = true;
            if (!visitor.test(pass)) {
                return false;
            }
        }
        return visited;
    }

    /// 要求渲染擦除面和合成声明属于同一显式实现类。
    static boolean declaresReplayContractForRenderOwner(final Class<?> type) {
        try {
            Method render = type.getMethod(
                    "render",
                    PoseStack.class,
                    MultiBufferSource.class,
                    int.class,
                    Entity.class,
                    float.class,
                    float.class,
                    float.class,
                    float.class,
                    float.class,
                    float.class
            );
            Class<?> renderOwner = render.getDeclaringClass();
            // getMethod also finds inherited public methods. Comparing the declaring class with
            // the type rejects subclasses that inherit render from a parent rather than declaring
            // it themselves.
            if (renderOwner != type
                    || !PhantomArmorRenderLayerReplay.class.isAssignableFrom(renderOwner)) {
                return false;
            }
            // getDeclaredMethod looks only at the render owner itself, so the mask accessor must
            // be declared alongside render. A missing method throws, and the catch below turns
            // that into false.
            Method mask = renderOwner.getDeclaredMethod(MASK_METHOD);
            return mask.getReturnType() == int.class
                    && mask.getParameterCount() == 0
                    && Modifier.isPublic(mask.getModifiers())
                    && Modifier.isFinal(mask.getModifiers())
                    && mask.isSynthetic();
        } catch (ReflectiveOperationException | LinkageError | SecurityException exception) {
            return false;
        }
    }

    /// 判定一组 pass 是否触及当前 owner 已证明的盔甲范围。
    private static boolean touchesMask(final PhantomEquipmentVirtualEquipment.PhantomArmorRenderPass pass, final int armorSlotMask) {
        for (var entry : pass.entries()) {
            // The shift binds tighter than the bitwise AND, so this tests the single bit at the
            // slot's index. A slot with index 4 or higher can never match a mask already cut to
            // 0x0F.
            if ((armorSlotMask & 1 << entry.slot().getIndex()) != 0) {
                return true;
            }
        }
        return false;
    }
}
