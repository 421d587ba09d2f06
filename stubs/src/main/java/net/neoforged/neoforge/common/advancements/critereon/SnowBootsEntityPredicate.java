// Stand-in for NeoForge's snow-boots entity predicate (for advancements and loot conditions): the entity wears boots
// that walk on powder snow.
package net.neoforged.neoforge.common.advancements.critereon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public record SnowBootsEntityPredicate() {
    public boolean matches(Entity entity, ServerLevel level, Vec3 position) {
        return entity instanceof LivingEntity living && living.getItemBySlot(EquipmentSlot.FEET).canWalkOnPowderedSnow(living);
    }
}
