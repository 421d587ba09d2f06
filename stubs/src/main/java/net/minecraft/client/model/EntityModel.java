// Stand-in for Minecraft's entity model: the shape an entity renderer draws (the stand-in's models have no parts).
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
