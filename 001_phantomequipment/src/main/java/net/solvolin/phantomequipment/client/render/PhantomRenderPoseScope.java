/*
 * Runs an action between pushPose and an unwind matched by identity rather than by depth. The pose
 * on top before the push and the pose created by the push are both recorded. Afterwards, restore
 * pops until the top is one of them, then pops the pushed pose if that is where it stopped. Extra
 * poses the action left behind are discarded, and an early pop back to the entry pose is not
 * popped twice.
 */
package net.solvolin.phantomequipment.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;
import java.util.function.Supplier;

/// 回放 action 的 PoseStack push/pop 生命周期。
public final class PhantomRenderPoseScope {
    /// 私有构造，避免 pose 生命周期入口实例化。
    private PhantomRenderPoseScope() {
    }

    /** PoseStack 只保证深度，终点提前、被继承同深度覆盖或内层脏新增都必须从进入的身份收敛。 */
    /// PoseStack push/pop 成对生命周期的实现边界。
    public static <T> T call(final PoseStack poseStack, final Supplier<? extends T> action) {
        Objects.requireNonNull(poseStack, "poseStack");
        Objects.requireNonNull(action, "action");
        // These references are taken before and after the push. The unwind later compares against
        // exactly these objects.
        final PoseStack.Pose baseline = poseStack.last();
        poseStack.pushPose();
        final PoseStack.Pose owned = poseStack.last();
        try {
            return action.get();
        } finally {
            restore(poseStack, baseline, owned);
        }
    }

    /// 把调用者当前活动 Pose 显式恢复到约定边界。
    private static void restore(final PoseStack poseStack, final PoseStack.Pose baseline, final PoseStack.Pose owned) {
        var current = poseStack.last();
        // This loop compares references, not depth, so a different pose at the same depth is still
        // popped.
        while (current != baseline && current != owned) {
            poseStack.popPose();
            current = poseStack.last();
        }
        if (current == owned) {
            poseStack.popPose();
        }
    }
}
