// Stand-in for Minecraft's projectile weapon item (bow, crossbow).
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;

public abstract class ProjectileWeaponItem extends Item {
    protected ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    /** The ammo this weapon can shoot; none unless the weapon says. */
    public Predicate<ItemStack> getAllSupportedProjectiles() {
        return stack -> false;
    }

    /** NeoForge: the ammo used when a creative player has none. */
    public ItemStack getDefaultCreativeAmmo(LivingEntity entity, ItemStack weapon) {
        return new ItemStack(Items.ARROW);
    }
}
