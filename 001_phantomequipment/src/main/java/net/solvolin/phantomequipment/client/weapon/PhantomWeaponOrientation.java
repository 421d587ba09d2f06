/*
 * Builds a rotation that carries a profile's local blade, side and face axes onto world axes
 * derived from an outward blade direction and a plane normal. The profile's roll is applied about
 * the blade along the way. apply multiplies the result into the pose stack as a quaternion. Null,
 * non-finite, near-zero or parallel inputs fall back to fixed directions instead of failing, so
 * rotation always returns a matrix.
 */
package net.solvolin.phantomequipment.client.weapon;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/// 把武器局部刃向量旋到世界刃向量，并只用面法线世界向量补最小滚转。
public final class PhantomWeaponOrientation {
    /** 轴长平方不超过该值时不做归一化，改用 fallback。 */
    private static final double AXIS_EPSILON_SQR = 1.0e-8D;

    /// 私有构造，工具类不实例化。
    private PhantomWeaponOrientation() {
    }

    /// 把一组局部轴旋转到目标方向和面法线求得的正交基。
    public static void apply(final PoseStack poseStack, final PhantomWeaponRenderProfile profile, final Vec3 worldBladeOutward, final Vec3 worldPlaneNormal) {
        // The matrix is orthonormal up to float rounding. Normalizing the quaternion removes the
        // drift left after reading it.
        poseStack.mulPose(new Quaternionf().setFromNormalized(rotation(profile, worldBladeOutward, worldPlaneNormal)).normalize());
    }

    /** 输入为刀背出刃方向/平面法线；平行法线被降级为确定补偿，不污染 RenderProfile。 */
    /// 由刀背、刀尖、刀面和合法配置构造局部到世界基底旋转。
    public static Matrix3f rotation(final PhantomWeaponRenderProfile profile, final Vec3 worldBladeOutward, final Vec3 worldPlaneNormal) {
        // A null profile uses DEFAULT. A missing or degenerate blade direction becomes +X.
        final var safeProfile = profile == null ? PhantomWeaponRenderProfile.DEFAULT : profile;
        final var worldBlade = normalizeOrFallback(worldBladeOutward, new Vec3(1.0D, 0.0D, 0.0D));
        var worldFace = orthogonalFace(worldPlaneNormal, worldBlade, fallbackFace(worldBlade));
        // Roll turns the face about the world blade. Angles below the tolerance are skipped so
        // that round-off does not perturb the face.
        if (Math.abs(safeProfile.rollDegrees()) > 0.00001F) {
            worldFace = rotateAroundAxis(worldFace, worldBlade, Math.toRadians(safeProfile.rollDegrees())).normalize();
        }
        final var localBlade = safeProfile.handleToTipAxis();
        final var localFace = safeProfile.faceNormal();
        // The profile already stores unit vectors with the face orthogonal to the blade, so their
        // cross product is unit length. This gives a right-handed blade, side, face basis.
        final var localSide = localFace.cross(localBlade).normalize();
        final var worldSide = worldFace.cross(worldBlade).normalize();
        final var localBasis = basis(localBlade, localSide, localFace);
        final var worldBasis = basis(worldBlade, worldSide, worldFace);
        // R = W·Lᵀ, where the transpose of the orthonormal local basis is its inverse. Traced:
        // R·localBlade = W·e0 = worldBlade, and likewise for the side and face columns.
        return new Matrix3f(worldBasis).mul(new Matrix3f(localBasis).transpose());
    }

    /// 把三个局部/目标轴转换为同一坐标系下的矩阵基。
    private static Matrix3f basis(final Vec3 blade, final Vec3 side, final Vec3 face) {
        final var basis = new Matrix3f();
        basis.setColumn(0, (float) blade.x, (float) blade.y, (float) blade.z);
        basis.setColumn(1, (float) side.x, (float) side.y, (float) side.z);
        basis.setColumn(2, (float) face.x, (float) face.y, (float) face.z);
        return basis;
    }

    /** 非有限或平行输入使用同一 fallback。 */
    /// 从目标面法线中扣除出刃方向，得到第二基底轴。
    private static Vec3 orthogonalFace(final Vec3 candidate, final Vec3 blade, final Vec3 fallback) {
        final var finiteCandidate = isFinite(candidate) ? candidate : fallback;
        // This subtracts the projection onto the blade, leaving the part of the normal
        // perpendicular to it.
        var orthogonal = finiteCandidate.subtract(blade.scale(finiteCandidate.dot(blade)));
        if (orthogonal.lengthSqr() <= AXIS_EPSILON_SQR) {
            // A parallel input collapses here: normal (1,0,0) with blade (1,0,0) leaves zero, so
            // the fallback is orthogonalized instead.
            orthogonal = fallback.subtract(blade.scale(fallback.dot(blade)));
        }
        return normalizeOrFallback(orthogonal, fallback);
    }

    /// 从刀背方向生成稳定的正交面法线 fallback。
    private static Vec3 fallbackFace(final Vec3 blade) {
        // When the blade is nearly vertical, +Y would be nearly parallel to it, so +Z is used. For
        // example, blade (0,1,0) takes +Z, which is already orthogonal.
        final var candidate = Math.abs(blade.y) < 0.9D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(0.0D, 0.0D, 1.0D);
        final var orthogonal = candidate.subtract(blade.scale(candidate.dot(blade)));
        return normalizeOrFallback(orthogonal, new Vec3(1.0D, 0.0D, 0.0D));
    }

    /// 对方向生成器输入统一完成归一化和退化降级。
    private static Vec3 normalizeOrFallback(final Vec3 value, final Vec3 fallback) {
        if (!isFinite(value) || value.lengthSqr() <= AXIS_EPSILON_SQR) {
            return fallback.normalize();
        }
        return value.normalize();
    }

    /// 判断 Vec3 分量是否全部有限。
    private static boolean isFinite(final Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /// 绕目标刀背轴执行滚转。
    private static Vec3 rotateAroundAxis(final Vec3 vector, final Vec3 axis, final double angle) {
        final var cosine = Math.cos(angle);
        final var sine = Math.sin(angle);
        // This is Rodrigues' rotation formula. It assumes a unit axis, which holds because the
        // blade has already been normalized.
        return vector.scale(cosine).add(axis.cross(vector).scale(sine)).add(axis.scale(axis.dot(vector) * (1.0D - cosine)));
    }
}
