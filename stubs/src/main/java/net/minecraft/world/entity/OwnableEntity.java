// Stand-in for Minecraft's ownable entity (tamed animals and the like).
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    /** The owner, when it is loaded in the entity's level. */
    LivingEntity getOwner();
}
