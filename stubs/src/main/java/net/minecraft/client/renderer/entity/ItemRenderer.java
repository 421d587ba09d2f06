// Stand-in for Minecraft's item renderer: the model of an item stack and its drawing (the stand-in draws nothing: the
// stack, display context and pose are recorded in the client's main render target).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.joml.Matrix4f;

public class ItemRenderer {
    private final BakedModel model = new BakedModel();

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return model;
    }

    public void render(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay, BakedModel model) {
        Minecraft.getInstance().getMainRenderTarget().draw(new RenderTarget.Item(stack.copy(), displayContext, new Matrix4f(poseStack.last().pose())));
    }
}
