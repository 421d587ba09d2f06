// Stand-in for Minecraft's crossbow: used until charged, it loads an arrow on release; used again when loaded, it fires.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    public static boolean isCharged(ItemStack stack) {
        return !stack.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY).isEmpty();
    }

    /** Ticks of use needed to load: 1.25 seconds. */
    public static int getChargeDuration(ItemStack stack, LivingEntity entity) {
        // Unlike the game, which shortens this for quick-charge enchantments, the stub ignores the
        // stack and entity and returns the same value.
        return 25;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack crossbow = player.getItemInHand(hand);
        ChargedProjectiles loaded = crossbow.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        if (!loaded.isEmpty()) {
            if (level instanceof ServerLevel serverLevel) {
                for (ItemStack ammo : loaded.items()) {
                    Arrow arrow = new Arrow(level, player, ammo, crossbow);
                    Vec3 look = player.getLookAngle();
                    arrow.shoot(look.x, look.y, look.z, 3.15F, 1.0F);
                    crossbow.hurtAndBreak(1, serverLevel, player, item -> {});
                    level.addFreshEntity(arrow);
                }
            }
            crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
            return InteractionResultHolder.consume(crossbow);
        }
        if (player.getProjectile(crossbow).isEmpty()) {
            return InteractionResultHolder.fail(crossbow);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(crossbow);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return getChargeDuration(stack, entity) + 3;
    }

    /** Loads one arrow once used for the whole charge duration. */
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // The game loads for any living shooter and draws extra projectiles for multishot; here
        // only a player loads, and only one arrow.
        if (getUseDuration(stack, entity) - timeLeft < getChargeDuration(stack, entity) || isCharged(stack)
                || !(entity instanceof Player player)) {
            return;
        }
        ItemStack ammo = player.getProjectile(stack);
        if (!ammo.isEmpty()) {
            stack.set(DataComponents.CHARGED_PROJECTILES, new ChargedProjectiles(List.of(player.isCreative() ? ammo.copyWithCount(1) : ammo.split(1))));
        }
    }

    @Override
    public Predicate<ItemStack> getAllSupportedProjectiles() {
        return stack -> stack.is(Items.ARROW);
    }
}
