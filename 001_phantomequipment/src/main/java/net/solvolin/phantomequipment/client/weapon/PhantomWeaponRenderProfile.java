/*
 * Immutable, validated settings for drawing a weapon. The compact constructor normalizes the blade
 * axis, makes the face normal unit length and orthogonal to the blade, bounds the anchor and the
 * scale, and wraps roll into [-180, 180). It rejects bad input with exceptions rather than
 * clamping. RendererKind separately classifies renderers as baked, custom or either.
 */
package net.solvolin.phantomequipment.client.weapon;

import java.util.Objects;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

/// 武器本地渲染的不可变领域值。
public record PhantomWeaponRenderProfile(
        /// 该 profile 适用的物品显示上下文。
        ItemDisplayContext displayContext,
        /// 刀柄指向刀尖的本地轴。
        Vec3 handleToTipAxis,
        /// 刀面的本地法线。
        Vec3 faceNormal,
        /// 渲染锚点偏移。
        Vec3 anchorOffset,
        /// 缩放倍率。
        float scaleMultiplier,
        /// 绕刀刃轴的滚转角度。
        float rollDegrees
) {
    /// 允许描述零锚点武器的较小轴，但拒绝接近浮点噪声的输入。
    private static final double AXIS_EPSILON_SQR = 1.0e-8D;
    /// 锚点偏移各分量的绝对值上限。
    private static final double MAX_ANCHOR_COMPONENT = 16.0D;
    /// 最小缩放倍率，拒绝 0 或负缩放。
    private static final float MIN_SCALE_MULTIPLIER = 0.01F;
    /// 最大缩放倍率。
    private static final float MAX_SCALE_MULTIPLIER = 8.0F;
    /**
     * Makes both x and y of the default diagonal blade equal to 1/√2, so that axis already has
     * unit length.
     */
    private static final double INVERSE_SQRT_TWO = 1.0D / Math.sqrt(2.0D);

    /// 默认 profile：刀刃沿对角线，刀面朝 +Z，无偏移、无缩放、无滚转。
    public static final PhantomWeaponRenderProfile DEFAULT = new PhantomWeaponRenderProfile(
            ItemDisplayContext.NONE,
            new Vec3(INVERSE_SQRT_TWO, INVERSE_SQRT_TWO, 0.0D),
            new Vec3(0.0D, 0.0D, 1.0D),
            Vec3.ZERO,
            1.0F,
            0.0F
    );

    public PhantomWeaponRenderProfile {
        displayContext = Objects.requireNonNull(displayContext, "displayContext");
        // The blade must be normalized first, because the face projection below uses it as a unit
        // vector.
        handleToTipAxis = normalizeAxis(handleToTipAxis, "handleToTipAxis");
        final Vec3 rawFace = requireFinite(faceNormal, "faceNormal");
        // Worked example: face (1,0,1) with blade (1,0,0) becomes (0,0,1). A face parallel to the
        // blade leaves nearly zero and is rejected.
        final Vec3 orthogonalFace = rawFace.subtract(handleToTipAxis.scale(rawFace.dot(handleToTipAxis)));
        if (orthogonalFace.lengthSqr() <= AXIS_EPSILON_SQR) {
            throw new IllegalArgumentException("faceNormal must not be parallel to handleToTipAxis");
        }
        // Stored faces are always unit and orthogonal to the blade. The orientation code relies on
        // this when it takes their cross product as the side axis.
        faceNormal = orthogonalFace.normalize();
        anchorOffset = requireFinite(anchorOffset, "anchorOffset");
        // The bound is inclusive: a component of exactly 16 is accepted, while 16.5 throws.
        if (Math.abs(anchorOffset.x) > MAX_ANCHOR_COMPONENT
                || Math.abs(anchorOffset.y) > MAX_ANCHOR_COMPONENT
                || Math.abs(anchorOffset.z) > MAX_ANCHOR_COMPONENT) {
            throw new IllegalArgumentException("anchorOffset components must stay within +/-" + MAX_ANCHOR_COMPONENT);
        }
        // NaN fails the isFinite check. The bounds 0.01 and 8 themselves are accepted.
        if (!Float.isFinite(scaleMultiplier)
                || scaleMultiplier < MIN_SCALE_MULTIPLIER
                || scaleMultiplier > MAX_SCALE_MULTIPLIER) {
            throw new IllegalArgumentException("scaleMultiplier must be finite and between "
                    + MIN_SCALE_MULTIPLIER + " and " + MAX_SCALE_MULTIPLIER);
        }
        if (!Float.isFinite(rollDegrees)) {
            throw new IllegalArgumentException("rollDegrees must be finite");
        }
        rollDegrees = normalizeDegrees(rollDegrees);
    }

    /// 校验轴有限且非零后归一化。
    private static Vec3 normalizeAxis(final Vec3 value, final String name) {
        final var finite = requireFinite(value, name);
        if (finite.lengthSqr() <= AXIS_EPSILON_SQR) {
            throw new IllegalArgumentException(name + " must not be a zero vector");
        }
        return finite.normalize();
    }

    /// 要求向量非空且三个分量均为有限值。
    private static Vec3 requireFinite(final Vec3 value, final String name) {
        Objects.requireNonNull(value, name);
        if (!Double.isFinite(value.x) || !Double.isFinite(value.y) || !Double.isFinite(value.z)) {
            throw new IllegalArgumentException(name + " must contain finite values");
        }
        return value;
    }

    /// 把角度规整到 [-180, 180) 区间。
    private static float normalizeDegrees(final float degrees) {
        // Floating-point remainder keeps the sign of the dividend. So 540 gives 180, which becomes
        // -180, and -190 becomes 170. -540 gives -180, which stays, because only values below -180
        // are shifted.
        var normalized = degrees % 360.0F;
        if (normalized >= 180.0F) {
            normalized -= 360.0F;
        } else if (normalized < -180.0F) {
            normalized += 360.0F;
        }
        return normalized;
    }

    /// profile 适用的 renderer 分类。
    public enum RendererKind {
        ANY,
        BAKED,
        CUSTOM;

        /// 判断 renderer 是否属于该分类。
        public boolean matches(final boolean customRenderer) {
            // AND binds tighter than OR. ANY matches either kind, CUSTOM matches only custom
            // renderers, and BAKED matches only non-custom ones.
            return this == ANY || this == CUSTOM && customRenderer || this == BAKED && !customRenderer;
        }
    }
}
