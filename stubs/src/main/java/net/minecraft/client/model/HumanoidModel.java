// Stand-in for Minecraft's humanoid model: the body of players and humanoid mobs, and the models their armor is drawn on.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements HeadedModel {
}
