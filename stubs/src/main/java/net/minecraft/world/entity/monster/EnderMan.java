// Stand-in for Minecraft's enderman: each tick it turns on the nearest player within 64 blocks who looks it in the eye,
// unless that player's helmet is a mask for it.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

public class EnderMan extends LivingEntity {
    private LivingEntity target;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() {
        return target;
    }

    /** The player looks at the enderman's eyes, within a margin that narrows with distance, and nothing is in between. */
    boolean isLookingAtMe(Player player) {
        ItemStack helmet = player.getInventory().armor.get(3);
        if (CommonHooks.shouldSuppressEnderManAnger(this, player, helmet)) {
            return false;
        }
        Vec3 view = player.getViewVector(1.0F).normalize();
        Vec3 toEyes = new Vec3(getX() - player.getX(), getEyeY() - player.getEyeY(), getZ() - player.getZ());
        double distance = toEyes.length();
        return view.dot(toEyes.normalize()) > 1.0 - 0.025 / distance && player.hasLineOfSight(this);
    }

    @Override
    public void tick() {
        super.tick();
        if (target == null && !level().isClientSide()) {
            Player nearest = null;
            for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(64.0), Player::isAlive)) {
                if ((nearest == null || distanceToSqr(player) < distanceToSqr(nearest)) && isLookingAtMe(player)) {
                    nearest = player;
                }
            }
            target = nearest;
        }
    }
}
