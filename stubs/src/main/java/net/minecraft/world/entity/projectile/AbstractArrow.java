// Stand-in for Minecraft's arrow base: hurts what it hits by its speed, remembers the bow it came from, and whether it may be
// picked up. The stand-in world is flat at height 0: an arrow that falls to it stays in the ground, where a player who
// touches it picks it up if allowed.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private final ItemStack pickupItemStack;
    private final ItemStack firedFromWeapon;
    private final double baseDamage = 2.0;
    private boolean critArrow;
    protected boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = new ItemStack(Items.ARROW);
        this.firedFromWeapon = null;
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level, LivingEntity owner, ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        super(type, level);
        this.pickupItemStack = pickupItemStack.copy();
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
    }

    /** A player's arrow may be picked up unless something disallowed it before. */
    @Override
    public void setOwner(Entity owner) {
        super.setOwner(owner);
        if (owner instanceof Player && pickup == Pickup.DISALLOWED) {
            pickup = Pickup.ALLOWED;
        }
    }

    @Override
    public void tick() {
        if (inGround) {
            tickCount++;
            return;
        }
        super.tick();
        if (!isRemoved() && getY() <= 0.0) {
            inGround = true;
            setPos(getX(), 0.0, getZ());
            setDeltaMovement(Vec3.ZERO);
        }
    }

    @Override
    public void playerTouch(Player player) {
        if (!level().isClientSide() && inGround && pickup == Pickup.ALLOWED && player.getInventory().add(pickupItemStack.copy())) {
            discard();
        }
    }

    public void setCritArrow(boolean critArrow) {
        this.critArrow = critArrow;
    }

    @Override
    public ItemStack getWeaponItem() {
        return firedFromWeapon;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        int damage = (int) Math.ceil(Math.min(getDeltaMovement().length() * baseDamage, Integer.MAX_VALUE));
        if (critArrow) {
            damage += getRandom().nextInt(damage / 2 + 2);
        }
        Entity owner = getOwner();
        if (target.hurt(damageSources().arrow(this, owner == null ? this : owner), damage)) {
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
