// Stand-in for Minecraft's armor layer: for the chest, legs, feet and head, in that order, reads the item in the slot
// and, if it is armor for that slot, asks the item renderer for its model and draws it on the body (display context NONE).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;
    private final ItemRenderer itemRenderer;

    public HumanoidArmorLayer(A innerModel, A outerModel, ItemRenderer itemRenderer) {
        this.innerModel = innerModel;
        this.outerModel = outerModel;
        this.itemRenderer = itemRenderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        renderArmorPiece(poseStack, bufferSource, entity, EquipmentSlot.CHEST, packedLight, outerModel, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        renderArmorPiece(poseStack, bufferSource, entity, EquipmentSlot.LEGS, packedLight, innerModel, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        renderArmorPiece(poseStack, bufferSource, entity, EquipmentSlot.FEET, packedLight, outerModel, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        renderArmorPiece(poseStack, bufferSource, entity, EquipmentSlot.HEAD, packedLight, outerModel, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    private void renderArmorPiece(PoseStack poseStack, MultiBufferSource bufferSource, T entity, EquipmentSlot slot, int packedLight,
            A model, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = entity.getItemBySlot(slot);
        if (stack.getItem() instanceof ArmorItem armor && armor.getEquipmentSlot() == slot) {
            // The model and pose arguments are ignored; the piece goes through the item renderer,
            // unlike Minecraft, which copies the body's pose into that armor model and draws it
            // with the armor's texture, dye and trim.
            itemRenderer.render(stack, ItemDisplayContext.NONE, false, poseStack, bufferSource, packedLight, OverlayTexture.NO_OVERLAY,
                    itemRenderer.getModel(stack, entity.level(), entity, entity.getId()));
        }
    }
}
