// Stand-in for Minecraft's bow: drawn while used; on release it fires an arrow whose speed grows with the draw.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Unlike the game, no arrow-nock event is posted first, so listeners cannot replace this
        // result.
        ItemStack bow = player.getItemInHand(hand);
        if (!player.isCreative() && player.getProjectile(bow).isEmpty()) {
            return InteractionResultHolder.fail(bow);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(bow);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    /** Posts the arrow-loose event with the ticks drawn, then fires one arrow unless cancelled or drawn too briefly. */
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) {
            return;
        }
        ItemStack ammo = player.getProjectile(stack);
        if (ammo.isEmpty()) {
            return;
        }
        ArrowLooseEvent event = NeoForge.EVENT_BUS.post(new ArrowLooseEvent(player, stack, level, getUseDuration(stack, entity) - timeLeft));
        if (event.isCanceled() || event.getCharge() < 0) {
            return;
        }
        float power = getPowerForTime(event.getCharge());
        if (power < 0.1F || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // The game draws extra arrows for multishot, plays a sound and counts a stat; this stub
        // fires a single arrow and does none of these.
        ItemStack shot = player.isCreative() ? ammo.copyWithCount(1) : ammo.split(1);
        Arrow arrow = new Arrow(level, player, shot, stack);
        Vec3 look = player.getLookAngle();
        arrow.shoot(look.x, look.y, look.z, power * 3.0F, 1.0F);
        arrow.setCritArrow(power == 1.0F);
        if (player.isCreative()) {
            arrow.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
        }
        stack.hurtAndBreak(1, serverLevel, player, item -> {});
        level.addFreshEntity(arrow);
    }

    /** Draw power from the ticks held: rises toward 1 at a full draw (20 ticks). */
    public static float getPowerForTime(int charge) {
        float seconds = charge / 20.0F;
        return Math.min(1.0F, (seconds * seconds + seconds * 2.0F) / 3.0F);
    }

    @Override
    public Predicate<ItemStack> getAllSupportedProjectiles() {
        return stack -> stack.is(Items.ARROW);
    }
}
