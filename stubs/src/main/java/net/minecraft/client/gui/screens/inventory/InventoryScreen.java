// Stand-in for Minecraft's survival inventory screen: the player's inventory menu with its recipe book, the player drawn
// beside the slots (turned toward the mouse, through the entity render dispatcher), and the hovered stack's tooltip.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.gui.screens.recipebook.RecipeUpdateListener;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import org.joml.Quaternionf;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> implements RecipeUpdateListener {
    private static final ResourceLocation INVENTORY_TEXTURE = ResourceLocation.withDefaultNamespace("textures/gui/container/inventory.png");
    private final RecipeBookComponent recipeBookComponent = new RecipeBookComponent();

    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
        this.titleLabelX = 97;
    }

    @Override
    protected void init() {
        super.init();
        recipeBookComponent.init(width, height, minecraft, width < 379, menu);
        leftPos = recipeBookComponent.updateScreenPosition(width, imageWidth);
        addWidget(recipeBookComponent);
    }

    /** The screen, then the hovered stack's tooltip over it. */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.blit(INVENTORY_TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight);
        renderEntityInInventoryFollowsMouse(guiGraphics, leftPos + 26, topPos + 8, leftPos + 75, topPos + 78, 30, 0.0625F, mouseX, mouseY,
                minecraft.player);
    }

    /**
     * Draws the entity in the box from x1, y1 to x2, y2 (GUI pixels), scale pixels a block, its middle yOffset blocks
     * below the box's centre, turned toward the mouse (as if the mouse were as far in front of the screen as the box is
     * wide), through the entity render dispatcher, so its layers draw into the main render target.
     */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int scale,
            float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        float centerX = (x1 + x2) / 2.0F;
        float centerY = (y1 + y2) / 2.0F;
        float yaw = (float) Math.atan2(mouseX - centerX, x2 - x1);
        float pitch = (float) Math.atan2(mouseY - centerY, x2 - x1);
        PoseStack pose = guiGraphics.pose();
        pose.pushPose();
        pose.translate(centerX, centerY, 50.0F);
        // The GUI's y runs down, the entity's up.
        pose.scale(scale, -scale, scale);
        pose.mulPose(new Quaternionf().rotationXYZ(pitch, yaw, 0.0F));
        pose.translate(0.0F, -(entity.getBbHeight() / 2.0F + yOffset), 0.0F);
        guiGraphics.enableScissor(x1, y1, x2, y2);
        Minecraft minecraft = Minecraft.getInstance();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        minecraft.getEntityRenderDispatcher().render(entity, 0.0, 0.0, 0.0, 0.0F, 1.0F, pose, buffers, LevelRenderer.FULL_BRIGHT);
        buffers.endBatch();
        guiGraphics.disableScissor();
        pose.popPose();
    }

    @Override
    public void recipesUpdated() {
        recipeBookComponent.recipesUpdated();
    }

    @Override
    public RecipeBookComponent getRecipeBookComponent() {
        return recipeBookComponent;
    }
}
